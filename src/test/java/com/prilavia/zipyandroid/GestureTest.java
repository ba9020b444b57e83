package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.google.protobuf.Value;
import com.prilavia.zipyandroid.utils.HelperVariable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import types.EventsData;

/** Job 12: touches become tap and scroll events; three close taps within 2 s are a rage click. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    @Test
    public void tapsAndScrollsAreCaptured() throws Exception {
        Harness harness = new Harness();
        harness.config.put("captureGesture", true);
        harness.config.put("bufferSizeFrequency", 600000); // keep the queue for this test
        harness.start();
        Zipy.setApplicationContext(org.robolectric.RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button pay = new Button(activity);
        pay.setId(android.R.id.button1);
        pay.setText("Pay");
        activity.setContentView(pay);
        Harness.idle(100);
        harness.init();

        for (int i = 0; i < 3; i++) {
            touch(activity, 0, 0);
            Harness.idle(400);
        }
        touch(activity, 0, -100);
        touch(activity, 80, 0);
        Harness.await(() -> taps().size() == 3 && scrolls().size() == 2);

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

    private static List<EventsData.Event> taps() {
        return HelperVariable.zipyEvents.stream().filter(e -> e.getEventType() == EventsData.EventType.SINGLE_TAP).collect(Collectors.toList());
    }

    private static List<EventsData.Event> scrolls() {
        return HelperVariable.zipyEvents.stream().filter(e -> e.getEventType().name().startsWith("SCROLL")).collect(Collectors.toList());
    }

    /** A finger down at the screen's centre, moved by (dx, dy) in steps, and lifted. */
    private static void touch(Activity activity, float dx, float dy) {
        float x = activity.getWindow().getDecorView().getWidth() / 2f;
        float y = activity.getWindow().getDecorView().getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4 && (dx != 0 || dy != 0); step++) {
            Harness.idle(20);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * step / 4, y + dy * step / 4, 0));
        }
        Harness.idle(30);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        Harness.idle(30);
    }
}
