/*
 * Reports crashes by installing itself as the process-wide default uncaught-exception handler.
 * When a thread dies, uncaughtException packs the stack trace, pid, crash time and the
 * constructor's session values into WorkManager input data and enqueues a one-time CrashLogWorker.
 * It then waits a second and forwards the throwable to the handler that was the default at
 * construction, or exits. The worker later reads the same keys, builds a JSON crash event from the
 * trace text and POSTs it to the stream URL, retrying in-process and then through WorkManager.
 * Nothing is caught until setupExceptionHandler runs; resetExceptionHandler restores the captured
 * handler.
 */
package com.prilavia.zipyandroid.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Used both as the log tag and as the substring that setupExceptionHandler looks for in the
     * current default handler's class name.
     */
    private static final String HANDLER_NAME = "ZipyExceptionHandler";
    // Room left in WorkManager's input data (Data.MAX_DATA_BYTES) for the trace beside the other values
    private static final int MAX_TRACE_BYTES = Data.MAX_DATA_BYTES - 1024;
    /**
     * Captured once in the constructor, so it is whichever default handler existed then, not at
     * setup time; crashes are forwarded to it and resetExceptionHandler restores it.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final Context context;
    private final String zipyKey;
    private final int customerId;
    private final String sessionId;
    private final String streamURL;

    public CrashLogHandler(Context context, String zipyKey, int customerId, String sessionId, String streamURL) {
        this.context = context;
        this.zipyKey = zipyKey;
        this.customerId = customerId;
        this.sessionId = sessionId;
        this.streamURL = streamURL;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        ZipyLogger.debug(HANDLER_NAME, "CrashLogHandler initialized with sessionId: " + sessionId);
    }

    public void setupExceptionHandler() {
        // Skips installation when the class name of the handler captured at construction contains
        // HANDLER_NAME; otherwise this object replaces that handler while still keeping it for
        // forwarding.
        if (previousHandler != null && previousHandler.getClass().getName().contains(HANDLER_NAME)) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        ZipyLogger.debug(HANDLER_NAME, "Exception handler setup completed");
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        ZipyLogger.error(HANDLER_NAME, "Uncaught exception detected");
        String errorMessage = Log.getStackTraceString(e);
        int pid = android.os.Process.myPid();

        ZipyLogger.error(HANDLER_NAME, "PID: " + pid);
        ZipyLogger.error(HANDLER_NAME, "Error Message: " + errorMessage);
        long event_time = System.currentTimeMillis();

        try {
            // A longer trace would make build() throw, so it is sent cut to the head that fits,
            // which holds the name, reason and crash location.
            byte[] trace = errorMessage.getBytes(StandardCharsets.UTF_8);
            // Size is measured in UTF-8 bytes because the limit is in bytes. With MAX_DATA_BYTES
            // of 10,240 the cap is 9,216, so a 12,000-byte trace keeps its first 9,216 bytes and a
            // 5,000-byte one passes whole.
            String stack = trace.length > MAX_TRACE_BYTES
                    ? new String(trace, 0, MAX_TRACE_BYTES, StandardCharsets.UTF_8) : errorMessage;
            // Keys come from CrashLogWorker so the writer and the reader agree; the worker falls
            // back to 0 for missing ints and gets null for missing strings.
            Data data = new Data.Builder()
                    .putString(CrashLogWorker.KEY_ZIPY_KEY, zipyKey)
                    .putInt(CrashLogWorker.KEY_CUSTOMER_ID, customerId)
                    .putString(CrashLogWorker.KEY_SESSION_ID, sessionId)
                    .putString(CrashLogWorker.KEY_STREAM_URL, streamURL)
                    .putString(CrashLogWorker.KEY_ERROR_MESSAGE, stack)
                    .putInt(CrashLogWorker.KEY_PID, pid)
                    .putLong(CrashLogWorker.EVENT_TIME,event_time)
                    .build();

            // The tag lets other code look up or cancel pending crash uploads as a group; no
            // constraints are set, so WorkManager may run the request as soon as it can.
            OneTimeWorkRequest crashLogWork = new OneTimeWorkRequest.Builder(CrashLogWorker.class)
                    .setInputData(data)
                    .addTag("CrashLogWork")
                    .build();

            // WorkManager records the request in its own storage, which lets the upload run later
            // in a new process after this one has died.
            WorkManager.getInstance(context).enqueue(crashLogWork);
            ZipyLogger.debug(HANDLER_NAME, "Work request enqueued with ID: " + crashLogWork.getId());

            try {
                // Holds the dying thread for one second before forwarding the crash, giving the
                // enqueue time to be recorded before the next handler or System.exit ends the
                // process; an interruption only shortens the wait.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ZipyLogger.error(HANDLER_NAME, "Sleep interrupted", ie);
            }

        } catch (Exception ex) {
            // Any failure while building or enqueuing is only logged, so the crash still reaches
            // the forwarding step below.
            ZipyLogger.error(HANDLER_NAME, "Error enqueueing work request", ex);
        }

        // Forwarding keeps the crash handling of the earlier handler; with none captured, the
        // process is ended directly with exit status 2.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        } else {
            System.exit(2);
        }
    }

    public void resetExceptionHandler() {
        // Puts back the handler captured in the constructor, even if another handler was installed
        // after this one; when none was captured, null is set, which clears the default.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /**
     * Runs on a WorkManager background thread, possibly in a later process, and takes every value
     * from its input data and none from the handler object. The key strings below must stay equal
     * to those used when a request was written, or requests already queued will read nulls and
     * zeros.
     */
    public static class CrashLogWorker extends Worker {
        public static final String KEY_ZIPY_KEY = "zipy_key";
        public static final String KEY_CUSTOMER_ID = "customer_id";
        public static final String KEY_SESSION_ID = "session_id";
        public static final String KEY_STREAM_URL = "stream_url";
        public static final String KEY_ERROR_MESSAGE = "zipy_error_message";
        public static final String KEY_PID = "pid";
        public static final String EVENT_TIME = "event_time";
        public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

        public CrashLogWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
            ZipyLogger.debug(HANDLER_NAME, "CrashLogWorker initialized");
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            ZipyLogger.debug(HANDLER_NAME, "Starting crash log work");
            Data inputData = getInputData();
            String zipyKey = inputData.getString(KEY_ZIPY_KEY);
            int customerId = inputData.getInt(KEY_CUSTOMER_ID, 0);
            String sessionId = inputData.getString(KEY_SESSION_ID);
            String streamURL = inputData.getString(KEY_STREAM_URL);
            String errorMessage = inputData.getString(KEY_ERROR_MESSAGE);
            int pid = inputData.getInt(KEY_PID, 0);
            long event_time = inputData.getLong(EVENT_TIME, 0L);

            ZipyLogger.debug(HANDLER_NAME, "Processing crash for session: " + sessionId);

            try {
                JSONObject jsonEvent = constructCrashJson(zipyKey, customerId, sessionId, errorMessage, pid,event_time);
                ZipyLogger.debug(HANDLER_NAME, "Constructed crash JSON for session: " + sessionId);
                boolean result = sendCrashDataWithRetry(streamURL, jsonEvent.toString(), sessionId);
                ZipyLogger.debug(HANDLER_NAME, "Send result: " + result);
                // When the send loop is exhausted the worker returns retry, so WorkManager
                // reschedules it with its backoff and the five attempts run again. A JSON error
                // returns failure, which ends the work without another try.
                return result ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
            } catch (JSONException e) {
                ZipyLogger.error(HANDLER_NAME, "Error constructing JSON", e);
                return ListenableWorker.Result.failure();
            }
        }

        private boolean sendCrashDataWithRetry(String streamURL, String jsonData, String sessionId) {
            ZipyLogger.debug(HANDLER_NAME, "Attempting to send crash data to: " + streamURL);

            // A new client is built for each run, and the same prepared request is executed on
            // each attempt below.
            OkHttpClient client = new OkHttpClient();
            // The sid query value is the session id as given; for example, base S and session abc
            // produce S/crash_events?sid=abc.
            String url = streamURL + "/crash_events?sid=" + sessionId;
            RequestBody body = RequestBody.create(JSON, jsonData);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // At most five calls, with a 10,000 ms pause between consecutive ones, so a run that
            // never succeeds waits about 40 seconds plus the time the calls themselves take.
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    Response response = client.newCall(request).execute();
                    ZipyLogger.debug(HANDLER_NAME, "Response code: " + response.code());
                    // In OkHttp, reading the body as a string consumes and closes it; it is read
                    // before the status check so failed responses are logged with their body too.
                    ZipyLogger.debug(HANDLER_NAME, "Response body: " + response.body().string());

                    // isSuccessful accepts only codes 200 to 299; any other status counts as a
                    // failed attempt and falls through to the pause.
                    if (response.isSuccessful()) {
                        ZipyLogger.info(HANDLER_NAME, "Crash data sent successfully on attempt " + (attempt + 1));
                        return true;
                    } else {
                        ZipyLogger.warn(HANDLER_NAME, "Failed attempt " + (attempt + 1) +
                                ": Response code " + response.code());
                    }
                } catch (Exception e) {
                    // Network errors and any other exception, including one from reading the body,
                    // are treated like a bad status and lead to the next attempt.
                    ZipyLogger.error(HANDLER_NAME, "Error sending crash data on attempt " +
                            (attempt + 1) + ": " + e.getMessage());
                }

                // No pause follows the fifth attempt, since the loop ends there.
                if (attempt < 4) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ie) {
                        // Catching the interrupt clears the thread's interrupt flag, and the next
                        // attempt starts at once.
                        ZipyLogger.error(HANDLER_NAME, "Retry sleep interrupted", ie);
                    }
                }
            }
            ZipyLogger.error(HANDLER_NAME, "Failed to send crash data after 5 attempts");
            return false;
        }

        /**
         * Builds an object holding an events array of one entry (category, subCategory, eventType,
         * eventData wrapping data, timestamp) plus apiKey, cId, startTime and sessionId, all from
         * the trace text and the input values. Nothing is read from the crashed process.
         */
        private JSONObject constructCrashJson(String zipyKey, int customerId, String sessionId, String errorMessage, int pid, long event_time) throws JSONException {
            JSONObject jsonEvent = new JSONObject();
            JSONObject eventDetails = new JSONObject();
            JSONObject eventData = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray eventDetailsArray = new JSONArray();

            String firstStackTraceLine = extractFirstMeaningfulStackLine(errorMessage);
            String crashLocation = extractCrashLocation(errorMessage);
            String mainCrashLine = extractErrorName(errorMessage); // e.g., "java.lang.NullPointerException: Attempt to invoke virtual method"

            // Splits only at the first colon: "java.lang.IllegalStateException: bad: state" gives
            // name "java.lang.IllegalStateException" and reason "bad: state". A line without a
            // colon, including the fallback "Unknown Error", yields the whole line as name and an
            // empty reason.
            String[] parts = mainCrashLine.split(":", 2);
            String name = parts[0].trim(); // e.g., "java.lang.NullPointerException"
            String reason = parts.length > 1 ? parts[1].trim() : ""; // e.g., "Attempt to invoke virtual method"


            //data
            firstStackTraceLine = firstStackTraceLine.replaceAll("\\(.*?\\)", "");
            // The replace just above drops every parenthesized part, matching non-greedily, so
            // "com.app.Main.run(Main.java:42)" becomes "com.app.Main.run" and the message keeps
            // only the method of the first frame.
            data.put("message", firstStackTraceLine);
            data.put("name", name);
            // This is the trace as the handler sent it, so when the original exceeded the byte cap
            // only its head is present.
            data.put("stack", errorMessage);
            data.put("reason", reason);
            // The location is the first parenthesized text anywhere in the trace, which is the top
            // frame's file and line unless the exception message on the first line itself contains
            // parentheses.
            data.put("location",crashLocation);
            data.put("processInfo", "PID: " + pid);
            // Taken from the worker's application context, so it names the package of the app that
            // runs the worker.
            data.put("packageName", getApplicationContext().getPackageName());
            data.put("screenName", ""); // Placeholder

            // Event data
            eventData.put("data", data);

            // Event details
            eventDetails.put("category", "ERRORS");
            eventDetails.put("subCategory", "CRASH");
            eventDetails.put("eventType", 31);
            eventDetails.put("eventData", eventData);
            // The timestamp is the crash time recorded by the handler, whereas startTime below is
            // read from the clock when this JSON is built, so each retried run sends a later
            // startTime.
            eventDetails.put("timestamp", event_time);

            eventDetailsArray.put(eventDetails);

            // Main event
            jsonEvent.put("events", eventDetailsArray);
            jsonEvent.put("apiKey", zipyKey);
            jsonEvent.put("cId", customerId);
            jsonEvent.put("startTime", System.currentTimeMillis());
            jsonEvent.put("sessionId", sessionId);

            return jsonEvent;
        }

        /**
         * Finds this process's name by matching its pid in the running app process list; it
         * returns "Unknown Process" when the system service is missing or no entry matches.
         */
        private String getProcessName(Context context) {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
            return "Unknown Process";
        }

        private String extractFirstMeaningfulStackLine(String stackTrace) {
            if (stackTrace == null || stackTrace.isEmpty()) {
                return "Unknown Line";
            }

            String[] lines = stackTrace.split("\n");

            for (int i = 1; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("at ")) {
                    return line.substring(3);
                }
            }
            return "Unknown Line";
        }

        private String extractCrashLocation(String stackTrace) {
            if (stackTrace == null || stackTrace.isEmpty()) {
                return "Unknown Location";
            }

            // Captures the text between a "(" and the next ")"; for example, "(Main.java:42)"
            // yields "Main.java:42" and "(Native Method)" yields "Native Method".
            Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
            Matcher matcher = pattern.matcher(stackTrace);

            if (matcher.find()) {
                return matcher.group(1); // Returns the captured string inside parentheses
            }
            return "Unknown Location";
        }

        private String extractErrorName(String stackTrace) {
            if (stackTrace == null || stackTrace.isEmpty()) {
                return "Unknown Error";
            }

            String[] lines = stackTrace.split("\n");
            // Returns the trimmed header line, which holds the exception class and, after a colon,
            // its message; a trace with no line breaks is returned whole.
            return lines[0].trim(); // First line typically contains the exception name + message
        }

    }

}
