package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.zipyandroid.utils.HelperVariable;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import types.EventsData;

/** Queued events are streamed to the collector and leave the queue. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    @Test
    public void queuedEventsReachCollectorAndLeaveQueue() throws Exception {
        Harness harness = new Harness().start().init();
        Zipy.logMessage("first");
        Zipy.logError("second");

        RecordedRequest request = harness.awaitRequest("/events?sid=" + Zipy.sessionId);
        EventsData.CapturedEvents sent = EventsData.CapturedEvents.parseFrom(request.getBody().readByteArray());
        assertEquals(Harness.KEY, sent.getApiKey());
        assertEquals(77, sent.getCId());
        assertEquals(Zipy.sessionId, sent.getSessionId());
        assertEquals(2, sent.getEventsCount());
        assertEquals("first", sent.getEvents(0).getEventData().getData().getFieldsOrThrow("message").getStringValue());
        assertEquals(EventsData.EventType.USER_LOG_ERROR, sent.getEvents(1).getEventType());
        Harness.await(() -> HelperVariable.zipyEvents.isEmpty());
        assertTrue(HelperVariable.zipyEvents.isEmpty());
    }
}
