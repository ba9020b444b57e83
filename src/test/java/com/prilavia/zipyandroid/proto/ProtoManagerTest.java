package com.prilavia.zipyandroid.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import types.EventsData;

/** The protobuf helpers build messages whose bytes decode back to the same fields. */
@RunWith(RobolectricTestRunner.class)
public class ProtoManagerTest {

    @Test
    public void encodedMessagesDecodeToTheSameFields() throws Exception {
        Struct data = Struct.newBuilder().putFields("screenName", Value.newBuilder().setStringValue("Home").build()).build();
        EventsData.Event event = ProtoManager.createEvent("SCREEN", "SCREEN_INTERACTION",
                EventsData.EventType.SCREEN_TRANSITION, ProtoManager.createEventData(data));

        EventsData.CapturedEvents decoded = EventsData.CapturedEvents.parseFrom(
                ProtoManager.encodeCapturedEvents("abcd1234", 9, "sid-1", event, event));
        assertEquals("abcd1234", decoded.getApiKey());
        assertEquals(9, decoded.getCId());
        assertEquals("sid-1", decoded.getSessionId());
        assertEquals(2, decoded.getEventsCount());
        assertEquals(event, decoded.getEvents(1));
        assertEquals("Home", decoded.getEvents(0).getEventData().getData().getFieldsOrThrow("screenName").getStringValue());

        EventsData.MetaEvent meta = ProtoManager.createMetaEvent("sid-1", "abcd1234", 5000000000L, "Acme", "X1");
        assertEquals(meta, EventsData.MetaEvent.parseFrom(ProtoManager.encodeToBinary(meta)));
        EventsData.CapturedEvents header = ProtoManager.createCapturedEvents("abcd1234", 9, "sid-1");
        assertEquals(header, EventsData.CapturedEvents.parseFrom(ProtoManager.encodeToBinary(header)));
    }

    @Test
    public void failuresGiveNull() {
        assertNull(ProtoManager.encodeToBinary(null));
        assertNull(ProtoManager.encodeCapturedEvents(null, 1, "sid"));
    }
}
