package com.prilavia.zipyandroid.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.Value;
import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.HelperVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interceptor's branches: off, size limits, media bodies, network failures. */
@RunWith(RobolectricTestRunner.class)
public class NetworkInterceptorTest {
    private final MockWebServer api = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new NetworkInterceptor()).build();

    @Before
    public void capture() throws Exception {
        api.start();
        Zipy.sdkinit = true;
        Zipy.networkCall = true;
        Zipy.capturePayload = true;
        Zipy.captureResponse = true;
        HelperVariable.zipyEvents = new ArrayList<>();
    }

    @Test
    public void callsPassThroughUntouchedWhenCaptureIsOffOrSdkNotStarted() throws Exception {
        api.enqueue(new MockResponse().setBody("one"));
        api.enqueue(new MockResponse().setBody("two"));
        Zipy.networkCall = false;
        assertEquals("one", call(post("x")));
        Zipy.networkCall = true;
        Zipy.sdkinit = false;
        assertEquals("two", call(post("x")));
        assertEquals(0, HelperVariable.zipyEvents.size());
    }

    @Test
    public void bodiesOverTheLimitsAreReplacedBySizeMarkers() throws Exception {
        Zipy.maxPayloadSize = 10;
        Zipy.maxResponseSize = 5;
        api.enqueue(new MockResponse().setBody("abcdefgh"));
        assertEquals("abcdefgh", call(post("0123456789abc")));
        Map<String, Value> data = event();
        assertTrue(data.get("request").getStringValue().contains("\"message\":\"size too large 13\""));
        assertTrue(data.get("response").getStringValue().contains("\"message\":\"size too large 8\""));
        assertEquals("8 B", data.get("responseSize").getStringValue());
    }

    @Test
    public void mediaResponsesAreNotRead() throws Exception {
        api.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(new byte[] {1, 2, 3})));
        try (Response response = client.newCall(new Request.Builder().url(api.url("/logo.png")).build()).execute()) {
            assertEquals(3, response.body().bytes().length);
        }
        Map<String, Value> data = event();
        assertEquals("", data.get("response").getStringValue());
        assertEquals("0 B", data.get("responseSize").getStringValue());
    }

    @Test
    public void networkFailuresReachTheCaller() throws Exception {
        api.shutdown();
        try {
            call(post("x"));
            fail("the failure was swallowed");
        } catch (IOException expected) {
            assertEquals(0, HelperVariable.zipyEvents.size());
        }
    }

    private Request post(String body) {
        return new Request.Builder().url(api.url("/api")).post(RequestBody.create(body, MediaType.get("text/plain"))).build();
    }

    private String call(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    private static Map<String, Value> event() {
        assertEquals(1, HelperVariable.zipyEvents.size());
        return HelperVariable.zipyEvents.get(0).getEventData().getData().getFieldsMap();
    }
}
