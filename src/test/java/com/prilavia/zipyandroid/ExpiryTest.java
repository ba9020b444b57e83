/*
 * Starts the SDK with a 1500 session timeout and crash capture on, and waits for the session to
 * expire. It checks that expiry removes CrashLogHandler as the default handler, and that a new
 * activity starts a second session and installs the handler again.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.prilavia.zipyandroid.crash.CrashLogHandler;
import com.prilavia.zipyandroid.utils.HelperVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A session without activity expires (handlers released); new activity starts a new session. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {

    @Test
    public void sessionExpiresAndRenews() throws Exception {
        Harness harness = new Harness();
        // A short timeout, so expiry comes within the await.
        harness.config.put("sessionTimeout", 1500);
        harness.config.put("captureCrashes", true);
        harness.start().init();
        String firstSession = Zipy.sessionId;
        // With captureCrashes set, init makes CrashLogHandler the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogHandler);

        Harness.await(() -> HelperVariable.sessionExpired);
        // An expired session no longer keeps its crash handler installed.
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogHandler);

        // Launching any activity counts as new user activity.
        Robolectric.buildActivity(Activity.class).setup();
        Harness.await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogHandler);
        // The first create-session request comes from init and the second from the renewal.
        assertEquals(2, harness.requests("/session-manager/v2/create-session").size());
        assertNotEquals(firstSession, Zipy.sessionId);
    }
}
