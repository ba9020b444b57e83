/*
 * Runs init with the test key and checks both sides of the exchange. The create-session body must
 * carry the key, session id, framework name and device and user keys. The server config from the
 * reply must land in Zipy's statics, and the saved user record must hold the key.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prilavia.zipyandroid.utils.FileManager;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A good key creates a session, applies the server config and saves the user record. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void goodKeyCreatesSessionAndAppliesConfig() throws Exception {
        Harness harness = new Harness();
        harness.config.put("captureAnrs", true);
        // Set explicitly, so the dispatcher's `putIfAbsent` keeps this URL; it must come back
        // verbatim in `Zipy.streamURL`.
        harness.config.put("streamUrl", "http://127.0.0.1:1/collector");
        harness.start().init();

        // The create-session request is matched together with its "?ns=true" query.
        RecordedRequest request = harness.awaitRequest("/session-manager/v2/create-session?ns=true");
        JSONObject meta = new JSONObject(request.getBody().readUtf8());
        assertEquals(Harness.KEY, meta.getString("apiKey"));
        assertEquals(Zipy.sessionId, meta.getString("enduserSessionId"));
        assertEquals("Native Android", meta.getString("framework"));
        // Only the presence of these keys is checked, not their values.
        assertTrue(meta.has("manufacturer") && meta.has("model") && meta.has("euEmail"));

        // 77 is the `customerId` from the Harness defaults.
        assertEquals(77, Zipy.customerId);
        assertTrue(Zipy.anrCapture);
        assertEquals("http://127.0.0.1:1/collector", Zipy.streamURL);
        assertTrue(Zipy.sdkinit);
        JSONObject user = FileManager.readObjectFromFile(RuntimeEnvironment.getApplication());
        assertNotNull(user);
        assertEquals(Harness.KEY, user.getString("apiKey"));
    }
}
