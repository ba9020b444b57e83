/*
 * Checks that anonymize blanks the saved user record and opens a second session, and that the
 * second create-session request carries the new session id and a blank external id.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.prilavia.zipyandroid.utils.FileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Anonymize resets the stored user and starts a new session. */
@RunWith(RobolectricTestRunner.class)
public class AnonymizeTest {

    @Test
    public void userIsResetAndNewSessionStarts() throws Exception {
        Harness harness = new Harness().start().init();
        JSONObject user = new JSONObject().put("enduserExternalId", "user-42").put("euEmail", "ada@example.com");
        // The user record is written after init, so the blanking seen later can only come from
        // anonymize.
        FileManager.saveObjectToFile(RuntimeEnvironment.getApplication(), user);
        String firstSession = Zipy.sessionId;

        Zipy.anonymize();
        // The first create-session request comes from init and the second from anonymize; sdkinit
        // must also be true again.
        Harness.await(() -> harness.requests("/session-manager/v2/create-session").size() == 2 && Zipy.sdkinit);

        assertNotEquals(firstSession, Zipy.sessionId);
        JSONObject stored = FileManager.readObjectFromFile(RuntimeEnvironment.getApplication());
        assertEquals("", stored.getString("enduserExternalId"));
        assertEquals("", stored.getString("euEmail"));
        // Index 1 is the request sent by anonymize.
        JSONObject meta = new JSONObject(harness.requests("/session-manager/v2/create-session").get(1).getBody().readUtf8());
        assertEquals(Zipy.sessionId, meta.getString("enduserSessionId"));
        assertEquals("", meta.getString("enduserExternalId"));
    }
}
