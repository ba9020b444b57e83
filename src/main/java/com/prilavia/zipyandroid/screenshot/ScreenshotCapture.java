/*
 * Captures screenshots of the app's current activity, blacks out sensitive views, saves each one
 * as a low-quality WebP file in a per-session folder in app-private storage, and uploads it as a
 * multipart POST. initialize clears old session folders, takes one capture at once, and then
 * starts two timers: a periodic capture every two seconds or more, and a one-second watcher that
 * uploads any finished .webp file still on disk. Captures run in order on one background handler
 * thread, and each upload runs on its own thread. The static processingFiles set and the retry
 * counter are shared by all of these threads: they cap uploads at three and pause both timers for
 * 30 s after three failures in a row. cleanup stops the timers, quits the background thread,
 * resets the shared state and deletes the saved files, and a later initialize starts a new thread.
 */
package com.prilavia.zipyandroid.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every member is static, so there is a single capture pipeline per process, and its state is read
 * and written by the timer threads, the background handler thread, the upload threads and the main
 * thread.
 */
public class ScreenshotCapture {
    private static final String TAG = "ZipyScreenshot";
    /**
     * The limit applies to a single class-wide counter, not to each file, so failures on different
     * files add up; any successful upload sets the counter back to zero.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Counts names in processingFiles, which covers uploads in flight and files waiting out their
     * 5 s retry delay; both the periodic timer and sendScreenshot refuse new work at this size.
     */
    private static final int MAX_PROCESSING_FILES = 3;
    private static final int SCREENSHOT_QUALITY = 15;

    /**
     * Consecutive failed uploads across all files; it is reset by a success, by the end of the 30
     * s pause, and by cleanup.
     */
    private static int currentRetryCount = 0;
    /**
     * Holds bare file names, not paths, of screenshots being uploaded or waiting for a retry; the
     * synchronized wrapper is needed because timer, upload and main threads all change it.
     */
    private static final Set<String> processingFiles = Collections.synchronizedSet(new HashSet<>());
    private static Timer screenshotTimer;
    private static Timer watchDirectoryTimer;
    /**
     * Set to false after MAX_RETRY_COUNT failures and back to true 30 s later; while false, both
     * timers skip their ticks, but direct calls to captureAndSendScreenshot do not check it.
     */
    private static boolean isScreenshotAllowed = true;
    private static final MediaType MEDIA_TYPE_WEBP = MediaType.parse("image/webp");
    //Create background handler for screenshot processing
    private static HandlerThread handlerThread = new HandlerThread("ScreenshotBackground");
    /**
     * The capture work queued here runs one task at a time, and captureView blocks this thread for
     * up to one second while it waits for the pixels.
     */
    private static Handler backgroundHandler;
    static {
        // Starting the thread when the class loads means the handler can take work before
        // initialize is ever called.
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Wall-clock milliseconds of the last capture that passed the throttle; 0 means no capture has
     * happened yet.
     */
    private static long lastCaptureTime = 0;
    private static final long MIN_INTERVAL_BETWEEN_CAPTURES = 1000; // 1 second

    /**
     * The order of steps matters: the thread is restarted first, then old folders are wiped, and
     * the new session folder is created before the first capture writes into it and before the
     * watcher looks for it; the session ID becomes the folder name.
     */
    public static void initialize(Context context, String sessionID, int screenshotInterval) {
        ZipyLogger.info(TAG, "Initializing screenshot capture",
            "sessionId", sessionID,
            "interval", screenshotInterval);

        try {
            // cleanup quits the background thread; capture after it runs on a new one.
            if (!handlerThread.isAlive()) {
                handlerThread = new HandlerThread("ScreenshotBackground");
                handlerThread.start();
                backgroundHandler = new Handler(handlerThread.getLooper());
            }

            // Resolve the internal storage directory
            File internalDir = context.getDir("zipy", Context.MODE_PRIVATE);
            File sessionsDir = new File(internalDir, "zipy-sessions");

            // Every older session folder is removed, including one with the same session ID, so
            // screenshots from earlier runs that were never uploaded are discarded.
            if (sessionsDir.exists()) {
                ZipyLogger.debug(TAG, "Cleaning up all existing session directories");
                // Get all session directories
                File[] existingSessions = sessionsDir.listFiles();
                if (existingSessions != null) {
                    // Delete all existing session directories
                    for (File sessionFolder : existingSessions) {
                        if (sessionFolder.isDirectory()) {
                            ZipyLogger.debug(TAG, "Deleting session directory",
                                "sessionFolder", sessionFolder.getName());
                            deleteDirectory(sessionFolder);
                        }
                    }
                }
            }
            File newSessionDir = new File(sessionsDir, sessionID);
            // The result of mkdirs is not checked; if the folder is missing, the capture's
            // FileOutputStream throws and is logged, and the watcher logs a warning on each tick.
            newSessionDir.mkdirs();
            ZipyLogger.debug(TAG, "Created new session directory",
                "path", newSessionDir.getAbsolutePath());

            // The first screenshot is taken right away, because the periodic timer's first tick
            // comes only after the adjusted interval has passed.
            captureAndSendScreenshot(context, sessionID);

            watchDirectory(context, sessionID);

            startPeriodicCapture(context, sessionID, screenshotInterval);

            ZipyLogger.info(TAG, "Screenshot capture initialized successfully");
        }catch (Exception e){
            ZipyLogger.error(TAG, "Error initializing screenshot capture", e);
        }
    }

    /**
     * The interval is in milliseconds and has a floor of 2000; for example, a request of 500 runs
     * every 2000 ms, and a request of 5000 stays at 5000.
     */
    private static void startPeriodicCapture(Context context, String sessionID, int interval) {
        // Ensure minimum interval
        int adjustedInterval = Math.max(interval, 2000); // Minimum 2 seconds

        ZipyLogger.debug(TAG, "Starting periodic capture",
            "requestedInterval", interval,
            "adjustedInterval", adjustedInterval);

        screenshotTimer = new Timer();
        screenshotTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(!isScreenshotAllowed) {
                    ZipyLogger.debug(TAG, "Screenshot capture is currently paused");
                    return;
                }
                 
                // Checking the cap before posting avoids queuing a capture whose upload
                // sendScreenshot would refuse; a refused file would stay on disk until the watcher
                // sent it.
                if (processingFiles.size() >= MAX_PROCESSING_FILES) {
                    ZipyLogger.debug(TAG, "Too many files being processed, skipping capture");
                    return;
                }
                // Run on background thread
                backgroundHandler.post(() -> {
                    ZipyLogger.debug(TAG, "Executing periodic screenshot capture");
                    captureAndSendScreenshot(context, sessionID);
                });
            }
        }, adjustedInterval, adjustedInterval);
    }

    /**
     * Polls the session folder once a second, starting one second after the call; the path is
     * rebuilt from the context and session ID on every tick.
     */
    private static void watchDirectory(Context context, String sessionID) {
        ZipyLogger.debug(TAG, "Starting directory watcher");

        watchDirectoryTimer = new Timer();
        watchDirectoryTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isScreenshotAllowed) {
                    ZipyLogger.debug(TAG, "Directory watching paused");
                    return;
                }

                File internalDir = context.getDir("zipy", Context.MODE_PRIVATE);
                File sessionDir = new File(internalDir, "zipy-sessions/" + sessionID);

                if (!sessionDir.exists()) {
                    ZipyLogger.warn(TAG, "Session directory not found",
                        "path", sessionDir.getAbsolutePath());
                    return;
                }

                File[] files = sessionDir.listFiles();
                if (files != null) {
                    ZipyLogger.debug(TAG, "Found files in session directory",
                        "count", files.length);

                    // Sends every finished screenshot not already being uploaded, including ones
                    // left from earlier failures; a .part file is still being written.
                    // sendScreenshot stops once three are in flight, so the remaining files wait
                    // for later ticks.
                    for (File file : files) {
                        // The contains check here only skips files early; sendScreenshot checks
                        // again under its lock, so a file that the capture path has just started
                        // uploading is not sent twice.
                        if (!processingFiles.contains(file.getName()) && file.getName().endsWith(".webp")) {
                            ZipyLogger.debug(TAG, "Processing new file",
                                "filename", file.getName());
                            sendScreenshot(file.getAbsolutePath(), file.getName(), sessionID);
                        }
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * Public, so it can be called from outside the timers, and the one-second throttle applies to
     * all callers; for example, calls at 10000 and 10600 ms run and skip in turn, while a call at
     * 11000 runs because the gap is not less than 1000.
     */
    public static void captureAndSendScreenshot(Context context, String sessionID) {
        // Check if enough time has passed since last capture
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCaptureTime < MIN_INTERVAL_BETWEEN_CAPTURES) {
            ZipyLogger.debug(TAG, "Skipping capture - too soon since last capture");
            return;
        }
        // The timestamp is recorded before the activity check, so a call made while there is no
        // activity still uses up the one-second window.
        lastCaptureTime = currentTime;
        
        // The activity is read at call time, and the posted work keeps using that reference even
        // if another activity is in front by the time it runs.
        Activity activity = Zipy.getCurrentActivity();
        if (activity == null) {
            ZipyLogger.warn(TAG, "No activity found for screenshot capture");
            return;
        }
        
        // Run screenshot processing on background thread
        backgroundHandler.post(() -> {
            try {
                Window window = activity.getWindow();
                View rootView = window.getDecorView().getRootView();
                ZipyLogger.debug(TAG, "Attempting to capture screenshot");

                Bitmap screenshot = captureView(window, rootView);

                if (screenshot != null) {
                    // The file is named after the milliseconds at which the background work
                    // starts, and the .part and .webp names share that timestamp so the rename
                    // keeps the same base name.
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    File internalDir = context.getDir("zipy", Context.MODE_PRIVATE);
                    File sessionDir = new File(internalDir, "zipy-sessions/" + sessionID);
                    File screenshotFile = new File(sessionDir, timestamp + ".webp");
                    File partFile = new File(sessionDir, timestamp + ".part");

                    try (FileOutputStream out = new FileOutputStream(partFile)) {
                        // Quality 15 of 100 keeps files small. The bitmap is recycled right after
                        // writing, before the upload starts. The file takes its .webp name, which
                        // the watcher sends, only once it is whole.
                        screenshot.compress(Bitmap.CompressFormat.WEBP, SCREENSHOT_QUALITY, out);
                        partFile.renameTo(screenshotFile);
                        ZipyLogger.debug(TAG, "Screenshot saved",
                            "path", screenshotFile.getAbsolutePath(),
                            "size", screenshotFile.length());
                                
                        screenshot.recycle();
                        // Starting the upload here means a new screenshot does not wait for the
                        // next watcher tick; the duplicate check in sendScreenshot keeps the
                        // watcher from sending it a second time.
                        sendScreenshot(screenshotFile.getAbsolutePath(), screenshotFile.getName(), sessionID);
                    }
                } else {
                    ZipyLogger.warn(TAG, "Failed to capture screenshot - null bitmap");
                }
            } catch (Exception e) {
                ZipyLogger.error(TAG, "Error capturing screenshot", e);
            }
        });

    }

    /**
     * Returns the window's pixels cropped to the area below the status bar and above the
     * navigation bar, with sensitive views painted black, or null when the view has no size, there
     * is no activity, the copy times out or is interrupted, or the crop would be empty.
     */
    private static Bitmap captureView(Window window, View view) {
        // A view that has not been laid out yet reports a width or height of 0, and
        // Bitmap.createBitmap would throw on those sizes.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            ZipyLogger.warn(TAG, "Invalid view dimensions",
                "width", view.getWidth(),
                "height", view.getHeight());
            return null;
        }

        // Bar heights are taken from whichever activity is current now, which is also what
        // maskView uses, so the crop and the mask offsets agree.
        Activity currentActivity = Zipy.getCurrentActivity();
        if (currentActivity == null) {
            ZipyLogger.warn(TAG, "No current activity found");
            return null;
        }

        // Get system bars heights
        int statusBarHeight = getStatusBarHeight(currentActivity);
        int navBarHeight = getNavigationBarHeight(currentActivity);

        ZipyLogger.debug(TAG, "Bar heights calculated",
            "statusBarHeight", statusBarHeight,
            "navigationBarHeight", navBarHeight);

        // Get the location of the view in the window
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        
        // Example: with a root height of 2400, a status bar of 80 and a navigation bar of 150,
        // finalHeight is 2250, the crop starts at y 80, and the crop is 2170 pixels high and as
        // wide as the view.
        int finalHeight = view.getHeight();
        if(navBarHeight > 0) {
            finalHeight = finalHeight - navBarHeight;
        }

        // Calculate the actual view region we want to capture
        // Start from the status bar height and end before the navigation bar
        int left = 0;
        int top = statusBarHeight;
        int right = view.getWidth();
        int bottom = finalHeight;
        
        ZipyLogger.debug(TAG, "Screenshot dimensions calculated",
            "left", left,
            "top", top,
            "right", right,
            "bottom", bottom,
            "statusBarHeight", statusBarHeight,
            "navigationBarHeight", navBarHeight,
            "actualHeight", finalHeight);

        // Create bitmap of full window size initially
        Bitmap fullBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Paint maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);

        // The latch is released only once the pixels are in fullBitmap, and the wait below is what
        // makes the two capture paths synchronous for this thread.
        CountDownLatch latch = new CountDownLatch(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZipyLogger.debug(TAG, "Using PixelCopy for screenshot capture");
            // A separate thread receives the PixelCopy callback. The calling background thread
            // blocks on the latch, so the callback cannot be delivered on that same thread. The
            // helper thread quits itself after the callback, or at once when the request throws.
            HandlerThread handlerThread = new HandlerThread("ScreenshotThread");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());

            try {
                PixelCopy.request(window, fullBitmap, result -> {
                    // On any result other than SUCCESS the latch is not released, so the wait
                    // below runs for its full second and captureView returns null.
                    if (result == PixelCopy.SUCCESS) {
                        ZipyLogger.debug(TAG, "PixelCopy completed successfully");
                        latch.countDown();
                    } else {
                        ZipyLogger.error(TAG, "PixelCopy failed",
                            "result", result);
                    }
                    handlerThread.quitSafely();
                }, handler);
            } catch (RuntimeException e) {
                handlerThread.quitSafely();
                // The rethrown exception leaves captureView and is caught and logged by the catch
                // block in captureAndSendScreenshot, so no file is written.
                throw e;
            }
        } else {
            ZipyLogger.debug(TAG, "Using Canvas for screenshot capture");
            // Before Android O, PixelCopy for windows is not available, so the view is drawn into
            // the bitmap on the main thread, which owns the view tree, and the latch is released
            // after the draw.
            new Handler(Looper.getMainLooper()).post(() -> {
                Canvas fullCanvas = new Canvas(fullBitmap);
                view.draw(fullCanvas);
                latch.countDown();
            });
        }

        try {
            // The wait is limited to one second, so a stalled PixelCopy or a busy main thread
            // cannot hold the background thread any longer than that.
            if (latch.await(1, java.util.concurrent.TimeUnit.SECONDS)) {
                ZipyLogger.debug(TAG, "Screenshot capture completed");
                
                // Ensure valid dimensions for cropping
                int validWidth = right - left;
                int validHeight = bottom - top;
                
                // The height drops to zero or below when the status bar and navigation bar
                // together are at least as tall as the view.
                if (validWidth > 0 && validHeight > 0) {
                    // Create the final cropped bitmap
                    Bitmap croppedBitmap = Bitmap.createBitmap(
                        fullBitmap,
                        left,
                        top,
                        validWidth,
                        validHeight
                    );
                    
                    Canvas finalCanvas = new Canvas(croppedBitmap);
                    
                    // Apply masking to the cropped bitmap: views tagged zipy_block always,
                    // EditText views when masking is on
                    maskSensitiveViews(view, finalCanvas, maskPaint);
                    
                    // Clean up the full bitmap as we no longer need it
                    fullBitmap.recycle();
                    
                    return croppedBitmap;
                } else {
                    ZipyLogger.error(TAG, "Invalid cropped dimensions",
                        "width", validWidth,
                        "height", validHeight);
                    return null;
                }
            } else {
                ZipyLogger.warn(TAG, "Screenshot capture timed out");
                return null;
            }
        } catch (InterruptedException e) {
            ZipyLogger.error(TAG, "Screenshot capture interrupted", e);
            return null;
        }
    }

    /**
     * The method is synchronized on the class, so the duplicate check, the cap check and the add
     * happen as one step for the watcher, the capture path and retries; the network work runs on
     * its own thread, so the lock is held only briefly.
     */
    private static synchronized void sendScreenshot(String filePath, String fileName, String sessionId) {
        // The watcher and the capture path can both reach a new file; only one uploads it.
        if (processingFiles.contains(fileName)) {
            return;
        }
        // Files waiting out a retry delay still count here, so three pending retries block all new
        // uploads until one of them finishes or is given up.
        if (processingFiles.size() >= MAX_PROCESSING_FILES) {
            ZipyLogger.warn(TAG, "Maximum processing files limit reached",
                "limit", MAX_PROCESSING_FILES);
            return;
        }

        ZipyLogger.debug(TAG, "Starting screenshot upload",
            "filename", fileName);

        // Marking the name before starting the thread keeps the directory watcher from starting a
        // second upload of the same file. The name is removed on success, on a missing file,
        // before a retry, or when retries run out.
        processingFiles.add(fileName);

        // A new plain thread is started for each upload; the cap above limits how many of them can
        // run at once.
        new Thread(() -> {
            try {
                boolean success = uploadFile(filePath, fileName, sessionId);
                if (success) {
                    ZipyLogger.info(TAG, "Screenshot uploaded successfully",
                        "filename", fileName);
                    // The file is deleted before its name is removed; in the other order, a
                    // watcher tick in between could find the file with no name recorded and upload
                    // it again.
                    new File(filePath).delete();
                    processingFiles.remove(fileName);
                    currentRetryCount = 0;
                } else {
                    handleUploadFailure(filePath, fileName, sessionId);
                }
            } catch (Exception e) {
                ZipyLogger.error(TAG, "Error during screenshot upload", e);
                handleUploadFailure(filePath, fileName, sessionId);
            }
        }).start();
    }

    /**
     * Makes a blocking call on the upload thread and returns true only for a 2xx response; a
     * missing file removes its own name and returns false, and the caller still counts that as a
     * failed attempt.
     */
    private static boolean uploadFile(String filePath, String fileName, String sessionId) {
        File file = new File(filePath);
        if (!file.exists()) {
            ZipyLogger.error(TAG, "Screenshot file not found",
                "path", filePath);
            processingFiles.remove(fileName);
            return false;
        }

        // A new client is built for each upload, and connecting, writing and reading each have
        // their own 30 s limit.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

        try {
            // The base URL, API key and customer ID come from static fields on Zipy and become
            // path segments around the session ID: base, then /mobile-service/upload/, then key,
            // session and customer.
            String uploadUrl = String.format("%s/mobile-service/upload/%s/%s/%s",
                Zipy.uploadURL, Zipy.apiKey, sessionId, Zipy.customerId);

            ZipyLogger.debug(TAG, "Preparing upload request",
                "filename", fileName,
                "fileSize", file.length(),
                "sessionId", sessionId,
                "customerId", Zipy.customerId);

            // The form has a single part named "images", whose file name is the screenshot's
            // timestamped name and whose body streams the file from disk.
            RequestBody requestFile = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("images", fileName,
                    RequestBody.create(file, MEDIA_TYPE_WEBP))
                .build();

            Request request = new Request.Builder()
                .url(uploadUrl)
                .post(requestFile)
                .build();

            ZipyLogger.debug(TAG, "Upload request details",
                "method", request.method(),
                "headers", request.headers().toString(),
                "contentType", MEDIA_TYPE_WEBP.toString());

            Response response = client.newCall(request).execute();

            StringBuilder responseLog = new StringBuilder();
            responseLog.append("\nResponse Code: ").append(response.code())
                    .append("\nResponse Message: ").append(response.message())
                    .append("\nResponse Headers: ").append(response.headers().toString());

            if (response.body() != null) {
                // string() reads the whole body into memory and closes it, which also frees the
                // connection; the text is used only for logging.
                String responseBody = response.body().string();
                responseLog.append("\nResponse Body: ").append(responseBody);
            }
            ZipyLogger.debug(TAG, "Upload response details", "details", responseLog.toString());

            if (response.isSuccessful()) {
                ZipyLogger.info(TAG, "Screenshot upload successful",
                    "filename", fileName,
                    "responseCode", response.code());
                return true;
            } else {
                ZipyLogger.error(TAG, "Screenshot upload failed",
                    "filename", fileName,
                    "responseCode", response.code(),
                    "message", response.message());
                return false;
            }

        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error uploading screenshot",
                "filename", fileName,
                "error", e.getMessage(),
                "stackTrace", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Uses the shared counter; for example, three failures in a row on any files go 1 (retry in 5
     * s), 2 (retry in 5 s), 3 (pause for 30 s).
     */
    private static void handleUploadFailure(String filePath, String fileName, String sessionId) {
        currentRetryCount++;

        if (currentRetryCount >= MAX_RETRY_COUNT) {
            ZipyLogger.warn(TAG, "Max retry attempts reached, pausing captures",
                "filename", fileName,
                "attempts", currentRetryCount);
            // While paused, both timers return early; the failed file stays on disk because only a
            // successful upload deletes it.
            isScreenshotAllowed = false;
            processingFiles.remove(fileName);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                isScreenshotAllowed = true;
                currentRetryCount = 0;
                // Clearing every name lets the watcher pick up all .webp files left on disk once
                // captures resume.
                processingFiles.clear();
                ZipyLogger.info(TAG, "Screenshot captures resumed after pause");
            }, 30000);
        } else {
            ZipyLogger.info(TAG, "Retrying screenshot upload",
                "filename", fileName,
                "attempt", currentRetryCount,
                "maxAttempts", MAX_RETRY_COUNT);

            // Below the limit, the same file is retried after 5 s. Its name stays in
            // processingFiles, so the watcher skips it meanwhile. The retry gives up its slot and
            // passes the checks in sendScreenshot again; if they refuse it, the file stays on disk
            // for the watcher.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                processingFiles.remove(fileName);
                sendScreenshot(filePath, fileName, sessionId);
            }, 5000);
        }
    }

    /**
     * Walks the whole view tree depth-first; a tagged view is painted and its children are still
     * visited, and the tag matches through toString, so any tag object whose text is zipy_block
     * counts.
     */
    private static void maskSensitiveViews(View view, Canvas canvas, Paint paint) {
        if (view == null) return;

        try {
            Object tag = view.getTag();
            if (tag != null && "zipy_block".equals(tag.toString())) {
                // Views explicitly tagged for blocking
                maskView(view, canvas, paint);
                ZipyLogger.debug(TAG, "Masked view with zipy-block tag",
                    "viewType", view.getClass().getSimpleName());
            }
            else if (view instanceof EditText && Zipy.screenshotMasking) {
                // Standard EditText masking
                maskView(view, canvas, paint);
                ZipyLogger.debug(TAG, "Masked EditText view",
                    "viewType", view.getClass().getSimpleName());
            }
            
            // Recurse through child views
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // An exception anywhere in a child's subtree is caught in that child's own call,
                // so its siblings are still visited.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    maskSensitiveViews(viewGroup.getChildAt(i), canvas, paint);
                }
            }
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error masking sensitive views", e);
        }
    }

    /**
     * Turns a view's on-screen position into a position in the cropped bitmap by subtracting the
     * status bar height, and clamps only the top and bottom; the left and right edges are not
     * clamped, and the canvas clips whatever falls outside it.
     */
    private static void maskView(View view, Canvas canvas, Paint paint) {
        try {
            // Get current activity and calculate heights
            Activity currentActivity = Zipy.getCurrentActivity();
            if (currentActivity == null) {
                ZipyLogger.warn(TAG, "No activity found for masking coordinates");
                return;
            }
            
            int statusBarHeight = getStatusBarHeight(currentActivity);
            int navigationBarHeight = getNavigationBarHeight(currentActivity);
            
            // Get view coordinates
            int[] location = new int[2];
            view.getLocationOnScreen(location);

            int left = location[0];
            int top = location[1] - statusBarHeight; // Subtract status bar height
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();

            // Adjust coordinates and ensure within bounds
            int availableHeight = view.getRootView().getHeight() - statusBarHeight - navigationBarHeight;
            // Example: with a root height of 2400, a status bar of 80 and a navigation bar of 150,
            // availableHeight is 2170; a field at screen y 2300 that is 120 high gives a top of
            // 2220 and a bottom of 2340, both clamp to 2170, and the rectangle is empty.
            top = Math.max(0, Math.min(top, availableHeight));
            bottom = Math.max(0, Math.min(bottom, availableHeight));

            Rect rect = new Rect(left, top, right, bottom);
            canvas.drawRect(rect, paint);

            ZipyLogger.debug(TAG, "View masked with adjusted coordinates",
                "original", String.format("l:%d,t:%d", location[0], location[1]),
                "adjusted", String.format("l:%d,t:%d,r:%d,b:%d",
                    rect.left, rect.top, rect.right, rect.bottom),
                "statusBar", statusBarHeight,
                "navBar", navigationBarHeight);

        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error masking view", e);
        }
    }

    private static int getStatusBarHeight(Activity activity) {
        try {
            Rect rectangle = new Rect();
            Window window = activity.getWindow();
            
            // Get the visible display frame
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible display frame is where the app's content starts below the
            // status bar, so it gives that bar's height in pixels.
            int statusBarHeight = rectangle.top;
            
            // If the status bar height is 0, try getting it from resources
            if (statusBarHeight <= 0) {
                // If the frame reports 0, the platform's status_bar_height dimension is used
                // instead; a lookup that finds nothing returns 0 and the height stays 0.
                int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
                }
            }
            
            ZipyLogger.debug(TAG, "Status bar height calculated",
                "height", statusBarHeight);
            
            // The result is never negative, and errors yield 0, so the crop and the mask offsets
            // never shift upward.
            return Math.max(0, statusBarHeight);
            
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error getting status bar height", e);
            return 0;
        }
    }

    /**
     * Returns the platform's navigation_bar_height dimension only when the display's real height
     * differs from the height available to the app, and 0 when the resource is missing or an error
     * occurs.
     */
    private static int getNavigationBarHeight(Activity activity) {
        try {
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
                
                // Check if navigation bar is visible
                Point realSize = new Point();
                Point screenSize = new Point();
                activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
                activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
                
                // Example: a real height of 2400 and an app height of 2250 count as visible, so
                // the dimension is returned; equal heights return 0.
                boolean navigationBarVisible = realSize.y != screenSize.y;
                
                ZipyLogger.debug(TAG, "Navigation bar details",
                    "height", navigationBarHeight,
                    "isVisible", navigationBarVisible);
                
                return navigationBarVisible ? navigationBarHeight : 0;
            }
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error getting navigation bar height", e);
        }
        return 0;
    }

    /**
     * Deletes children before the folder itself, because a folder can only be removed once it is
     * empty; the results of delete are not checked, so some files can be left behind without any
     * error.
     */
    private static void deleteDirectory(File dir) {
        ZipyLogger.debug(TAG, "Deleting directory",
            "path", dir.getAbsolutePath());

        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            dir.delete();
        }
    }

    /**
     * Stops all screenshot capture and cleans up related resources
     */
    public static void cleanup() {
        // The timers are cancelled first so that no new ticks queue capture work on a thread that
        // is about to quit.
        ZipyLogger.info(TAG, "Starting screenshot capture cleanup");

        // Cancel screenshot timer
        if (screenshotTimer != null) {
            screenshotTimer.cancel();
            screenshotTimer = null;
            ZipyLogger.debug(TAG, "Screenshot timer cancelled");
        }

        // Cancel directory watch timer
        if (watchDirectoryTimer != null) {
            watchDirectoryTimer.cancel();
            watchDirectoryTimer = null;
            ZipyLogger.debug(TAG, "Watch directory timer cancelled");
        }

        // Clear background handler thread
        if (handlerThread != null) {
            // Tasks posted after this no longer run, until initialize starts a new thread.
            handlerThread.quitSafely();
            // join waits at most one second; a capture that is still running may finish after
            // cleanup has gone on.
            try {
                handlerThread.join(1000); // Wait up to 1 second for thread to finish
            } catch (InterruptedException e) {
                ZipyLogger.error(TAG, "Error waiting for handler thread to quit", e);
            }
            ZipyLogger.debug(TAG, "Background handler thread cleaned up");
        }

        // Clear processing files set
        processingFiles.clear();

        // Reset retry count
        currentRetryCount = 0;

        // Reset screenshot allowed flag
        isScreenshotAllowed = true;

        // Reset last capture time
        lastCaptureTime = 0;

        // Delete any existing screenshot files
        try {
            // The files are found through the current activity; if there is none, they stay on
            // disk until the next initialize deletes every session folder.
            Activity activity = Zipy.getCurrentActivity();
            if (activity != null) {
                File internalDir = activity.getDir("zipy", android.content.Context.MODE_PRIVATE);
                File sessionsDir = new File(internalDir, "zipy-sessions");
                if (sessionsDir.exists()) {
                    deleteDirectory(sessionsDir);
                }
            }
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error cleaning up screenshot directories", e);
        }

        ZipyLogger.info(TAG, "Screenshot capture cleanup completed");
    }
}
