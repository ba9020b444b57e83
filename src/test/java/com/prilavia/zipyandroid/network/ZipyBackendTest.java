package com.prilavia.zipyandroid.network;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.Struct;
import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.HelperVariable;
import com.prilavia.zipyandroid.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import types.EventsData;

/** The sending rules: a threshold of 2 events, batches of 50, forced sends, retries on failure. */
@RunWith(RobolectricTestRunner.class)
public class ZipyBackendTest {
    private final MockWebServer collector = new MockWebServer();

    @Before
    public void session() throws Exception {
        collector.start();
        Zipy.streamURL = collector.url("").toString().replaceAll("/$", "");
        Zipy.sdkinit = true;
        Zipy.apiKey = "abcd1234";
        Zipy.sessionId = "sid-1";
        Zipy.retryCount = 5;
        HelperVariable.zipyEvents = new ArrayList<>();
        HelperVariable.isAllowed = false;
        HelperVariable.timerDelay = false;
    }

    @Test
    public void sendingWaitsForTwoEvents() throws Exception {
        queue(1);
        ZipyBackend.streamData(true);
        assertEquals(0, collector.getRequestCount());
        queue(1);
        collector.enqueue(new MockResponse());
        ZipyBackend.streamData(true);
        assertEquals(2, sent());
        assertEquals(0, HelperVariable.zipyEvents.size());
    }

    @Test
    public void batchesOfFiftyAndForcedSendsOfUpToHundredWhole() throws Exception {
        for (int i = 0; i < 3; i++) {
            collector.enqueue(new MockResponse());
        }
        queue(120);
        HelperVariable.timerDelay = true;
        ZipyBackend.streamData();
        assertEquals(50, sent());
        queue(10);
        ZipyBackend.streamData(true);
        assertEquals(80, sent());
        queue(120);
        ZipyBackend.streamData(true);
        assertEquals(50, sent());
        assertEquals(70, HelperVariable.zipyEvents.size());
    }

    @Test
    public void failedSendsAreRetriedAndKeepTheEvents() throws Exception {
        collector.enqueue(new MockResponse().setResponseCode(500));
        collector.enqueue(new MockResponse());
        queue(3);
        ZipyBackend.streamData(true);
        assertEquals(3, sent());
        assertEquals(3, sent());
        assertEquals(0, HelperVariable.zipyEvents.size());
        assertEquals(5, Zipy.retryCount);

        for (int i = 0; i < 5; i++) {
            collector.enqueue(new MockResponse().setResponseCode(500));
        }
        queue(3);
        ZipyBackend.streamData(true);
        assertEquals(7, collector.getRequestCount());
        assertEquals(3, HelperVariable.zipyEvents.size());
        assertEquals(0, Zipy.retryCount);
    }

    private void queue(int count) {
        for (int i = 0; i < count; i++) {
            Utils.generateEvent("CUSTOM_LOGS", "LOG_MESSAGE", EventsData.EventType.USER_LOG_MESSAGE, Struct.getDefaultInstance());
        }
    }

    /** The number of events in the next request the collector took. */
    private int sent() throws Exception {
        return EventsData.CapturedEvents.parseFrom(collector.takeRequest(5, TimeUnit.SECONDS).getBody().readByteArray()).getEventsCount();
    }
}
