/*
 * Checks that an invalid key leaves the SDK uninitialized and sends no request to the server.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bad key stops init before any request. */
@RunWith(RobolectricTestRunner.class)
public class BadKeyTest {

    @Test
    public void badKeySendsNothing() throws Exception {
        Harness harness = new Harness().start();
        Zipy.setApplicationContext(RuntimeEnvironment.getApplication());
        // The key contains characters that init rejects before any network call.
        Zipy.init("bad-key!");
        Harness.idle(1000);
        assertFalse(Zipy.sdkinit);
        // A request count of zero shows that init stopped before reaching the network.
        assertEquals(0, harness.server.getRequestCount());
    }
}
