/*
 * Installs a recording default handler and then starts the SDK with crash capture on. The test
 * checks that a crash is posted to crash_events with its key, customer id, category and top-frame
 * details, and that the same exception is then handed to the earlier handler. A second crash with
 * more than 300 frames, enough to exceed WorkManager's 10 KB Data limit, must still arrive with
 * its top frame named.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An uncaught exception, also one with a trace over WorkManager's 10 KB, is sent by CrashLogWorker, then handed on. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void crashIsReportedAndPassedOn() throws Exception {
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // Set before init, so the SDK's handler finds this one as the handler to pass crashes on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.set(e));
        Harness harness = new Harness();
        harness.config.put("captureCrashes", true);
        harness.start().init();

        IllegalStateException crash = new IllegalStateException("cart is empty");
        // After init the default handler is the SDK's, so this goes through the crash path.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The same object, not a copy or a wrapper, reaches the earlier handler.
        assertSame(crash, passedOn.get());

        JSONObject report = new JSONObject(harness.awaitRequest("/crash_events?sid=" + Zipy.sessionId).getBody().readUtf8());
        assertEquals(Harness.KEY, report.getString("apiKey"));
        assertEquals(77, report.getInt("cId"));
        JSONObject event = report.getJSONArray("events").getJSONObject(0);
        assertEquals("ERRORS", event.getString("category"));
        assertEquals("CRASH", event.getString("subCategory"));
        JSONObject data = event.getJSONObject("eventData").getJSONObject("data");
        assertEquals("java.lang.IllegalStateException", data.getString("name"));
        assertEquals("cart is empty", data.getString("reason"));
        // Location is file:line of the top frame, the line inside this test that created the
        // exception.
        assertTrue(data.getString("location"), data.getString("location").startsWith("CrashTest.java:"));
        // Message is the class and method of the top frame.
        assertEquals("com.prilavia.zipyandroid.CrashTest.crashIsReportedAndPassedOn", data.getString("message"));
        assertTrue(data.getString("processInfo").startsWith("PID: "));
        assertEquals("com.prilavia.zipyandroid", data.getString("packageName"));

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), deep(300));
        // The second crash_events request belongs to the deep crash.
        Harness.await(() -> harness.requests("/crash_events").size() == 2);
        JSONObject deepData = new JSONObject(harness.requests("/crash_events").get(1).getBody().readUtf8())
                .getJSONArray("events").getJSONObject(0).getJSONObject("eventData").getJSONObject("data");
        assertEquals("java.lang.IllegalStateException", deepData.getString("name"));
        // The top frame is inside deep(), so the report kept at least the first frames of the cut
        // stack.
        assertEquals("com.prilavia.zipyandroid.CrashTest.deep", deepData.getString("message"));
    }

    /** An exception thrown 'depth' calls down, so its trace has as many frames. */
    private static IllegalStateException deep(int depth) {
        // The exception is created at depth 0, after 300 nested calls, so its trace holds 301
        // deep() frames above the test's own frames.
        return depth == 0 ? new IllegalStateException("stack of " + depth) : deep(depth - 1);
    }
}
