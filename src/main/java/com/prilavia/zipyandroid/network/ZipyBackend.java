/*
 * Takes events from the head of a shared queue, serializes them into one protobuf CapturedEvents
 * message and POSTs the bytes to the events path of the stream URL, with the session id as a query
 * parameter. Callers use streamData, which first needs at least two queued events, then checks the
 * count, timer, session and SDK conditions, and uses the static isSending flag to drop calls that
 * overlap a send in progress. The batch length is kept in dataTill, capped at DATA_LENGTH and then
 * cut to fit a byte limit, and the same count is removed from the queue only after a successful
 * response. Failed responses and exceptions spend one unit of Zipy.retryCount and call streamData
 * again, so retries recurse until the counter reaches zero; a success resets the counter to five.
 */
package com.prilavia.zipyandroid.network;

import android.util.Log;

import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.HelperVariable;
import com.prilavia.zipyandroid.utils.Utils;
import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import types.EventsData;

public class ZipyBackend {
    /**
     * Acts as a send lock: it is set before a batch is built and cleared in the finally block,
     * before a retry after a failed response, and in the exception handler.
     */
    public static boolean isSending = false;
    /**
     * Head-of-queue event count for the current batch; it is written while sizing and read again
     * after the response to decide how many events to remove.
     */
    private static int dataTill = 0;
    /**
     * Queue length that triggers an unforced send, and the normal cap on batch length.
     */
    private static final int DATA_LENGTH = 50;
    private static final MediaType PROTOBUF = MediaType.get("application/octet-stream");
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * A batch whose serialized size is above this is cut down to a prefix that fits
     * FIRST_CHUNK_SIZE.
     */
    private static final int MAX_DATA_SIZE = 15 * 1024 * 1024; // 15MB
    private static final int FIRST_CHUNK_SIZE = 10 * 1024 * 1024; // 10MB

    /**
     * Builds the same CapturedEvents message that is sent and returns its byte length, so the
     * figure is the real payload size. A null message or any exception gives 0, which the caller
     * treats as small enough to send unsplit.
     */
    private static int getDataSize(List<EventsData.Event> events) {
        try {
            EventsData.CapturedEvents capturedEvents = Utils.generateCapturedEventObj(events);
            return capturedEvents != null ? capturedEvents.toByteArray().length : 0;
        } catch (Exception e) {
            ZipyLogger.error("Failed to calculate data size", e);
            return 0;
        }
    }

    public static void streamData() {
        streamData(false);
    }

    public static void streamData(boolean forceSend) {
        try {
            ZipyLogger.debug(" ZipyyStarting streamData",
                    "forceSend", forceSend,
                    "eventsCount", HelperVariable.zipyEvents.size(),
                    "isAllowed", HelperVariable.isAllowed,
                    "sdkInit", Zipy.sdkinit,
                    "sessionExpired", HelperVariable.sessionExpired,
                    "timerDelay", HelperVariable.timerDelay);

            // Sending stays disabled until the queue first holds two events; after that the flag
            // is true and later calls pass straight through this gate.
            if (!HelperVariable.isAllowed) {
                if (HelperVariable.zipyEvents.size() < 2) {
                    ZipyLogger.debug(" ZipyyNot enough events to enable sending",
                            "currentCount", HelperVariable.zipyEvents.size(),
                            "requiredCount", 2);
                    return;
                }
                ZipyLogger.debug(" ZipyyEnabling sending - minimum events threshold reached");
                HelperVariable.isAllowed = true;
            }

            // Example: 30 queued events with timerDelay set, a live session and an initialised SDK
            // will send, while 30 events without timerDelay wait until 50 have arrived. An expired
            // session or an uninitialised SDK blocks an unforced send at any count.
            boolean shouldSend = (HelperVariable.zipyEvents.size() >= DATA_LENGTH ||
                    (HelperVariable.timerDelay && !HelperVariable.zipyEvents.isEmpty())) &&
                    !HelperVariable.sessionExpired &&
                    Zipy.sdkinit;

            ZipyLogger.debug(" ZipyySend conditions check",
                    "shouldSend", shouldSend,
                    "eventsThresholdMet", HelperVariable.zipyEvents.size() >= DATA_LENGTH,
                    "timerConditionMet", HelperVariable.timerDelay && !HelperVariable.zipyEvents.isEmpty(),
                    "sessionValid", !HelperVariable.sessionExpired,
                    "sdkReady", Zipy.sdkinit);

            // forceSend skips every part of shouldSend, including the session-expiry and
            // SDK-initialisation checks.
            if (shouldSend || forceSend) {
                // A call that arrives while another send holds the flag is dropped, not queued;
                // its events stay in the list for a later call.
                if (!isSending) {
                    ZipyLogger.debug(" ZipyyAcquired send lock");
                    isSending = true;

                    try {

                        // First get the events to check the data size
                        ZipyLogger.debug(" ZipyyCalculating batch size",
                                "totalEvents", HelperVariable.zipyEvents.size(),
                                "dataLength", DATA_LENGTH,
                                "forceSend", forceSend);

                        // Batches are capped at DATA_LENGTH, except that a forced send of up to
                        // twice DATA_LENGTH events goes out whole
                        if (HelperVariable.zipyEvents.size() > DATA_LENGTH &&
                                (!forceSend || HelperVariable.zipyEvents.size() > (DATA_LENGTH * 2))) {
                            // With 80 events, a normal send takes 50 and a forced send takes all
                            // 80; with 120 events, both take 50.
                            dataTill = DATA_LENGTH;
                        } else {
                            // Otherwise send everything queued
                            dataTill = HelperVariable.zipyEvents.size();
                        }

                        ZipyLogger.debug(" ZipyyBatch size calculated",
                                "batchSize", dataTill,
                                "remainingEvents", HelperVariable.zipyEvents.size() - dataTill);

                        // subList is a view of the live queue, not a copy, so the batch is the
                        // first dataTill elements of the shared list until they are cleared after
                        // a success.
                        List<EventsData.Event> eventsToSend = HelperVariable.zipyEvents.subList(0, dataTill);
                        int estimatedSize = getDataSize(eventsToSend);

                        ZipyLogger.debug(" ZipyyData size check",
                                "estimatedSize", estimatedSize,
                                "maxSize", MAX_DATA_SIZE,
                                "firstChunkSize", FIRST_CHUNK_SIZE,
                                "needsSplitting", estimatedSize > MAX_DATA_SIZE);

                        // If data size is large, try splitting
                        if (estimatedSize > MAX_DATA_SIZE) {
                            ZipyLogger.debug(" ZipyyData size exceeds limit, finding optimal chunk size");
                            
                            // Find the largest prefix of events that doesn't exceed FIRST_CHUNK_SIZE
                            int splitIndex = 0;
                            // Serializes each growing prefix, so the cost grows with the square of
                            // the batch length. If prefixes of 1 to 7 events stay at or under 10MB
                            // and 8 events exceed it, splitIndex becomes 7.
                            for (int i = 1; i <= eventsToSend.size(); i++) {
                                int chunkSize = getDataSize(eventsToSend.subList(0, i));
                                ZipyLogger.debug(" ZipyyChecking chunk size",
                                        "events", i,
                                        "size", chunkSize,
                                        "limit", FIRST_CHUNK_SIZE);
                                if (chunkSize > FIRST_CHUNK_SIZE) {
                                    splitIndex = i - 1;
                                    break;
                                }
                            }
                            
                            // If the first event alone exceeds 10MB, splitIndex stays 0 and the
                            // whole oversized batch is sent unchanged.
                            if (splitIndex > 0) {
                                ZipyLogger.debug(" ZipyyAdjusting batch size due to size limits",
                                        "originalBatch", dataTill,
                                        "newBatch", splitIndex);
                                dataTill = splitIndex;
                                // The batch is taken again from the queue so that the events sent
                                // and the count removed later agree.
                                eventsToSend = HelperVariable.zipyEvents.subList(0, dataTill);
                            }
                        }

                        ZipyLogger.debug(" ZipyyGenerating CapturedEvents object",
                                "eventCount", eventsToSend.size(),
                                "sessionId", Zipy.sessionId,
                                "customerId", Zipy.customerId);

                        EventsData.CapturedEvents capturedEvents = Utils.generateCapturedEventObj(eventsToSend);
                        // Returning here still runs the finally block, so the lock is released and
                        // the events stay queued.
                        if (capturedEvents == null) {
                            ZipyLogger.error("Failed to generate CapturedEvents object");
                            return;
                        }

                        byte[] binaryData = capturedEvents.toByteArray();
                        // estimatedSize was measured before any split, so after a split this ratio
                        // compares the original batch with the smaller one actually sent.
                        ZipyLogger.debug(" ZipyyBinary data generated",
                                "size", binaryData.length,
                                "events", dataTill,
                                "compressionRatio", String.format("%.2f", (float)estimatedSize / binaryData.length));

                        String url = Zipy.streamURL + "/events" + "?sid=" + Zipy.sessionId;
                        Request request = new Request.Builder()
                                .url(url)
                                .post(RequestBody.create(binaryData, PROTOBUF))
                                .addHeader("Content-Type", "application/octet-stream")
                                .build();

                        ZipyLogger.info("Preparing to send data",
                                "url", url,
                                "eventCount", dataTill,
                                "dataSize", binaryData.length,
                                "sessionId", Zipy.sessionId,
                                "customerId", Zipy.customerId,
                                "retryCount", Zipy.retryCount);

                        long startTime = System.currentTimeMillis();

                        // A blocking call, so streamData must not run on the main thread. A success
                        // closes the response; a failure reads its body, which closes it.
                        Response response = client.newCall(request).execute();

                        long endTime = System.currentTimeMillis();

                        if (response.isSuccessful()) {
                            ZipyLogger.info("Data sent successfully",
                                    "statusCode", response.code(),
                                    "eventCount", dataTill,
                                    "responseTime", (endTime - startTime) + "ms",
                                    "remainingEvents", HelperVariable.zipyEvents.size() - dataTill,
                                    "retryCount", Zipy.retryCount);

                            // Remove sent events and clear flags
                            if (dataTill <= HelperVariable.zipyEvents.size()) {
                                // The guard skips removal when the queue now holds fewer than
                                // dataTill events. Clearing the subList view removes exactly the
                                // sent head of the shared list and leaves later events in order.
                                int removedCount = dataTill;
                                HelperVariable.zipyEvents.subList(0, dataTill).clear();
                                // activeSession is cleared only when events were actually removed.
                                HelperVariable.activeSession = false;
                                ZipyLogger.debug(" ZipyyEvents cleared from queue",
                                        "removedCount", removedCount,
                                        "remainingCount", HelperVariable.zipyEvents.size());
                            }
                            // A success restores the retry budget to five for the next run of
                            // failures.
                            Zipy.retryCount = 5;
                            response.close();
                        } else {
                            ZipyLogger.warn("Request failed",
                                    "statusCode", response.code(),
                                    "responseTime", (endTime - startTime) + "ms",
                                    "retryCount", Zipy.retryCount,
                                    "willRetry", Zipy.retryCount > 0);

                            // Don't clear events as they need to be retried. The lock is released
                            // first so the retries can send.
                            isSending = false;
                            // handleFailedRequest logs the failure and calls handleRetry, which
                            // decrements retryCount and itself calls streamData() without force.
                            // The check below may then start a second attempt with the original
                            // force flag. Example: starting from 5, one failure leaves 4 before
                            // either nested call runs.
                            handleFailedRequest(response);

                            if (Zipy.retryCount > 0) {
                                ZipyLogger.debug(" ZipyyInitiating retry with force send",
                                        "remainingRetries", Zipy.retryCount);
                                // The recursion ends once retryCount reaches 0, because each
                                // failing attempt spends one retry.
                                streamData(forceSend);
                            }
                        }
                    } finally {
                        ZipyLogger.debug(" ZipyyReleasing send lock",
                                "queueSize", HelperVariable.zipyEvents.size(),
                                "activeSession", HelperVariable.activeSession);
                        // Runs after any nested retry calls have returned, so the flag is false
                        // once the outermost call exits.
                        isSending = false;
                    }
                } else {
                    ZipyLogger.debug(" ZipyyAlready sending data, skipping this attempt",
                            "currentQueueSize", HelperVariable.zipyEvents.size());
                }
            } else {
                ZipyLogger.debug(" ZipyySkipping send - conditions not met and not forced");
            }
        } catch (Exception e) {
            ZipyLogger.error("Error in streamData", 
                "error", e.getMessage(),
                "stackTrace", Log.getStackTraceString(e),
                "retryCount", Zipy.retryCount,
                "queueSize", HelperVariable.zipyEvents.size());
            // Released before retrying so that the nested calls can take the lock.
            isSending = false;
            if (Zipy.retryCount > 0) {
                // handleRetry spends one retry and calls streamData(); the call below then tries
                // again with the caller's force flag.
                handleRetry();
                ZipyLogger.debug(" ZipyyRetrying after error", 
                    "remainingRetries", Zipy.retryCount,
                    "forceSend", forceSend);
                streamData(forceSend);
            }
        }
    }

    /**
     * Same send condition that streamData computes inline, without the force override.
     */
    private static boolean shouldSendData() {
        return (HelperVariable.zipyEvents.size() >= DATA_LENGTH ||
                (HelperVariable.timerDelay && !HelperVariable.zipyEvents.isEmpty())) &&
                !HelperVariable.sessionExpired &&
                Zipy.sdkinit;
    }

    private static void calculateDataTill() {
        // Caps the batch at DATA_LENGTH: 30 queued events give 30, and 70 give 50.
        dataTill = Math.min(HelperVariable.zipyEvents.size(), DATA_LENGTH);
    }

    /**
     * Reading the body with string() consumes and closes the response. An exception while logging
     * also skips handleRetry, so that failure spends no retry.
     */
    private static void handleFailedRequest(Response response) {
        try {
            ZipyLogger.error("Failed to send data",
                    "statusCode", response.code(),
                    "message", response.message(),
                    "body", response.body() != null ? response.body().string() : null);
            handleRetry();
        } catch (Exception e) {
            ZipyLogger.error("Error handling failed request", e);
        }
    }

    /**
     * Once the budget is spent, nothing is resent from here and the events stay queued for the
     * next call.
     */
    private static void handleRetry() {
        if (Zipy.retryCount > 0) {
            Zipy.retryCount--;
            ZipyLogger.info("Retrying data send", "remainingAttempts", Zipy.retryCount);
            streamData();
        } else {
            ZipyLogger.warn("Max retry attempts reached");
        }
    }
}
