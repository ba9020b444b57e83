/*
 * Collects a snapshot of app and device properties into a map of string keys to values.
 * getDeviceInfo wraps each lookup in its own try block, so one failed lookup leaves only its own
 * key null (or 0 for the screen sizes) and the other keys are still filled. Two private helpers
 * supply the values that need more work: one reads the type of the active network and one runs a
 * shell command to get the CPU architecture.
 */
package com.prilavia.zipyandroid.modules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    /**
     * Returns a new HashMap on each call. Values are Strings except screenHeight and screenWidth,
     * which are Integers, and a key holds null when its lookup failed or itself returned null.
     */
    public static Map<String, Object> getDeviceInfo(Context context) {
        Map<String, Object> deviceInfo = new HashMap<>();

        try {
            // App Version
            String appVersion = null;
            try {
                // Package info is fetched here and again for the build number; if the package name
                // is not found, both keys stay null.
                appVersion = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            deviceInfo.put("app_version", appVersion);

            // App Build Number
            String appBuildNumber = null;
            try {
                // versionCode is an int, so a found package yields its decimal text, for example
                // "42".
                appBuildNumber = String.valueOf(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
            deviceInfo.put("app_build_number", appBuildNumber);

            // System Version (Android Version)
            String systemVersion = null;
            try {
                systemVersion = Build.VERSION.RELEASE;
            } catch (Exception e) {
            }
            deviceInfo.put("system_version", systemVersion);

            // Device ID
            String deviceId = null;
            try {
                // Reads the ANDROID_ID entry from secure settings through the content resolver;
                // any exception leaves it null.
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
            deviceInfo.put("device_id", deviceId);

            // Device Manufacturer
            String deviceManufacturer = null;
            try {
                deviceManufacturer = Build.MANUFACTURER;
            } catch (Exception e) {
            }
            deviceInfo.put("device_manu", deviceManufacturer);

            // Device Model
            String deviceModel = null;
            try {
                deviceModel = Build.MODEL;
            } catch (Exception e) {
            }
            deviceInfo.put("device_model", deviceModel);

            // System Name (Android)
            String systemName = "Android";
            // A fixed constant, not read from the device.
            deviceInfo.put("system_name", systemName);

            // Screen Dimensions
            int screenHeight = 0;
            int screenWidth = 0;
            // If the window manager is null or getMetrics throws, both sizes stay 0, so callers
            // should treat 0 as unknown rather than as a real size.
            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    screenWidth = displayMetrics.widthPixels;
                    screenHeight = displayMetrics.heightPixels;
                }
            } catch (Exception e) {
            }
            deviceInfo.put("screenHeight", screenHeight);
            deviceInfo.put("screenWidth", screenWidth);

            // Network Connection
            String networkConnection = null;
            try {
                // The helper returns "None" rather than null when there is no usable network, so
                // null here means it threw.
                networkConnection = getNetworkConnectionType(context);
            } catch (Exception e) {
            }
            deviceInfo.put("networkConnection", networkConnection);

            // Architecture
            String architecture = null;
            try {
                // The helper catches its own failures and returns "Unknown", so this key is rarely
                // null.
                architecture = getArchitecture();
            } catch (Exception e) {
            }
            deviceInfo.put("architecture", architecture);

        } catch (Exception e) {
        }

        return deviceInfo;
    }

    // Helper to fetch network connection type
    private static String getNetworkConnectionType(Context context) {
        // Maps the active network to "Wi-Fi" or "Cellular". A missing manager, no active network,
        // or any other network type all give "None"; an active Ethernet network, for example,
        // reports "None".
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "Wi-Fi";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return "Cellular";
                }
            }
        }
        return "None";
    }

    // Helper to fetch system architecture
    private static String getArchitecture() {
        try {
            // Runs a shell command and keeps only its first output line. The reader is closed and
            // the process destroyed either way, and any failure or empty output gives "Unknown".
            Process process = Runtime.getRuntime().exec("uname -m");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String architecture = reader.readLine();
                return architecture != null ? architecture : "Unknown";
            } finally {
                process.destroy();
            }
        } catch (Exception e) {
            return "Unknown";
        }
    }
}
