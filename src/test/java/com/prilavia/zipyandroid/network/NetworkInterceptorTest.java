package com.prilavia.zipyandroid.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.Value;
import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.HelperVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.BufferedSink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interceptor's branches: off, size limits, media and one-shot bodies, concurrent calls, network failures. */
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
    public void largeResponsesStreamToTheCallerUnbuffered() throws Exception {
        Zipy.maxResponseSize = 5;
        api.enqueue(new MockResponse().setBody(new Buffer().write(new byte[65536])).throttleBody(4096, 250, TimeUnit.MILLISECONDS));
        long start = System.nanoTime();
        try (Response response = client.newCall(new Request.Builder().url(api.url("/export")).build()).execute()) {
            assertTrue("the interceptor waited for the whole body", System.nanoTime() - start < 2_000_000_000L);
            assertEquals(65536, response.body().bytes().length);
        }
        assertTrue(event().get("response").getStringValue().contains("\"message\":\"size too large 65536\""));
    }

    @Test
    public void mediaBodiesAreNotRead() throws Exception {
        api.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(new byte[] {1, 2, 3})));
        Request upload = new Request.Builder().url(api.url("/logo.png"))
                .put(RequestBody.create(new byte[] {'P', 'N', 'G'}, MediaType.get("image/png"))).build();
        try (Response response = client.newCall(upload).execute()) {
            assertEquals(3, response.body().bytes().length);
        }
        Map<String, Value> data = event();
        assertEquals("", data.get("request").getStringValue());
        assertEquals("", data.get("response").getStringValue());
        assertEquals("0 B", data.get("responseSize").getStringValue());
    }

    @Test
    public void oneShotBodiesReachTheServerWhole() throws Exception {
        api.enqueue(new MockResponse());
        Buffer stream = new Buffer().writeUtf8("streamed");
        RequestBody oneShot = new RequestBody() {
            @Override public MediaType contentType() {
                return MediaType.get("text/plain");
            }

            @Override public boolean isOneShot() {
                return true;
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                sink.writeAll(stream);
            }
        };
        call(new Request.Builder().url(api.url("/api")).post(oneShot).build());
        assertEquals("streamed", api.takeRequest().getBody().readUtf8());
    }

    @Test
    public void concurrentCallsKeepTheirOwnHeadersAndPayload() throws Exception {
        HelperVariable.zipyEvents = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch secondArrived = new CountDownLatch(1);
        api.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/first")) {
                    secondArrived.await(5, TimeUnit.SECONDS);
                } else {
                    secondArrived.countDown();
                }
                return new MockResponse();
            }
        });
        Thread first = new Thread(() -> {
            try {
                call(new Request.Builder().url(api.url("/first")).header("X-Call", "first").post(RequestBody.create("{\"n\":1}", MediaType.get("application/json"))).build());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        first.start();
        call(new Request.Builder().url(api.url("/second")).header("X-Call", "second").post(RequestBody.create("{\"n\":2}", MediaType.get("application/json"))).build());
        first.join();

        assertEquals(2, HelperVariable.zipyEvents.size());
        for (types.EventsData.Event event : HelperVariable.zipyEvents) {
            Map<String, Value> data = event.getEventData().getData().getFieldsMap();
            boolean isFirst = data.get("requestUrl").getStringValue().endsWith("/first");
            assertEquals(isFirst ? "{\"n\":1}" : "{\"n\":2}", data.get("request").getStringValue());
            assertTrue(data.get("requestHeader").getStringValue().contains("X-Call: " + (isFirst ? "first" : "second")));
        }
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
