/*
 * Checks that a config marked blocked leaves the SDK uninitialized with network capture off, and
 * that later logging sends nothing more.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A blocked config stops init: nothing of the config is applied and the SDK does not start. */
@RunWith(RobolectricTestRunner.class)
public class BlockedTest {

    @Test
    public void blockedConfigStopsInit() throws Exception {
        Harness harness = new Harness();
        harness.config.put("isBlocked", true);
        harness.start();
        Zipy.setApplicationContext(RuntimeEnvironment.getApplication());
        Zipy.init(Harness.KEY);

        // Waits for the one create-session request, whose reply carries isBlocked.
        harness.awaitRequest("/session-manager/v2/create-session");
        // Logging after the blocked reply must not produce a request.
        Zipy.logMessage("ignored");
        Harness.idle(1500);
        assertFalse(Zipy.sdkinit);
        assertFalse(Zipy.networkCall);
        // Only the create-session request was recorded.
        assertEquals(1, harness.requests.size());
    }
}
