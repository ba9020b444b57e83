package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stopping ends the timers and the background thread, and screenshot capture. */
@RunWith(RobolectricTestRunner.class)
public class StopTest {

    @Test
    public void stopEndsStreamingAndScreenshots() throws Exception {
        Harness harness = new Harness();
        harness.config.put("captureScreenshots", true);
        // The 3000 ms idle below spans more than one 2000 interval, so a running capture would
        // upload again.
        harness.config.put("screenshotsFrequency", 2000);
        harness.start();
        Zipy.setApplicationContext(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        harness.init();
        // The first upload shows capture was running before the stop.
        harness.awaitRequest("/mobile-service/upload/");

        Zipy.stopBackgroundThread();
        new Zipy().onDestroy();
        // Lets pending work settle before the counts are taken.
        Harness.idle(500);
        int uploads = harness.requests("/mobile-service/upload/").size();
        int sends = harness.requests("/events").size();
        // Logged after the stop; these must not reach /events.
        Zipy.logMessage("after stop");
        Zipy.logMessage("after stop");
        Harness.idle(3000);
        assertEquals(uploads, harness.requests("/mobile-service/upload/").size());
        assertEquals(sends, harness.requests("/events").size());
    }
}
