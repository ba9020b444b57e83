/*
 * Builds protobuf messages from the EventsData types and turns them into bytes, using static
 * methods with no shared state. createEventData wraps a Struct so createEvent can use it.
 * encodeCapturedEvents puts events into a CapturedEvents message and passes it to encodeToBinary.
 * encodeToBinary logs any failure and returns null instead of throwing.
 */
package com.prilavia.zipyandroid.proto;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Struct;
import com.prilavia.zipyandroid.utils.ZipyLogger;

import types.EventsData;

/**
 * Manager class for Proto buffer message handling and encoding
 */
public class ProtoManager {

    /**
     * Create a new CapturedEvents message with the given parameters
     */
    public static EventsData.CapturedEvents createCapturedEvents(
            String apiKey,
            int cId,
            String sessionId) {
        // startTime is the device clock in epoch milliseconds when this runs; protobuf builders
        // reject null strings with NullPointerException, which this method does not catch.
        return EventsData.CapturedEvents.newBuilder()
                .setApiKey(apiKey)
                .setCId(cId)
                .setSessionId(sessionId)
                .setStartTime(System.currentTimeMillis())
                .build();
    }

    /**
     * Create a new MetaEvent with the given parameters
     */
    public static EventsData.MetaEvent createMetaEvent(
            String enduserSessionId,
            String apiKey,
            long customerId,
            String manufacturer,
            String model) {
        return EventsData.MetaEvent.newBuilder()
                .setEnduserSessionId(enduserSessionId)
                .setApiKey(apiKey)
                .setCustomerId(customerId)
                .setManufacturer(manufacturer)
                .setModel(model)
                .build();
    }

    /**
     * Encode a proto message to binary, or return null on failure
     */
    public static byte[] encodeToBinary(MessageLite message) {
        try {
            // Callers must treat null as failure; a message with no fields set gives a zero-length
            // array, not null, and a null message ends in the catch below.
            return message.toByteArray();
        } catch (Exception e) {
            ZipyLogger.error("Failed to encode message", e);
            return null;
        }
    }

    /**
     * Encode CapturedEvents with events
     */
    public static byte[] encodeCapturedEvents(
            String apiKey,
            int cId,
            String sessionId,
            EventsData.Event... events) {
        // The try also covers the builder calls, so a null apiKey, sessionId, events array or
        // event element yields null instead of an exception.
        try {
            EventsData.CapturedEvents.Builder builder = EventsData.CapturedEvents.newBuilder()
                    .setApiKey(apiKey)
                    .setCId(cId)
                    .setSessionId(sessionId)
                    .setStartTime(System.currentTimeMillis());

            // Events keep their argument order; with no events the message is still encoded with
            // an empty list.
            for (EventsData.Event event : events) {
                builder.addEvents(event);
            }

            EventsData.CapturedEvents message = builder.build();
            byte[] encoded = encodeToBinary(message);

            // encodeToBinary has already logged any failure, so a null result only skips the size
            // log and is returned as is.
            if (encoded != null) {
                ZipyLogger.info("Successfully encoded CapturedEvents message",
                        "size", encoded.length);
            }

            return encoded;
        } catch (Exception e) {
            ZipyLogger.error("Failed to encode CapturedEvents", e);
            return null;
        }
    }

    /**
     * Create a new Event with the given parameters
     */
    public static EventsData.Event createEvent(
            String category,
            String subCategory,
            EventsData.EventType eventType,
            EventsData.EventData eventData) {
        // The timestamp marks when this Event object is built, not when the action it describes
        // happened.
        return EventsData.Event.newBuilder()
                .setCategory(category)
                .setSubCategory(subCategory)
                .setEventType(eventType)
                .setEventData(eventData)
                .setTimestamp(System.currentTimeMillis())
                .build();
    }

    /**
     * Create a new EventData with the given data
     */
    public static EventsData.EventData createEventData(Struct data) {
        return EventsData.EventData.newBuilder()
                .setData(data)
                .build();
    }
}
