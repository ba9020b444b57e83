package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session URL names the key, customer and session; empty before init. */
@RunWith(RobolectricTestRunner.class)
public class SessionUrlTest {

    @Test
    public void sessionUrlAfterInitOnly() throws Exception {
        Harness harness = new Harness().start();
        // Empty string before init.
        assertEquals("", Zipy.getCurrentSessionURL());
        harness.init();
        // Key and customerId 77 come from Harness.
        assertEquals("https://app.sdk-backend.example/abcd1234/77/mobile-replayer?s_id=" + Zipy.sessionId,
                Zipy.getCurrentSessionURL());
    }
}
