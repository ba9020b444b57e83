/*
 * Sends a crash whose trace is empty and whose message contains colons through CrashLogHandler to
 * a local server. The test checks that the message is kept whole and that the line and location
 * fall back to fixed text.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.prilavia.zipyandroid.crash.CrashLogHandler;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crash JSON for a stack with no frames and a message holding colons. */
@RunWith(RobolectricTestRunner.class)
public class CrashJsonTest {

    @Test
    public void noFramesAndColonsInTheMessage() throws Exception {
        MockWebServer collector = new MockWebServer();
        collector.start();
        // CrashLogHandler sends its report through a WorkManager job, so WorkManager must be
        // initialized.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        // Replaces any earlier default handler with one that does nothing.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        // collector.url("") ends in "/"; the regex removes that slash so the paths the handler
        // appends do not start with "//".
        CrashLogHandler handler = new CrashLogHandler(RuntimeEnvironment.getApplication(), Harness.KEY, 5, "sid-1",
                collector.url("").toString().replaceAll("/$", ""));

        IllegalArgumentException crash = new IllegalArgumentException("bad input: key: value");
        // No frames at all, so no top frame can supply a line or a location.
        crash.setStackTrace(new StackTraceElement[0]);
        handler.uncaughtException(Thread.currentThread(), crash);

        Harness.await(() -> collector.getRequestCount() > 0);
        JSONObject data = new JSONObject(collector.takeRequest().getBody().readUtf8()).getJSONArray("events")
                .getJSONObject(0).getJSONObject("eventData").getJSONObject("data");
        assertEquals("java.lang.IllegalArgumentException", data.getString("name"));
        // The whole message is kept, so the reason must not be cut at its first colon.
        assertEquals("bad input: key: value", data.getString("reason"));
        assertEquals("Unknown Line", data.getString("message"));
        assertEquals("Unknown Location", data.getString("location"));
    }
}
