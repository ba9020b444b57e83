/*
 * Periodically samples battery, memory and storage figures and emits them as profiling events.
 * startProfiler posts a Runnable on a Handler. While Zipy.sdkinit and Zipy.profiler are both set,
 * the Runnable logs one sample and re-posts itself after Zipy.profilerTimerSec, but only while the
 * app is not hidden and the last activity was within 30 seconds. Once the chain stops on its own,
 * isRunning stays true, so a new chain starts only after stopProfiler. Each sample is gathered as
 * strings by getContextualInfo, turned into a protobuf Struct and sent through
 * Utils.generateEvent.
 */
package com.prilavia.zipyandroid.modules;

import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.google.protobuf.Struct;
import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.HelperVariable;
import com.prilavia.zipyandroid.utils.Utils;
import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import types.EventsData;

public class Profiler {
    /**
     * Created during class initialisation, so it binds to the Looper of the thread that first
     * touches Profiler, and that thread needs a Looper.
     */
    private static Handler handler = new Handler();
    private static Runnable profilingRunnable;
    /**
     * Blocks a second chain of posts. Only stopProfiler resets it.
     */
    private static boolean isRunning = false;

    public static void startProfiler(final Context context) {
        if (isRunning) return;
        ZipyLogger.info("Starting profiler");
        isRunning = true;

        // Define the profiling task
        profilingRunnable = new Runnable() {
            @Override
            public void run() {
                // If either flag is false when the Runnable runs, this run logs nothing and does
                // not reschedule.
                if (Zipy.sdkinit && Zipy.profiler) {
                    logProfilerInfo(context);
                    long currentTime = System.currentTimeMillis();
                    // For example, with lastActivityTime at 100000 ms, a run at 125000 reposts and
                    // a run at 131000 stops the chain. postDelayed reads profilerTimerSec as
                    // milliseconds.
                    if (!HelperVariable.appStateHide && currentTime <= (HelperVariable.lastActivityTime + 30000)) {
                        handler.postDelayed(this, Zipy.profilerTimerSec); // Use the configured interval
                    }
                }
            }
        };

        // Start the profiling task
        handler.post(profilingRunnable);
    }

    /**
     * Stops the profiler if it is currently running.
     */
    public static void stopProfiler() {
        if (!isRunning) return;
        ZipyLogger.info("Stopping profiler");
        // Removes only pending posts of this Runnable; a run already executing on the handler
        // thread finishes.
        handler.removeCallbacks(profilingRunnable);
        isRunning = false;
    }

    /**
     * Logs device profiling information.
     *
     * @param context The application context.
     */
    private static void logProfilerInfo(Context context) {
        try {
            if (!Zipy.sdkinit) {
                return; // Exit the method if sdkinit is false
            }
            Map<String, String> contextualInfo = getContextualInfo(context);

            // A null map means a lookup threw, and the whole sample is dropped rather than sent
            // incomplete.
            if (contextualInfo == null || contextualInfo.isEmpty()) {
                return;
            }

            Map<String, Object> eventData = new HashMap<>();
            eventData.put("batteryLevel", contextualInfo.get("battery_level"));
            eventData.put("totalMemory", contextualInfo.get("total_memory"));
            eventData.put("usedMemoryDevice", contextualInfo.get("used_memory_device"));
            eventData.put("usedMemoryApp", contextualInfo.get("used_memory_app"));
            eventData.put("totalStorage", contextualInfo.get("total_storage"));
            // Total minus free in whole GB, formatted from a double; for example "118GB" and
            // "40GB" give "78.0GB". The total covers the system and data partitions, while free
            // covers only data.
            eventData.put("usedStorage", calculateUsedStorage(contextualInfo.get("total_storage"), contextualInfo.get("free_storage")) + "GB");

            Struct.Builder eventDataBuilder = Struct.newBuilder();
            for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                if(entry.getValue() != null){
                eventDataBuilder.putFields(entry.getKey(), Utils.convertToValue(entry.getValue()));
                }
            }
            Utils.generateEvent(
                EventsData.Category.PROFILING.toString(),
                EventsData.SubCategory.DEVICE_CONTEXT.toString(),
                EventsData.EventType.PROFILING_DEVICE_CONTEXT,
                eventDataBuilder.build()
            );
            ZipyLogger.debug("Profiler info logged successfully");
        } catch (Exception e) {
            ZipyLogger.error("Failed to log profiler info", e);
        }
    }

    /**
     * Retrieves contextual information about the device.
     *
     * @param context The application context.
     * @return A map containing contextual information.
     */
    private static Map<String, String> getContextualInfo(Context context) {
        Map<String, String> contextualInfo = new HashMap<>();

        try {
            // Battery Level
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // A null BatteryManager or any other failure below lands in the catch, so the map is
            // either complete or null.
            int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

            // Storage
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            long free_internal_storage = stat.getAvailableBytes();
            // 1073741824 is 2^30, so this is binary GB truncated by integer division; for example
            // 42949672960 bytes gives 40.
            long free_internal_storage_gb = free_internal_storage / 1073741824; // Convert to GB
            String free_storage = String.format("%dGB", free_internal_storage_gb);

            StatFs system_info = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            StatFs data_info = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            // BigInteger keeps the block count times block size product from overflowing long.
            BigInteger system_capacity = getDirTotalCapacity(system_info);
            BigInteger data_capacity = getDirTotalCapacity(data_info);
            BigInteger total_capacity = system_capacity.add(data_capacity);
            BigInteger capacityInGB = total_capacity.divide(BigInteger.valueOf(1073741824)); // Convert to GB
            String total_storage = String.format("%dGB", capacityInGB.longValue());

            // Memory
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // Dividing by 1024 twice truncates bytes to whole MB; used memory is total minus
            // available.
            String memory_amount = String.format("%dMB", memoryInfo.totalMem / 1024 / 1024);
            String memory_used = String.format("%dMB", (memoryInfo.totalMem - memoryInfo.availMem) / 1024 / 1024);
            int pid = android.os.Process.myPid();
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[] { pid });
            // getTotalPss reports kB, so multiplying by 1024 gives bytes; for example 153600 kB
            // becomes "150MB".
            long memoryUsage = memoryInfoArray[0].getTotalPss() * 1024L;
            String used_memory_in_mb = String.format("%dMB", memoryUsage / 1024 / 1024);

            // Map values to return
            contextualInfo.put("battery_level", batteryLevel + "%");
            contextualInfo.put("total_memory", memory_amount);
            contextualInfo.put("used_memory_device", memory_used);
            contextualInfo.put("used_memory_app", used_memory_in_mb);
            contextualInfo.put("total_storage", total_storage);
            contextualInfo.put("free_storage", free_storage);
        } catch (Exception e) {
            ZipyLogger.error("Error getting contextual info", e);
            return null;
        }

        return contextualInfo;
    }

    /**
     * Retrieves the total capacity of the storage directory.
     *
     * @param statFs StatFs object representing the storage directory.
     * @return Total capacity in bytes.
     */
    private static BigInteger getDirTotalCapacity(StatFs statFs) {
        // Block count times block size gives the directory's capacity in bytes.
        return BigInteger.valueOf(statFs.getBlockCountLong()).multiply(BigInteger.valueOf(statFs.getBlockSizeLong()));
    }

    /**
     * Calculates the used storage.
     *
     * @param totalStorage Total storage in GB.
     * @param freeStorage  Free storage in GB.
     * @return Used storage in GB.
     */
    private static double calculateUsedStorage(String totalStorage, String freeStorage) {
        try {
            // Strips every non-digit, so "118GB" becomes 118. Null or digit-free input throws, is
            // caught, and gives 0.
            long total = Long.parseLong(totalStorage.replaceAll("[^0-9]", ""));
            long free = Long.parseLong(freeStorage.replaceAll("[^0-9]", ""));
            return total - free;
        } catch (Exception e) {
            ZipyLogger.error("Error calculating used storage", e);
            return 0;
        }
    }
}
