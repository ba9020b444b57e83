/*
 * Sends two calls through an OkHttp client that carries `NetworkInterceptor` to a separate
 * MockWebServer acting as the app's API, while the Harness server stands in for the SDK backend.
 * The app must still read the full, unmasked responses. The events collected must be masked: the
 * Authorization header, the "password" field and "access_token" become "xxxx". A 404 must also
 * produce an ERRORS/NETWORK_ERROR event.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Value;
import com.prilavia.zipyandroid.network.NetworkInterceptor;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import types.EventsData;

/** Calls through NetworkInterceptor become NETWORK and ERRORS events, scrubbed; the app reads its body. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCaptureTest {

    @Test
    public void callsAreCapturedAndScrubbed() throws Exception {
        Harness harness = new Harness().start().init();
        MockWebServer api = new MockWebServer();
        api.enqueue(new MockResponse().setBody("{\"access_token\":\"t-1\",\"name\":\"ada\"}").setHeader("Content-Type", "application/json"));
        api.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        api.start();
        // Added as an application interceptor, so it sees each call once, with the request as the
        // app built it.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new NetworkInterceptor()).build();

        Request login = new Request.Builder().url(api.url("/login")).header("Authorization", "Bearer abc")
                .post(RequestBody.create("{\"user\":\"ada\",\"password\":\"p\"}", MediaType.get("application/json"))).build();
        try (Response response = client.newCall(login).execute()) {
            // The app reads the unmasked body, so capturing the response must leave it readable.
            assertEquals("{\"access_token\":\"t-1\",\"name\":\"ada\"}", response.body().string());
        }
        try (Response response = client.newCall(new Request.Builder().url(api.url("/missing")).build()).execute()) {
            assertEquals(404, response.code());
            assertEquals("gone", response.body().string());
        }

        // The successful call is reported as XHR_FETCH under the NETWORK category.
        Map<String, Value> ok = harness.awaitEvent(EventsData.EventType.XHR_FETCH, "NETWORK");
        assertEquals("POST", Harness.text(ok, "requestMethod"));
        assertEquals(api.url("/login").toString(), Harness.text(ok, "requestUrl"));
        assertTrue(Harness.text(ok, "requestHeader").contains("Authorization: xxxx"));
        assertEquals("{\"user\":\"ada\",\"password\":\"xxxx\"}", Harness.text(ok, "request"));
        assertEquals("{\"access_token\":\"xxxx\",\"name\":\"ada\"}", Harness.text(ok, "response"));
        assertEquals(200, ok.get("responseCode").getNumberValue(), 0);
        // The 35 bytes are the unmasked response body: `{"access_token":"t-1","name":"ada"}` is 35
        // characters.
        assertEquals("35 B", Harness.text(ok, "responseSize"));

        // The 404 is reported as a second XHR_FETCH, under ERRORS, with the status code as `name`
        // and the URL as `message`.
        Map<String, Value> error = harness.awaitEvent(EventsData.EventType.XHR_FETCH, "ERRORS");
        assertEquals("404", Harness.text(error, "name"));
        assertEquals(api.url("/missing").toString(), Harness.text(error, "message"));
        assertEquals("NETWORK_ERROR", harness.events().stream().filter(e -> e.getCategory().equals("ERRORS"))
                .findFirst().get().getSubCategory());
    }
}
