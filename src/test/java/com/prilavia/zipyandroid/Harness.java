/*
 * Plays the host app's part in these tests. `start` installs a MockWebServer dispatcher that
 * records every request, answers a forced status by path prefix, replies to create-session with
 * the `config` map as its data, replies to session-identification with an `euInfoId`, and answers
 * `{}` to anything else. It then points `Zipy.uploadURL` at the server and starts WorkManager.
 * `init` runs the SDK's init and blocks until it has finished. `idle` and `await` advance
 * Robolectric's main looper and real time together, so main-thread callbacks and background
 * threads both progress. `events` and `awaitEvent` decode the protobuf batches posted to
 * `/events`.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.RuntimeEnvironment;

import types.EventsData;

/** The host's part in tests: MockWebServer as the backend, WorkManager started, the clock driven. */
public class Harness {
    /**
     * API key passed to `Zipy.init`; tests expect it back in request bodies, in upload paths and
     * in the stored user record.
     */
    public static final String KEY = "abcd1234";
    public final MockWebServer server = new MockWebServer();
    /**
     * A copy-on-write list, because the dispatcher appends on MockWebServer's threads while the
     * test thread iterates over it.
     */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * The `config` map is copied into every create-session reply when that request arrives.
     * Changes made between sessions therefore reach the next session.
     */
    public final Map<String, Object> config = new HashMap<>();
    /** Status answered per path prefix; 200 when absent. */
    public final Map<String, Integer> status = new HashMap<>();

    /**
     * Defaults every test starts from. `customerId` 77 is what InitTest and the upload path in
     * ScreenshotTest expect. A `bufferSizeFrequency` of 500 lets queued events go out quickly;
     * tests that inspect the queue raise it.
     */
    public Harness() {
        config.put("customerId", 77);
        config.put("captureEvents", true);
        config.put("captureNetwork", true);
        config.put("captureCustomLogs", true);
        config.put("capturePayload", true);
        config.put("captureResponse", true);
        config.put("bufferSizeFrequency", 500);
        config.put("sessionTimeout", 600000);
        config.put("maxRetryAttempts", 5);
        config.put("enableLogging", true);
        config.put("sanitizePayloadResponse", true);
    }

    public String base() {
        return server.url("").toString().replaceAll("/$", "");
    }

    public Harness start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded before any matching, so requests answered with a forced error status
                // are counted too; InitFallbackTest relies on this to count the failed
                // create-session calls.
                requests.add(request);
                String path = request.getPath();
                // Forced statuses are checked before the normal replies, so they override
                // create-session too. With overlapping prefixes, which one applies depends on
                // HashMap order.
                for (Map.Entry<String, Integer> entry : status.entrySet()) {
                    if (path.startsWith(entry.getKey())) {
                        return new MockResponse().setResponseCode(entry.getValue());
                    }
                }
                if (path.startsWith("/session-manager/v2/create-session")) {
                    // Works on a copy, so `putIfAbsent` never alters `config`. `streamUrl` and
                    // `uploadUrl` point at this server unless a test set them, as InitTest does
                    // with `streamUrl`.
                    Map<String, Object> data = new HashMap<>(config);
                    data.putIfAbsent("streamUrl", base());
                    data.putIfAbsent("uploadUrl", base());
                    Map<String, Object> reply = new HashMap<>();
                    reply.put("success", true);
                    reply.put("message", "ok");
                    reply.put("data", data);
                    return new MockResponse().setBody(new Gson().toJson(reply));
                }
                if (path.startsWith("/session-manager/session-identification")) {
                    // The id carries the request count at that moment, for example "eu-3" when
                    // this is the third request; tests check only the "eu-" prefix.
                    return new MockResponse().setBody("{\"data\":{\"euInfoId\":\"eu-" + requests.size() + "\"}}");
                }
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        // Set before any init, so the SDK's uploads reach this server.
        Zipy.uploadURL = base();
        try {
            // `WorkManager.initialize` throws IllegalStateException if WorkManager is already
            // initialized, so any later call in the same JVM falls into the catch.
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // a JVM's first test started it
        }
        return this;
    }

    /** setApplicationContext + init as an app calls them, then waits until init has run to its end (its timers). */
    public Harness init() throws Exception {
        Zipy.setApplicationContext(RuntimeEnvironment.getApplication());
        Zipy.init(KEY);
        // Reads the private static `sdkTimerHandler` by reflection. `sdkinit` alone is not
        // awaited; init counts as done only once that handler is also set.
        java.lang.reflect.Field timer = Zipy.class.getDeclaredField("sdkTimerHandler");
        timer.setAccessible(true);
        await(() -> {
            try {
                return Zipy.sdkinit && timer.get(null) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return this;
    }

    /** Advances Robolectric's clock in step with real time until the condition holds (15 s at most). */
    public static void await(BooleanSupplier condition) {
        // The deadline is in wall-clock time, 15 s from now. The condition is polled every 50 ms
        // of `idle`.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            idle(50);
        }
    }

    public static void idle(long ms) {
        // `idleFor` moves Robolectric's main-looper clock and runs any tasks that fall due. The
        // sleep gives real threads (OkHttp, MockWebServer, WorkManager) the same amount of wall
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    public List<RecordedRequest> requests(String pathPrefix) {
        List<RecordedRequest> found = new CopyOnWriteArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getPath().startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    public RecordedRequest awaitRequest(String pathPrefix) {
        await(() -> !requests(pathPrefix).isEmpty());
        // Returns the earliest matching request in arrival order, which may be older than the
        // call.
        return requests(pathPrefix).get(0);
    }

    /** Every event the collector received, in order. */
    public List<EventsData.Event> events() {
        List<EventsData.Event> events = new CopyOnWriteArrayList<>();
        for (RecordedRequest request : requests("/events")) {
            try {
                // The body is a Buffer that reading would drain. Reading a clone leaves it intact,
                // so the same request can be decoded again on every poll.
                events.addAll(EventsData.CapturedEvents.parseFrom(request.getBody().clone().readByteArray()).getEventsList());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        return events;
    }

    /** Waits until the collector received an event of this type (and category, unless null); returns its data. */
    public Map<String, com.google.protobuf.Value> awaitEvent(EventsData.EventType type, String category) {
        // Polls until `find` succeeds, then calls it once more to get the event.
        await(() -> find(type, category) != null);
        EventsData.Event event = find(type, category);
        assertNotNull(event);
        return event.getEventData().getData().getFieldsMap();
    }

    private EventsData.Event find(EventsData.EventType type, String category) {
        for (EventsData.Event event : events()) {
            // Returns the first match in arrival order. A null category matches any category.
            if (event.getEventType() == type && (category == null || category.equals(event.getCategory()))) {
                return event;
            }
        }
        return null;
    }

    /** The string value of one field of an event's data. */
    public static String text(Map<String, com.google.protobuf.Value> data, String field) {
        // Throws NullPointerException if the field is absent from the event's data.
        return data.get(field).getStringValue();
    }
}
