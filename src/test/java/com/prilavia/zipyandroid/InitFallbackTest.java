/*
 * Forces every create-session call to fail with 500 and checks what follows. After `retryCount`
 * attempts a SYSTEM/META event with status Active is queued, network capture stays off and
 * `sdkinit` stays false. Once the failure is lifted, a later init succeeds.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.prilavia.zipyandroid.utils.HelperVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import types.EventsData;

/** A failing create-session is tried retryCount times, then an Active meta event is queued and init stops; a later init starts. */
@RunWith(RobolectricTestRunner.class)
public class InitFallbackTest {

    @Test
    public void failingCreateSessionFallsBack() throws Exception {
        Harness harness = new Harness();
        // The `status` map is consulted on each request, so entries added or cleared at any time
        // apply to the next call.
        harness.status.put("/session-manager/v2/create-session", 500);
        harness.start();
        // With `retryCount` at 2, exactly two create-session requests are expected before the
        // fallback.
        Zipy.retryCount = 2;
        Zipy.setApplicationContext(RuntimeEnvironment.getApplication());
        Zipy.init(Harness.KEY);

        // The queue stops being empty only when the fallback has queued its meta event.
        Harness.await(() -> !HelperVariable.zipyEvents.isEmpty());
        assertEquals(2, harness.requests("/session-manager/v2/create-session").size());
        EventsData.Event meta = HelperVariable.zipyEvents.get(0);
        assertEquals("SYSTEM", meta.getCategory());
        assertEquals("META", meta.getSubCategory());
        assertEquals(EventsData.EventType.META_EVENT, meta.getEventType());
        assertEquals("Active", meta.getEventData().getData().getFieldsOrThrow("status").getStringValue());
        // The server config never arrived, so network capture is off even though the Harness
        // defaults ask for it.
        assertFalse(Zipy.configData.getData().isCaptureNetwork());
        // Half a second after the fallback, init must still not count as done.
        Harness.idle(500);
        assertFalse(Zipy.sdkinit);

        harness.status.clear();
        Zipy.init(Harness.KEY);
        Harness.await(() -> Zipy.sdkinit);
        // Three calls in all: the two failed ones plus one successful call once the 500 was
        // cleared.
        assertEquals(3, harness.requests("/session-manager/v2/create-session").size());
    }
}
