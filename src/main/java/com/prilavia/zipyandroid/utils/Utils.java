/*
 * Utilities for key validation, session id creation and protobuf event building. generateEvent
 * wraps a Struct in an Event and appends it to the shared list HelperVariable.zipyEvents.
 * generateCapturedEventObj packs any list it is given into a batch stamped with Zipy.apiKey,
 * Zipy.customerId and Zipy.sessionId. convertToValue maps plain Java values to protobuf Values for
 * building such Structs.
 */
package com.prilavia.zipyandroid.utils;

import com.google.protobuf.Struct;
import com.prilavia.zipyandroid.Zipy;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import types.EventsData;

public class Utils {

    // ==== VALIDATION ====
    public static boolean validateKey(String str) {

        String pattern = "^[a-zA-Z0-9]{8}$";
        Pattern regex = Pattern.compile(pattern);

        // The null check comes first, so null gives false; "abc12345" passes, while "abc-1234" or
        // a nine-character string fails.
        return null != str && regex.matcher(str).matches();
    }

    public static String generateSessionId() {
        String sessionId;
        try {
            // Create a SecureRandom object
            SecureRandom secureRandom = new SecureRandom();

            // Create a byte array to hold the random data
            byte[] randomBytes = new byte[16];

            // Generate random bytes
            secureRandom.nextBytes(randomBytes);

            // Set the version for the UUID v4 (bits 12-15 of the time_hi_and_version field)
            randomBytes[6] &= 0x0F;  // Clear the version
            // The high nibble of byte 6 becomes 4, so the third group of the string always starts
            // with '4'.
            randomBytes[6] |= 0x40;  // Set to version 4

            // Set the variant to 2 (as per RFC 4122)
            randomBytes[8] &= 0x3F;  // Clear the variant
            // The top two bits of byte 8 become 10, so the fourth group starts with 8, 9, a or b.
            randomBytes[8] |= 0x80;  // Set the variant to 2

            // Convert the bytes to a UUID-like string
            StringBuilder uuid = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                uuid.append(String.format("%02x", randomBytes[i]));
                // Dashes after bytes 3, 5, 7 and 9 give the 8-4-4-4-12 hex grouping.
                if (i == 3 || i == 5 || i == 7 || i == 9) {
                    uuid.append("-");
                }
            }

            long timestamp = new Date().getTime();
            sessionId = uuid + "-" + timestamp;
            // The last dash is the one just put before the timestamp, so the result reads like
            // "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx_<epoch millis>".
            int whereToReplace = sessionId.lastIndexOf("-");
            if (whereToReplace != -1) {
                sessionId = sessionId.substring(0, whereToReplace) + "_" + sessionId.substring(whereToReplace + 1);
            }

        } catch (Exception ex) {
            // On failure, callers receive the literal "NA" instead of an exception.
            sessionId = "NA";
        }

        return sessionId;
    }

    public static void generateEvent(String category, String subCategory, EventsData.EventType eventType, Struct eventdata) {
        try {
            EventsData.EventData eventData = EventsData.EventData.newBuilder().setData(eventdata).build();

            EventsData.Event event = EventsData.Event.newBuilder()
                    .setCategory(category)
                    .setSubCategory(subCategory)
                    .setEventType(eventType)
                    .setEventData(eventData)
                    .setTimestamp(System.currentTimeMillis()).build();

            if (HelperVariable.zipyEvents == null) {
                // The list is recreated if it has been set to null elsewhere, so appends never hit
                // a null list.
                HelperVariable.zipyEvents = new ArrayList<>();
            }

            HelperVariable.zipyEvents.add(event);

            ZipyLogger.debug("Event generated and added to queue", "category", category, "subCategory", subCategory, "eventType", eventType);
        } catch (Exception e) {
            // Any build failure is logged and swallowed, and the event is dropped.
            ZipyLogger.error("Failed to generate event", e);
        }
    }

    public static EventsData.CapturedEvents generateCapturedEventObj(List<EventsData.Event> savedEvent) {
        try {
            // startTime is the time the batch is built, not the time of its first event. A null
            // Zipy field makes the protobuf setter throw, and the method then returns null, which
            // callers must handle.
            return EventsData.CapturedEvents.newBuilder()
                    .addAllEvents(savedEvent)
                    .setApiKey(Zipy.apiKey)
                    .setCId(Zipy.customerId)
                    .setStartTime(System.currentTimeMillis())
                    .setSessionId(Zipy.sessionId)
                    .build();
        } catch (Exception e) {
            ZipyLogger.error("Failed to generate CapturedEvents object", e);
            return null;
        }
    }

    public static com.google.protobuf.Value convertToValue(Object obj) {
        com.google.protobuf.Value.Builder valueBuilder = com.google.protobuf.Value.newBuilder();

        if (obj == null) {
            return valueBuilder.setNullValue(com.google.protobuf.NullValue.NULL_VALUE).build();
        } else if (obj instanceof String) {
            return valueBuilder.setStringValue((String) obj).build();
        } else if (obj instanceof Number) {
            // Every number becomes a double, so longs above 2^53 lose precision, e.g.
            // 9007199254740993 becomes 9007199254740992.
            return valueBuilder.setNumberValue(((Number) obj).doubleValue()).build();
        } else if (obj instanceof Boolean) {
            return valueBuilder.setBoolValue((Boolean) obj).build();
        } else {
            // Maps, lists and other objects become their toString text, not nested Struct values.
            return valueBuilder.setStringValue(obj.toString()).build(); // Default to string representation
        }
    }
}
