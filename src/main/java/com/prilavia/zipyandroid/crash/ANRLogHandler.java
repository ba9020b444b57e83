/*
 * Watches the main thread from a daemon watchdog. Each round posts a flag-setting tick to the main
 * looper and polls every CHECK_INTERVAL_MS until it runs. When a round has waited ANR_TIMEOUT_MS
 * or longer, it captures the main thread's top frames and enqueues a CrashLogWorker job carrying
 * the current session's values. getInstance keeps a single instance and refreshes those values on
 * every call. startMonitoring and stopMonitoring start and stop the watchdog.
 */
package com.prilavia.zipyandroid.crash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Detects a blocked main thread: a watchdog thread posts a tick to the main looper, and when the
 * tick has not run within ANR_TIMEOUT_MS, the main thread's stack is reported once for that block
 * through the crash path (CrashLogHandler.CrashLogWorker).
 */
public class ANRLogHandler {
    private static final String TAG = "ZipyANRHandler";
    /**
     * The report fires at the first poll at or past 5000 ms, so between 5000 and about 5100 ms
     * after the tick was posted.
     */
    private static final long ANR_TIMEOUT_MS = 5000;
    private static final long CHECK_INTERVAL_MS = 100;
    // WorkManager's input Data holds at most 10 KB, so a deep stack is cut to its top frames.
    private static final int MAX_FRAMES = 40;

    private static ANRLogHandler instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Overwritten by each getInstance call and read by report() on the watchdog thread.
     */
    private String apiKey;
    private int customerId;
    private String sessionId;
    private String streamURL;
    /**
     * Null whenever no watchdog is running; start and stop check it under the instance lock.
     */
    private Thread watchdog;

    private ANRLogHandler(Context context) {
        this.context = context;
    }

    /**
     * One instance; each call hands it the values of the current session.
     */
    public static synchronized ANRLogHandler getInstance(Context context, String apiKey, int customerId,
                                                         String sessionId, String streamURL) {
        if (instance == null) {
            // Keeps the application context, so no Activity is held by the static instance.
            instance = new ANRLogHandler(context.getApplicationContext());
        }
        instance.apiKey = apiKey;
        instance.customerId = customerId;
        instance.sessionId = sessionId;
        instance.streamURL = streamURL;
        return instance;
    }

    public synchronized void startMonitoring() {
        // A second start while a watchdog is running does nothing.
        if (watchdog != null) {
            return;
        }
        watchdog = new Thread(this::watch, "ZipyANRWatchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        ZipyLogger.debug(TAG, "ANR monitoring started");
    }

    public synchronized void stopMonitoring() {
        if (watchdog != null) {
            // The interrupt wakes the watchdog from its sleep and ends watch(); clearing the field
            // lets a later start create a new thread.
            watchdog.interrupt();
            watchdog = null;
            ZipyLogger.debug(TAG, "ANR monitoring stopped");
        }
    }

    private void watch() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // A new flag each round, so a tick from an earlier round cannot mark this one as
                // answered.
                AtomicBoolean ticked = new AtomicBoolean(false);
                mainHandler.post(() -> ticked.set(true));
                long start = System.nanoTime();
                // Reset each round, so one block gives one report however long it lasts: a 12 s
                // block is reported once at about 5 s, and the round ends when the tick finally
                // runs.
                boolean reported = false;
                while (!ticked.get()) {
                    Thread.sleep(CHECK_INTERVAL_MS);
                    // nanoTime is monotonic, so wall-clock changes do not affect the measured
                    // block.
                    long blockedMs = (System.nanoTime() - start) / 1_000_000;
                    if (!reported && !ticked.get() && blockedMs >= ANR_TIMEOUT_MS) {
                        report(blockedMs);
                        reported = true;
                    }
                }
                // Pauses between rounds, so at most one tick is queued every 100 ms or so.
                Thread.sleep(CHECK_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // stopMonitoring ends the watchdog
        }
    }

    private void report(long blockedMs) {
        try {
            Thread mainThread = Looper.getMainLooper().getThread();
            StringBuilder stack = new StringBuilder("ApplicationNotResponding: main thread blocked for ")
                    .append(blockedMs).append(" ms\n");
            // Taken from the still-blocked thread, so the top frames show where it is stuck; a
            // 300-frame stack is cut to 40 lines.
            StackTraceElement[] frames = mainThread.getStackTrace();
            for (int i = 0; i < Math.min(frames.length, MAX_FRAMES); i++) {
                stack.append("\tat ").append(frames[i]).append('\n');
            }
            ZipyLogger.error(TAG, "ANR detected", "blockedMs", blockedMs);

            // Uses the crash worker's own keys, so an ANR is sent like a crash, with the stack
            // text as its error message.
            Data data = new Data.Builder()
                    .putString(CrashLogHandler.CrashLogWorker.KEY_ZIPY_KEY, apiKey)
                    .putInt(CrashLogHandler.CrashLogWorker.KEY_CUSTOMER_ID, customerId)
                    .putString(CrashLogHandler.CrashLogWorker.KEY_SESSION_ID, sessionId)
                    .putString(CrashLogHandler.CrashLogWorker.KEY_STREAM_URL, streamURL)
                    .putString(CrashLogHandler.CrashLogWorker.KEY_ERROR_MESSAGE, stack.toString())
                    .putInt(CrashLogHandler.CrashLogWorker.KEY_PID, android.os.Process.myPid())
                    .putLong(CrashLogHandler.CrashLogWorker.EVENT_TIME, System.currentTimeMillis())
                    .build();
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(CrashLogHandler.CrashLogWorker.class)
                    .setInputData(data)
                    .addTag("ANRLogWork")
                    .build());
        } catch (Exception e) {
            // A failed report is logged and the watchdog keeps running.
            ZipyLogger.error(TAG, "Error reporting ANR", e);
        }
    }
}
