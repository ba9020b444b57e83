/*
 * Checks that `setLoggingEnabled` turns on log lines under the tag "Zipy", and that
 * `enableLogging` false in the server config turns them off again, for `ZipyLogger` and for
 * `Zipy.logMessage` alike.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.prilavia.zipyandroid.utils.ZipyLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The server's enableLogging and setLoggingEnabled switch the SDK's log lines. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void loggingFollowsTheSwitch() throws Exception {
        // Logging is switched on locally first, to show that one call writes exactly one line
        // under the tag.
        ZipyLogger.setLoggingEnabled(true);
        ZipyLogger.info("on");
        assertEquals(1, ShadowLog.getLogsForTag("Zipy").size());

        Harness harness = new Harness();
        harness.config.put("enableLogging", false);
        harness.start().init();
        assertFalse(ZipyLogger.loggingEnabled);
        // Counted after init, so any lines written during init don't affect the comparison.
        int lines = ShadowLog.getLogsForTag("Zipy").size();
        ZipyLogger.error("off");
        Zipy.logMessage("not logged either");
        assertEquals(lines, ShadowLog.getLogsForTag("Zipy").size());
    }
}
