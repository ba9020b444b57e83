/*
 * Checks that `Zipy.identify` called before init is sent once the SDK is running. The sent body
 * must carry the user's id, name and email fields, the current session id and at most 10 of the 12
 * custom fields. The `euInfoId` returned by the mock server must be stored through FileManager and
 * then appear in the meta event built by `MetaEvent.getMetaEvent`.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;

import com.prilavia.zipyandroid.modules.MetaEvent;
import com.prilavia.zipyandroid.utils.FileManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Identify, also before init, sends the user, keeps up to 10 custom fields, stores euInfoId for later meta events. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {

    @Test
    public void userIsIdentifiedAndEuInfoIdStored() throws Exception {
        Harness harness = new Harness().start();
        Map<String, Object> user = new HashMap<>();
        user.put("email", "ada@example.com");
        user.put("firstName", "Ada");
        user.put("lastName", "Lovelace");
        user.put("customerName", "Engines");
        // Adds 12 custom fields on top of the named ones; the body must keep exactly 10 of them.
        for (int i = 0; i < 12; i++) {
            user.put("field" + i, i);
        }
        Zipy.identify("user-42", user); // before init: sent once the SDK has started
        harness.init();
        // A second identify with an empty id. The assertion below that only one identification
        // request arrives shows that this call sends nothing.
        Zipy.identify("", user);

        // The "?o=1" prefix matches the path together with its query string.
        JSONObject sent = new JSONObject(harness.awaitRequest("/session-manager/session-identification?o=1").getBody().readUtf8());
        assertEquals("user-42", sent.getString("enduserExternalId"));
        assertEquals("ada@example.com", sent.getString("euEmail"));
        assertEquals("Lovelace", sent.getString("euLastName"));
        assertEquals("Engines", sent.getString("euCustomerName"));
        assertEquals(Zipy.sessionId, sent.getString("enduserSessionId"));
        assertEquals(10, sent.getJSONObject("customFields").length());

        // Polls the stored record until the `euInfoId` from the mock reply, which starts with
        // "eu-", has been written.
        Harness.await(() -> stored("euInfoId").startsWith("eu-"));
        assertEquals(1, harness.requests("/session-manager/session-identification").size());
        Map<String, Object> meta = MetaEvent.getMetaEvent("Active");
        assertEquals(stored("euInfoId"), meta.get("euInfoId"));
        assertEquals("user-42", meta.get("enduserExternalId"));
    }

    /**
     * Yields "" for a missing field and for any read failure, so the wait above keeps polling
     * instead of failing.
     */
    private static String stored(String field) {
        try {
            return FileManager.readObjectFromFile(RuntimeEnvironment.getApplication()).optString(field, "");
        } catch (Exception e) {
            return "";
        }
    }
}
