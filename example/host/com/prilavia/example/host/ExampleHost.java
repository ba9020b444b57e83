/*
 * Drives the example app under Robolectric as both the Android system and a user would, printing
 * each step. run() initializes WorkManager, sets device figures, launches MainActivity, and then
 * alternates touches with clock advances. tap() turns a view's centre into down, move or hold, and
 * up touch events. pass() moves the main looper's clock forward 50 ms at a time while sleeping as
 * long in real time, so the app's timers and background threads see matching time. DeviceMemory
 * stands in for ActivityManager's per-process memory figures for the whole run.
 */
package com.prilavia.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.prilavia.example.ExampleApp;
import com.prilavia.example.MainActivity;
import com.prilavia.example.SecondActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of the example run: what Android and a user would do. Robolectric plays the
 * system; the clock is advanced in step with real time so the SDK's timers run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ExampleApp.class, shadows = ExampleHost.DeviceMemory.class, qualifiers = "w411dp-h891dp")
public class ExampleHost {

    /** The device's process memory figures, which this host does not have by itself. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        /**
         * Returns one MemoryInfo per requested pid, in the same order, each with the same fixed
         * figures; an empty pid array gives an empty result.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // The PSS fields are in kilobytes, so these are 48, 32 and 16 MB.
                infos[i].dalvikPss = 48 * 1024;
                infos[i].nativePss = 32 * 1024;
                infos[i].otherPss = 16 * 1024;
            }
            return infos;
        }
    }

    /** Stands for Android's runtime: an uncaught exception ends the app's process. */
    @BeforeClass
    public static void runtime() {
        // Prints the crash and ends there; this is the handler that the crash step at the end of
        // run() reaches last.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
                say("runtime: uncaught " + e + " on thread " + thread.getName() + ": the app process ends"));
    }

    @Test
    public void run() {
        // The SDK's crash and ANR reports go through WorkManager.getInstance, which fails unless
        // WorkManager was initialized first.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        // Set before the launch, so the figures are already in place when app code first runs.
        device();
        say("host: launch MainActivity");
        // setup() takes the activity through create, start, resume and visible, so its buttons can
        // be found and touched.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pass(3000);

        // A 60 ms hold with no movement is an ordinary tap, and the button's click listener runs.
        tap(main.get(), button(main.get(), "Call API"), 0, 0, 60);
        pass(2500);
        tap(main.get(), button(main.get(), "Log"), 0, 0, 60);
        pass(1500);
        tap(main.get(), button(main.get(), "Identify"), 0, 0, 60);
        pass(2500);

        nextScreenAndBack(main);

        say("host: idle past the session timeout");
        // 18 s without touches, with timers running, so the idle time passes as it would on a
        // device.
        pass(18000);
        say("host: the user comes back: next screen again");
        nextScreenAndBack(main);

        // Passing null text matches the first EditText found, which is the password field.
        EditText field = find(main.get().getWindow().getDecorView(), EditText.class, null);
        say("host: double tap");
        // Two 40 ms taps; each tap ends with pass(60), so about 100 ms lie between the two
        // touches.
        tap(main.get(), field, 0, 0, 40);
        tap(main.get(), field, 0, 0, 40);
        pass(2000);
        say("host: long press");
        // Holding for 900 ms with no movement gives a long press.
        tap(main.get(), field, 0, 0, 900);
        pass(2000);
        say("host: scroll");
        // dy = -120 is spread over six moves of -20 px each, 50 ms apart, then the finger lifts at
        // -120.
        tap(main.get(), field, 0, -120, 0);
        pass(2000);

        say("host: rotate to landscape");
        // "+land" changes only the orientation qualifier and keeps the width and height set in
        // @Config.
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange may replace the activity, so every later step calls main.get() again
        // instead of keeping the old instance.
        main.configurationChange().visible();
        pass(1500);
        tap(main.get(), button(main.get(), "Log"), 0, 0, 60);
        pass(1500);
        say("host: rotate back to portrait");
        RuntimeEnvironment.setQualifiers("+port");
        main.configurationChange().visible();
        pass(3000);

        tap(main.get(), button(main.get(), "Anonymize"), 0, 0, 60);
        pass(4000);
        say("host: Freeze (main thread blocked 6 s)");
        // The click sleeps 6 s on this thread, which is also the looper's thread, so no message
        // runs for that long.
        tap(main.get(), button(main.get(), "Freeze"), 0, 0, 60);
        pass(4000);

        say("host: Crash");
        try {
            tap(main.get(), button(main.get(), "Crash"), 0, 0, 60);
        } catch (RuntimeException e) {
            Throwable cause = e;
            // Walks down the cause chain to the IllegalStateException that the click threw; if
            // none is found, the last cause is used.
            while (!(cause instanceof IllegalStateException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            // as Android's looper does: the escaped exception goes to the default handler
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), cause);
        }
        // Gives any crash report that was queued time to run.
        pass(5000);

        say("host: the user leaves the app");
        // finish() comes before destroy, so isFinishing() is true in onDestroy and the SDK is
        // stopped.
        main.get().finish();
        main.pause().stop().destroy();
        pass(1000);
    }

    /** Opens the second screen and goes back, as the system does for startActivity and the back key. */
    private static void nextScreenAndBack(ActivityController<MainActivity> main) {
        tap(main.get(), button(main.get(), "Next screen"), 0, 0, 60);
        // Pops the Intent recorded by startActivity; Robolectric does not start the activity by
        // itself.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        say("host: open " + next.getComponent().getShortClassName());
        // Same order as the system: pause A, create and show B, stop A; going back: pause B,
        // restart and resume A, stop and destroy B.
        main.pause();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class, next).setup();
        main.stop();
        pass(2500);
        say("host: back to MainActivity");
        second.pause();
        main.restart().resume();
        second.stop().destroy();
        pass(2500);
    }

    /** The device's battery, memory and storage figures. */
    private static void device() {
        Context context = RuntimeEnvironment.getApplication();
        // Battery capacity is reported as 76 percent.
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 6 GiB of total memory, of which 2 GiB is available.
        memory.totalMem = 6L << 30;
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The arguments are block counts (total, free, available), not bytes; the system directory
        // reports no free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 28 << 18, 10 << 18, 10 << 18);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 4 << 18, 0, 0);
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /** Advances Robolectric's clock in step with real time. */
    private static void pass(long ms) {
        // Rounds up to whole 50 ms steps: 60 gives two steps, or 100 ms, and 0 gives none. Once
        // interrupted, later sleeps return at once, so only the looper clock moves.
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Button button(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), Button.class, text);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Non-null text is compared through a Button cast, so only button() passes text; the
        // search is depth-first and returns the first match, or null if no view matches.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger on the view's centre: down, a move by (dx, dy) or a hold, up. */
    private static void tap(Activity activity, View view, float dx, float dy, long holdMs) {
        // Screen coordinates of the view's centre; a view that has not been laid out has zero size
        // and gives its corner.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            // Six evenly spaced moves, each with the same down time, ending at (x+dx, y+dy).
            for (int step = 1; step <= 6; step++) {
                pass(50);
                activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_MOVE, x + dx * step / 6, y + dy * step / 6, 0));
            }
        } else {
            pass(holdMs);
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        // Lets the click that follows the up event run on the looper.
        pass(60);
    }
}
