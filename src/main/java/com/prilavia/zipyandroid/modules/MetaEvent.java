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
 * MetaEvent is a utility class for generating comprehensive meta information
 * for tracking and reporting events in the Zipy framework. It collects device,
 * user, and session metadata to provide a detailed context for each event.
 */
public class MetaEvent {

    private static Context applicationContext;

    /**
     * Retrieves the current Android application context without requiring a Context parameter.
     * This method attempts to get the application context using reflection on ActivityThread.
     *
     * @return The application context, or null if it cannot be retrieved
     */
    public static Context getApplicationContext() {
        // Any reflection failure, such as a missing class or method or a denied access, falls
        // through to the catch and yields null instead of throwing.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // currentActivityThread is static, so it is invoked with a null receiver; its result
            // becomes the receiver for getApplication.
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Object application = activityThreadClass.getMethod("getApplication").invoke(activityThread);
            return (Context) application;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Generates a comprehensive meta event with device, user, and session information.
     * This method collects and aggregates various device metrics, user information,
     * and session details to provide a rich context for event tracking and reporting.
     *
     * @param status The current status of the session or event
     * @return A map containing detailed meta information about the current context, or null on failure
     */
    public static Map<String, Object> getMetaEvent(String status) {
        // getting application context
        applicationContext = getApplicationContext();

        // Nothing can be read without a context, so callers must accept null from this method and
        // not only a map.
        if (applicationContext == null) {
            ZipyLogger.error("MetaEventManager", "Context is null. Ensure a valid context is passed.");
            return null;
        }

        try {
            // Default status when none is given
            if (status == null) {
                status = "Inactive";
            }

            // Retrieve comprehensive device information
            Map<String, Object> deviceInfo = DeviceInfo.getDeviceInfo(applicationContext);
            // Device info supplies almost every field below, so a null result aborts the whole
            // event and does not send a half-filled one.
            if (deviceInfo == null) {
                ZipyLogger.error("MetaEventManager", "Device info is null.");
                return null;
            }

            // Get the user info with error handling
            JSONObject userAuthInfoObj = null;
            // A failed read of the stored user info is not fatal; an empty JSONObject makes every
            // user field below fall back to "".
            try {
                userAuthInfoObj = FileManager.readObjectFromFile(applicationContext);
                ZipyLogger.debug("MetaEventManager", "Successfully read user info from file");
            } catch (Exception e) {
                ZipyLogger.error("MetaEventManager", "Failed to read user info from file", e);
                userAuthInfoObj = new JSONObject();
            }

            // Extract device ID from device information
            String enduserZipyId = (String) getOrDefault(deviceInfo, "device_id", "");

            // Prepare the comprehensive meta event map
            Map<String, Object> metaEvent = new HashMap<>();

            // Session and tracking details
            metaEvent.put("enduserSessionId", Zipy.sessionId);
            // These values are copied from static fields at call time, so a call made before they
            // are set records whatever they hold then, possibly null.
            metaEvent.put("apiKey", Zipy.apiKey);
            metaEvent.put("customerId", Zipy.customerId);

            // Device and system information
            metaEvent.put("manufacturer", getOrDefault(deviceInfo, "device_manu", ""));
            metaEvent.put("model", getOrDefault(deviceInfo, "device_model", ""));
            metaEvent.put("os", getOrDefault(deviceInfo, "system_name", ""));
            metaEvent.put("osVersion", getOrDefault(deviceInfo, "system_version", ""));
            metaEvent.put("architecture", getOrDefault(deviceInfo, "architecture", ""));
            metaEvent.put("networkConnection", getOrDefault(deviceInfo, "networkConnection", ""));

            // Platform and version details
            metaEvent.put("framework", "Native Android");

            // app information
            metaEvent.put("appReleaseVersion", (getOrDefault(deviceInfo, "app_version", "")) + "(" + (getOrDefault(deviceInfo, "app_build_number", "")) + ")");

            //Sdk information
            metaEvent.put("sdkVersion", "1.0.1");

            // Width and height default to the integer 0, not "", so their type stays numeric even
            // when the device info lacks them.
            metaEvent.put("screenWidth", getOrDefault(deviceInfo, "screenWidth", 0));
            metaEvent.put("screenHeight", getOrDefault(deviceInfo, "screenHeight", 0));

            // Session timing information
            metaEvent.put("sessionStartDate", System.currentTimeMillis());
            metaEvent.put("status", status);
            metaEvent.put("sessionHandshakeTime", System.currentTimeMillis());
            metaEvent.put("lastActivityTime", HelperVariable.lastActivityTime);

            // User identification
            metaEvent.put("enduserZipyId", enduserZipyId);

            // add authenticate user details if available
            try {
                // optString returns the given "" for keys that are absent, so a partly filled user
                // record still yields all six keys.
                metaEvent.put("enduserExternalId", userAuthInfoObj != null ? userAuthInfoObj.optString("enduserExternalId", "") : "");
                metaEvent.put("euEmail", userAuthInfoObj != null ? userAuthInfoObj.optString("euEmail", "") : "");
                metaEvent.put("euFirstName", userAuthInfoObj != null ? userAuthInfoObj.optString("euFirstName", "") : "");
                metaEvent.put("euLastName", userAuthInfoObj != null ? userAuthInfoObj.optString("euLastName", "") : "");
                metaEvent.put("euInfoId", userAuthInfoObj != null ? userAuthInfoObj.optString("euInfoId", "") : "");
                metaEvent.put("euCustomerName", userAuthInfoObj != null ? userAuthInfoObj.optString("euCustomerName", "") : "");
                ZipyLogger.debug("MetaEventManager", "Successfully mapped user information to meta event");
            } catch (Exception e) {
                ZipyLogger.error("MetaEventManager", "Error mapping user information, defaulting to empty values", e);
                // Writing the same six keys again with "" keeps the event's key set identical
                // whether the mapping above worked or not.
                try {
                    metaEvent.put("enduserExternalId", "");
                    metaEvent.put("euEmail", "");
                    metaEvent.put("euFirstName", "");
                    metaEvent.put("euLastName", "");
                    metaEvent.put("euInfoId", "");
                    metaEvent.put("euCustomerName", "");
                } catch (Exception innerException) {
                    ZipyLogger.error("MetaEventManager", "Critical error: Failed to set default empty values", innerException);
                }
            }

            return metaEvent;
        } catch (Exception e) {
            ZipyLogger.error("MetaEventManager", "Error in retrieving MetaEvent: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Retrieves a value from a map with a default fallback.
     *
     * @param map          The source map
     * @param key          The key to lookup
     * @param defaultValue The value to return if key is not found
     * @param <K>          The type of map keys
     * @param <V>          The type of map values
     * @return The value associated with the key, or the default value
     */
    private static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        // A key present with a null value returns null, not the default, because containsKey is
        // checked rather than the value itself.
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
}
