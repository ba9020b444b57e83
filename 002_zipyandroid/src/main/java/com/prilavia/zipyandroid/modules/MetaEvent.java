package com.prilavia.zipyandroid.modules;

import android.content.Context;

import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.FileManager;
import com.prilavia.zipyandroid.utils.HelperVariable;
import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the session handshake ("meta") payload from device info, SDK fields and stored user
 * details.
 */
public class MetaEvent {
    private static Context applicationContext;

    public static Context getApplicationContext() {
        try {
            // Reaches the Application through the hidden ActivityThread class by reflection, so no
            // Context has to be passed in. It returns null if the reflection fails or no
            // application exists yet.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Object app = activityThreadClass.getMethod("getApplication").invoke(activityThread);
            return (Context) app;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Method to get MetaEvent
    public static Map<String, Object> getMetaEvent(String eventType) {
        applicationContext = getApplicationContext();
        // Ensure context is not null
        if (applicationContext == null) {
            ZipyLogger.error("MetaEventManager", "Context is null. Ensure a valid context is passed.");
            // Callers must handle null; it is returned when there is no context or on any
            // unexpected error.
            return null;
        }

        try {
            // Ensure eventType defaults to "Inactive" if null
            if (eventType == null) {
                eventType = "Inactive";
            }

            // Fetch device information
            Map<String, Object> deviceInfo = DeviceInfo.getDeviceInfo(applicationContext);

            // Ensure device information is not null
            if (deviceInfo == null) {
                ZipyLogger.error("MetaEventManager", "Device info is null.");
                return null;
            }

            // Read user information from file
            JSONObject userInfo = null;

            try {
                // If reading fails, the fields are filled with empty strings instead of being
                // dropped. If the read returns null, the null checks below give the same result.
                userInfo = FileManager.readObjectFromFile(applicationContext);
                ZipyLogger.debug("MetaEventManager", "Successfully read user info from file");
            } catch (Exception e) {
                ZipyLogger.error("MetaEventManager", "Failed to read user info from file", e);
                userInfo = new JSONObject(); // Initialize empty JSONObject instead of null
            }

            // Extract values with safe defaults
            String endUserZipyId = (String) getOrDefault(deviceInfo, "device_id", "");

            // Prepare the meta event data
            Map<String, Object> metaEventData = new HashMap<>();
            metaEventData.put("enduserSessionId", Zipy.sessionId);
            metaEventData.put("apiKey", Zipy.apiKey);
            metaEventData.put("customerId", Zipy.customerId);
            // These helpers check only whether a key exists, and DeviceInfo always puts its keys,
            // so a null value passes through as null rather than as "".
            metaEventData.put("manufacturer", getOrDefault(deviceInfo, "device_manu", ""));
            metaEventData.put("model", getOrDefault(deviceInfo, "device_model", ""));
            metaEventData.put("os", getOrDefault(deviceInfo, "system_name", ""));
            metaEventData.put("osVersion", getOrDefault(deviceInfo, "system_version", ""));
            metaEventData.put("architecture", getOrDefault(deviceInfo, "architecture", ""));
            metaEventData.put("networkConnection", getOrDefault(deviceInfo, "networkConnection", ""));
            metaEventData.put("framework", "Native Android");
            // Gives a value like "1.2.0(42)". Missing parts show up as "null" or empty, for
            // example "null(null)".
            metaEventData.put("appReleaseVersion",
                    getOrDefault(deviceInfo, "app_version", "") + "(" +
                            getOrDefault(deviceInfo, "app_build_number", "") + ")");
            metaEventData.put("sdkVersion", "0.0.1");
            metaEventData.put("screenWidth", getOrDefault(deviceInfo, "screenWidth", 0));
            metaEventData.put("screenHeight", getOrDefault(deviceInfo, "screenHeight", 0));
            // The start date and handshake time are read separately, so they can differ by a
            // millisecond or so.
            metaEventData.put("sessionStartDate", System.currentTimeMillis());
            metaEventData.put("status", eventType);
            metaEventData.put("sessionHandshakeTime", System.currentTimeMillis());
            metaEventData.put("lastActivityTime", HelperVariable.lastActivityTime);
            metaEventData.put("enduserZipyId", endUserZipyId);

            // Add user information fields according to protocol mapping
            try {
                metaEventData.put("enduserExternalId", userInfo != null ? userInfo.optString("enduserExternalId", "")
                        : "");
                metaEventData.put("euEmail", userInfo != null ? userInfo.optString("euEmail", "") : "");
                metaEventData.put("euFirstName", userInfo != null ? userInfo.optString("euFirstName", "")
                        : "");
                metaEventData.put("euLastName", userInfo != null ? userInfo.optString("euLastName", "")
                        : "");
                metaEventData.put("euInfoId", userInfo != null ? userInfo.optString("euInfoId", "") : "");
                metaEventData.put("euCustomerName", userInfo != null ? userInfo.optString("euCustomerName", "")
                        : "");

                ZipyLogger.debug("MetaEventManager", "Successfully mapped user information to meta event");
            } catch (Exception e) {
                ZipyLogger.error("MetaEventManager", "Error mapping user information, defaulting to empty values", e);
                // Log the error but continue execution with default empty values
                try {
                    metaEventData.put("enduserExternalId", "");
                    metaEventData.put("euEmail", "");
                    metaEventData.put("euFirstName", "");
                    metaEventData.put("euLastName", "");
                    metaEventData.put("euInfoId", "");
                    metaEventData.put("euCustomerName", "");
                } catch (Exception innerE) {
                    ZipyLogger.error("MetaEventManager", "Critical error: Failed to set default empty values", innerE);
                }
            }

            return metaEventData;

        } catch (Exception e) {
            ZipyLogger.error("MetaEventManager", "Error in retrieving MetaEvent: " + e.getMessage(), e);
            return null;
        }
    }

    // Utility method to get a value from the map or a default if the key is absent
    private static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        // A key present with a null value returns null, not the default.
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
}
