/*
 * Checks that `logMessage`, `logError` and `logException` each queue one CUSTOM_LOGS event, in
 * call order. Messages are cut to the given length, nothing is queued before init, and nothing is
 * queued once `customLogs` is false.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.zipyandroid.utils.HelperVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import types.EventsData;

/** Custom logs become CUSTOM_LOGS events, cut to maxLength; none before init or when switched off. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void customLogsAreQueued() throws Exception {
        Harness harness = new Harness();
        harness.config.put("bufferSizeFrequency", 600000); // keep the queue for this test
        harness.start();
        // Called before init, so nothing may be queued.
        Zipy.logMessage("too early");
        assertTrue(HelperVariable.zipyEvents.isEmpty());
        harness.init();

        // With a maximum length of 3, "abcdef" is stored as "abc".
        Zipy.logMessage("abcdef", null, 3);
        Zipy.logError("failed", new IllegalStateException("x"));
        Zipy.logException("odd");
        assertEquals(3, HelperVariable.zipyEvents.size());
        EventsData.Event message = HelperVariable.zipyEvents.get(0);
        assertEquals("CUSTOM_LOGS", message.getCategory());
        assertEquals(EventsData.EventType.USER_LOG_MESSAGE, message.getEventType());
        assertEquals("abc", message.getEventData().getData().getFieldsOrThrow("message").getStringValue());
        EventsData.Event error = HelperVariable.zipyEvents.get(1);
        assertEquals("LOG_ERROR", error.getSubCategory());
        // `exceptionObj` holds the throwable's `toString`: its class name, a colon and its
        // message.
        assertEquals("java.lang.IllegalStateException: x", error.getEventData().getData().getFieldsOrThrow("exceptionObj").getStringValue());
        assertEquals(EventsData.EventType.USER_LOG_EXCEPTION, HelperVariable.zipyEvents.get(2).getEventType());

        // Flipped directly on the static flag, without a server config.
        Zipy.customLogs = false;
        Zipy.logMessage("off");
        assertEquals(3, HelperVariable.zipyEvents.size());
    }
}
