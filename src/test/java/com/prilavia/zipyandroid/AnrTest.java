/*
 * Blocks the test thread, which is also the main looper's thread, past the watchdog's timeout and
 * checks a single ANR crash event that carries the test method in its stack. It then stops
 * monitoring, blocks again and checks that no second event arrives.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.zipyandroid.crash.ANRLogHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A blocked main thread is reported once, with its stack, through the crash path; stopMonitoring ends it. */
@RunWith(RobolectricTestRunner.class)
public class AnrTest {

    @Test
    public void blockedMainThreadIsReportedOnce() throws Exception {
        Harness harness = new Harness();
        harness.config.put("captureAnrs", true);
        harness.start().init();

        // No looper message runs while this thread sleeps, so the watchdog's tick waits past 5 s.
        Thread.sleep(6500); // the main thread does not take its looper's messages

        JSONObject report = new JSONObject(harness.awaitRequest("/crash_events?sid=" + Zipy.sessionId).getBody().readUtf8());
        JSONObject data = report.getJSONArray("events").getJSONObject(0).getJSONObject("eventData").getJSONObject("data");
        assertEquals("ApplicationNotResponding", data.getString("name"));
        assertTrue(data.getString("reason").startsWith("main thread blocked for "));
        assertTrue(data.getString("stack").contains("AnrTest.blockedMainThreadIsReportedOnce"));
        // Waits another 1.5 s so that any second report would already have arrived.
        Harness.idle(1500);
        assertEquals(1, harness.requests("/crash_events").size());

        // getInstance returns the single instance that reported above, so this stops that
        // watchdog; the arguments only refresh the session values.
        ANRLogHandler.getInstance(RuntimeEnvironment.getApplication(), Harness.KEY, 77, Zipy.sessionId, Zipy.streamURL).stopMonitoring();
        // A second block as long as the first, now with no watchdog running.
        Thread.sleep(6500);
        Harness.idle(1500);
        assertEquals(1, harness.requests("/crash_events").size());
    }
}
