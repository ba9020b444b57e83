/*
 * Drives synthetic touches through a real activity and checks which gesture events the SDK queues
 * for them. The activity is split into a "Pay" button on top and a "Total" text view below, and
 * the SDK is started with gesture capture on. `touch` sends down, optional move and up events at a
 * view's centre. `taps`, `scrolls` and `count` then filter the shared queue
 * `HelperVariable.zipyEvents`. `Harness.idle` moves Robolectric's clock and real time together, so
 * the pauses between touches (400 ms, 100 ms) are what decide rage clicks and double taps.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.Value;
import com.prilavia.zipyandroid.utils.HelperVariable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import types.EventsData;

/**
 * Touches become tap and scroll events; three close taps within 2 s are a rage click; a tap on a view that
 * takes no touches is a tap too; the app's own touch listeners still work.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    @Test
    public void tapsAndScrollsAreCaptured() throws Exception {
        // screenshots drawn off the main thread must not move the clock under a held finger
        ShadowChoreographer.setPaused(true);
        Harness harness = new Harness();
        harness.config.put("captureGesture", true);
        harness.config.put("bufferSizeFrequency", 600000); // keep the queue for this test
        harness.start();
        // The application context is set before the activity is built; `harness.init` sets it
        // again later.
        Zipy.setApplicationContext(org.robolectric.RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button pay = new Button(activity);
        pay.setId(android.R.id.button1);
        pay.setText("Pay");
        AtomicInteger appTouches = new AtomicInteger();
        // The listener counts every event that reaches Pay. It never consumes one, because
        // `incrementAndGet()` starts from 1 and only grows, so `< 0` is false. The SDK therefore
        // still sees each touch.
        pay.setOnTouchListener((view, event) -> appTouches.incrementAndGet() < 0);
        TextView total = new TextView(activity);
        total.setText("Total");
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 for both children splits the screen's height equally, so
        // Pay's centre lies in the top half and Total's in the bottom half.
        screen.addView(pay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(total, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(screen);
        // Lets layout run, so `getLocationOnScreen` and `getWidth`/`getHeight` in `touch` return
        // real positions before any finger goes down.
        Harness.idle(100);
        // Init comes after the content view is set, so the SDK starts with the finished screen in
        // place.
        harness.init();

        // Three stationary taps on Pay, each gesture plus 400 ms apart, all within 2 s. The
        // assertions below expect the first two to have `isRageClick` false and the third true.
        for (int i = 0; i < 3; i++) {
            touch(activity, pay, 0, 0);
            Harness.idle(400);
        }
        // A drag of dy = -100 moves the finger upward and must give SCROLL_UP; the next drag, dx =
        // 80, must give SCROLL_RIGHT.
        touch(activity, pay, 0, -100);
        touch(activity, pay, 80, 0);
        // Three taps on Total, separated by 400 ms and then 100 ms. Together with the Pay taps,
        // the wait below expects four SINGLE_TAP events in all and exactly one DOUBLE_TAP.
        touch(activity, total, 0, 0);
        Harness.idle(400);
        touch(activity, total, 0, 0);
        Harness.idle(100);
        touch(activity, total, 0, 0);
        Harness.await(() -> taps().size() == 4 && scrolls().size() == 2 && count(EventsData.EventType.DOUBLE_TAP) == 1);
        // Idles a further 600 ms after the counts match, so the count and LONG_TAP checks below
        // would catch any late extra events.
        Harness.idle(600);
        // Pay is sent 18 events: 3 taps × (down, up) = 6, plus 2 drags × (down, 4 moves, up) = 12.
        // This checks that the app's own listener was still called for at least 15 of them.
        assertTrue(appTouches.get() >= 15);
        // Index 3 is the fourth SINGLE_TAP, the one on Total; the three before it are the Pay
        // taps.
        assertEquals("TextView: Total", Harness.text(taps().get(3).getEventData().getData().getFieldsMap(), "tappedon"));
        assertEquals(4, taps().size());
        assertEquals(0, count(EventsData.EventType.LONG_TAP));

        List<EventsData.Event> taps = taps();
        Map<String, Value> first = taps.get(0).getEventData().getData().getFieldsMap();
        assertEquals("Button(button1): Pay", Harness.text(first, "tappedon"));
        assertEquals("SINGLE_TAP", Harness.text(first, "gestureType"));
        assertEquals("Portrait", Harness.text(first, "screenOrientation"));
        assertEquals("Mobile", Harness.text(first, "deviceType"));
        assertEquals(50, first.get("xCoordinate").getNumberValue(), 1);
        assertFalse(first.get("isRageClick").getBoolValue());
        assertFalse(taps.get(1).getEventData().getData().getFieldsOrThrow("isRageClick").getBoolValue());
        assertTrue(taps.get(2).getEventData().getData().getFieldsOrThrow("isRageClick").getBoolValue());

        List<EventsData.Event> scrolls = scrolls();
        assertEquals(EventsData.EventType.SCROLL_UP, scrolls.get(0).getEventType());
        assertEquals("UP", scrolls.get(0).getEventData().getData().getFieldsOrThrow("direction").getStringValue());
        assertEquals(EventsData.EventType.SCROLL_RIGHT, scrolls.get(1).getEventType());
        assertEquals("RIGHT", scrolls.get(1).getEventData().getData().getFieldsOrThrow("direction").getStringValue());
    }

    /**
     * Reads the in-memory queue rather than the mock server, which works only because
     * `bufferSizeFrequency` was raised to keep events queued.
     */
    private static List<EventsData.Event> taps() {
        return HelperVariable.zipyEvents.stream().filter(e -> e.getEventType() == EventsData.EventType.SINGLE_TAP).collect(Collectors.toList());
    }

    private static long count(EventsData.EventType type) {
        return HelperVariable.zipyEvents.stream().filter(e -> e.getEventType() == type).count();
    }

    private static List<EventsData.Event> scrolls() {
        // Any event type whose name begins with "SCROLL" counts, so up, down, left and right all
        // land in one list, in queue order.
        return HelperVariable.zipyEvents.stream().filter(e -> e.getEventType().name().startsWith("SCROLL")).collect(Collectors.toList());
    }

    /** A finger down at the view's centre, moved by (dx, dy) in steps, and lifted. */
    private static void touch(Activity activity, View view, float dx, float dy) {
        // Screen position plus half the width and height gives the view's centre, for example (0,
        // 0) with a size of 100 × 400 gives (50, 200).
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // The same down time is passed as `downTime` for every event of one gesture, which marks
        // the events as belonging together.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The loop is skipped when dx and dy are both 0, so a tap is just down then up. Otherwise
        // the finger moves in 4 quarter steps 20 ms apart; for dy = -100 that is y - 25, - 50, -
        // 75, - 100.
        for (int step = 1; step <= 4 && (dx != 0 || dy != 0); step++) {
            Harness.idle(20);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * step / 4, y + dy * step / 4, 0));
        }
        // Holds the finger 30 ms before lifting it, then waits 30 ms more so the up event is
        // handled before the next call.
        Harness.idle(30);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Harness.idle(30);
    }
}
