package com.prilavia.zipyandroid.network;

import com.google.gson.Gson;
import com.google.protobuf.Struct;
import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.Helper;
import com.prilavia.zipyandroid.utils.HelperVariable;
import com.prilavia.zipyandroid.utils.Utils;
import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import types.EventsData;

/**
 * One instance serves every call of a client, also calls that run at the same time, so each call
 * keeps its own timing, headers and payload in local variables.
 */
public class NetworkInterceptor implements Interceptor {

    private static final Gson gson = new Gson();
    private static final String TAG = "ZipyNetwork";

    @Override
    public Response intercept(Chain chain) throws IOException {
        long startTime;
        String requestHeaders = "";
        String payload = "";

        Response response = null;
        // When capture is off or the SDK is not initialized, the request passes through untouched
        // and no event is recorded.
        if (!Zipy.networkCall || !Zipy.sdkinit) {
            ZipyLogger.debug(TAG, "Network interceptor skipped: networkCall=" + Zipy.networkCall +
                    ", sdkinit=" + Zipy.sdkinit);
            return chain.proceed(chain.request());
        }

        {
            startTime = System.nanoTime();
            Request request = chain.request();

            String requestMethod = request.method();
            // Determine content type from request body if available
            String contentType = "";
            if (request.body() != null && request.body().contentType() != null) {
                contentType = request.body().contentType().toString();
            }

            // Get request type using Helper method
            String requestType = Helper.getRequestType(request.url().toString(), contentType);

            ZipyLogger.debug(TAG, String.format("Intercepting request: %s %s [%s]",
                    requestMethod, request.url(), requestType));

            // Exceptions thrown by the real network call are rethrown to the caller.
            // Instrumentation errors are logged and do not block the request.
            boolean proceedCalled = false;
            // From here until proceed runs, any failure is an instrumentation failure; the catch
            // below uses proceedCalled to tell it apart from a network failure.
            try {
                // Capture request headers
                if (request != null && request.headers() != null) {
                    requestHeaders = formatHeaders(request.headers());
                }

                // Sanitize headers if scrubbing keys are configured
                if (requestHeaders != null && Zipy.sanitizePayloadResponse && Zipy.headersToSanitize != null &&
                        !Zipy.headersToSanitize.isEmpty()) {
                    List<String> headerKeys = Helper.parseScrubbingKeys(Zipy.headersToSanitize);
                    requestHeaders = Helper.sanitizeHeaders(requestHeaders, headerKeys);
                }

                // Capture payload if enabled and text-based content
                if (Zipy.capturePayload && isTextContent(request.headers(), contentType)) {
                    payload = getRequestBody(request);
                    ZipyLogger.debug(TAG, "Request payload captured: " +
                            (payload.length() > 100 ? payload.substring(0, 100) + "..." : payload));
                } else {
                    payload = "";
                    ZipyLogger.debug(TAG, "Request payload capture skipped: capturePayload=" +
                            Zipy.capturePayload + ", isTextContent=" + isTextContent(request.headers(), contentType));
                }

                ZipyLogger.debug(TAG, "Executing request to: " + request.url());

                // ---- ACTUAL NETWORK CALL HAPPENS HERE ----
                proceedCalled = true;
                // proceedCalled is set before this line, so an exception thrown by proceed itself
                // is later rethrown and the call is not retried.
                response = chain.proceed(request);

                // Measure timing after network call
                long endTime = System.nanoTime();
                // Converts nanoseconds to milliseconds; e.g. 12,345,678 ns becomes 12.35 ms after
                // formatting.
                double responseTime = (endTime - startTime) / 1_000_000.0;
                ZipyLogger.debug(TAG, String.format("Response received: %d %s (%.2fms)",
                        response.code(), response.message(), responseTime));

                // Capture response headers
                String responseHeaders = "";
                if (response != null && response.headers() != null) {
                    responseHeaders = formatHeaders(response.headers());
                }

                // Sanitize response headers if configured
                if (responseHeaders != null && !responseHeaders.isEmpty() && Zipy.sanitizePayloadResponse &&
                        Zipy.headersToSanitize != null && !Zipy.headersToSanitize.isEmpty()) {
                    List<String> headerKeys = Helper.parseScrubbingKeys(Zipy.headersToSanitize);
                    responseHeaders = Helper.sanitizeHeaders(responseHeaders, headerKeys);
                }

                ZipyLogger.debug(TAG, "Response headers processed");

                // Process response body if configured and exists
                String responseBodyStr = "";
                long responseBodySize = 0;

                ResponseBody responseBody = null;
                // Image, audio and video bodies are never read, so large media streams stay
                // unbuffered and reach the caller unchanged.
                if (response != null && response.body() != null) {
                    responseBody = response.body();
                }
                if (responseBody != null) {
                    MediaType mediaType = responseBody.contentType();
                    boolean isMediaResponse = mediaType != null &&
                            (mediaType.toString().contains("image") ||
                                    mediaType.toString().contains("audio") ||
                                    mediaType.toString().contains("video"));

                    if (Zipy.captureResponse && !isMediaResponse) {
                        ZipyLogger.debug(TAG, "Processing response body");

                        // Peeks at no more than one byte over the limit and leaves the body
                        // unread, so a large or streaming body reaches the caller as it comes.
                        // The size is the declared length, or what was peeked when none is.
                        byte[] responseData = response.peekBody(Zipy.maxResponseSize + 1L).bytes();
                        responseBodySize = Math.max(responseBody.contentLength(), responseData.length);

                        // Check if response size is within limit
                        if (shouldAddBody(responseBodySize, Zipy.maxResponseSize)) {
                            // Decodes with the platform default charset instead of the charset
                            // declared in the content type.
                            responseBodyStr = new String(responseData);

                            // Sanitize response body if enabled
                            if (Zipy.sanitizePayloadResponse && Zipy.scrubbingKeys != null &&
                                    !Zipy.scrubbingKeys.isEmpty()) {
                                try {
                                    List<String> jsonKeys = Helper.parseScrubbingKeys(Zipy.scrubbingKeys);
                                    responseBodyStr = Helper.scrubJson(responseBodyStr, jsonKeys, Zipy.payloadRespScrubLevel);
                                } catch (Exception e) {
                                    // If scrubbing fails, replace the body with a placeholder
                                    responseBodyStr = unsanitizedBodyPlaceholder();
                                }
                            }

                            ZipyLogger.debug(TAG, "Response body captured: " +
                                    (responseBodyStr.length() > 100 ? responseBodyStr.substring(0, 100) + "..." : responseBodyStr));
                        } else {
                            Map<String, Object> errorData = new HashMap<>();
                            errorData.put("message", "size too large " + responseBodySize);
                            errorData.put("source", "zipy");
                            responseBodyStr = gson.toJson(errorData);
                            ZipyLogger.debug(TAG, "Response body too large: " + responseBodySize + " bytes");
                        }
                    }
                }

                // Create event data
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("requestMethod", requestMethod != null ? requestMethod : "");
                eventData.put("requestUrl", (request != null && request.url() != null) ? request.url().toString() : "");
                eventData.put("requestType", requestType != null ? requestType : "");
                eventData.put("requestHeader", requestHeaders != null ? requestHeaders : "");
                // responseCode is an int when a response exists and "" otherwise, so its value
                // type in the event varies.
                eventData.put("responseCode", response != null ? response.code() : "");
                eventData.put("responseHeader", responseHeaders != null ? responseHeaders : "");
                eventData.put("responseTime", String.format("%.2f", responseTime));
                eventData.put("responseSize", responseBodySize + " B");
                eventData.put("request", payload != null ? payload : "");
                eventData.put("response", responseBodyStr != null ? responseBodyStr : "");

                // Check if it's a 400+ error
                if (response != null && response.code() >= 400) {
                    ZipyLogger.debug(TAG, "Error response detected: " + response.code() + " for URL: " + request.url());
                    eventData.put("screenName", HelperVariable.screenName != null ? HelperVariable.screenName : "");
                    eventData.put("name", String.valueOf(response.code()));
                    eventData.put("message", request.url().toString());

                    Struct.Builder structBuilder = Struct.newBuilder();
                    for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                        // Null values are skipped because the struct builder cannot take them.
                        if (entry.getValue() != null) {
                            structBuilder.putFields(entry.getKey(), Utils.convertToValue(entry.getValue()));
                        }
                    }

                    ZipyLogger.debug(TAG, "Generating event for error final" + request.url());
                    Utils.generateEvent(
                            EventsData.Category.ERRORS.toString(),
                            EventsData.SubCategory.NETWORK_ERROR.toString(),
                            EventsData.EventType.XHR_FETCH,
                            structBuilder.build()
                    );
                } else {
                    // Generate success event
                    Struct.Builder structBuilder = Struct.newBuilder();
                    for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                        if (entry.getValue() != null) {
                            structBuilder.putFields(entry.getKey(), Utils.convertToValue(entry.getValue()));
                        }
                    }
                    ZipyLogger.debug(TAG, "Generating event for final" + request.url());
                    Utils.generateEvent(
                            EventsData.Category.NETWORK.toString(),
                            EventsData.SubCategory.APIS.toString(),
                            EventsData.EventType.XHR_FETCH,
                            structBuilder.build()
                    );
                }
                return response;
            } catch (Exception e) {
                ZipyLogger.error(TAG, "Error in network interceptor (proceedCalled=" + proceedCalled + "): " + e.getMessage(), e);

                // If proceed() was never called, this was a pre-network failure inside
                // instrumentation logic. Perform the real network call once,
                // without Zipy instrumentation.
                if (!proceedCalled) {
                    ZipyLogger.debug(TAG, "Recovering from pre-network error in interceptor; calling proceed() once without instrumentation.");
                    // If this throws, the exception propagates to the caller.
                    return chain.proceed(request);
                }

                // If the network call itself succeeded (response != null) but our
                // instrumentation failed, return the already obtained response
                // instead of calling proceed() again.
                if (response != null) {
                    ZipyLogger.warn(TAG, "Instrumentation error after successful network call; returning original response without Zipy processing.");
                    return response;
                }

                // The exception came from the network call itself; propagate it to the caller.
                throw e;
            }
        }
    }

    /**
     * Check if the content is text-based or media content
     */
    private boolean isTextContent(Headers headers, String bodyContentType) {
        // Missing headers or a missing Content-Type count as text, so such bodies are captured.
        if (headers == null) {
            return true; // default to text content
        }

        // A type set only on the body, the usual case at application-interceptor level, counts
        // as well.
        String contentType = headers.get("Content-Type");
        if (contentType == null && !bodyContentType.isEmpty()) {
            contentType = bodyContentType;
        }
        if (contentType == null) {
            return true; // default to text content
        }

        contentType = contentType.toLowerCase();

        // Return false for media content types
        return !contentType.contains("video") &&
                !contentType.contains("audio") &&
                !contentType.contains("image") &&
                !contentType.contains("pdf");
    }

    /**
     * Format headers into a readable string
     */
    private String formatHeaders(Headers headers) {
        StringBuilder headerBuilder = new StringBuilder();
        for (int i = 0; i < headers.size(); i++) {
            headerBuilder.append(headers.name(i)).append(": ")
                    .append(headers.value(i)).append("\n");
        }
        return headerBuilder.toString();
    }

    /**
     * Extract request body as string
     */
    private String getRequestBody(Request request) throws IOException {
        // A one-shot body can be written only once, and that write belongs to the real call.
        if (request.body() == null || request.body().isOneShot()) {
            return "";
        }

        RequestBody requestBody = request.body();
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        String bodyString = buffer.readUtf8();

        // Check if body size is within limits
        if (shouldAddBody(bodyString.length(), Zipy.maxPayloadSize)) {
            // Sanitize request body if enabled
            if (Zipy.sanitizePayloadResponse && Zipy.scrubbingKeys != null &&
                    !Zipy.scrubbingKeys.isEmpty()) {
                try {
                    List<String> jsonKeys = Helper.parseScrubbingKeys(Zipy.scrubbingKeys);
                    return Helper.scrubJson(bodyString, jsonKeys, Zipy.payloadRespScrubLevel);
                } catch (Exception e) {
                    // If scrubbing fails, return a placeholder instead of the body
                    return unsanitizedBodyPlaceholder();
                }
            }
            return bodyString;
        } else {
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("message", "size too large " + bodyString.length());
            errorData.put("source", "zipy");
            return gson.toJson(errorData);
        }
    }

    /**
     * Build the placeholder used when a body could not be sanitized
     */
    private String unsanitizedBodyPlaceholder() {
        Map<String, Object> errorData = new HashMap<>();
        errorData.put("message", "body could not be sanitized");
        errorData.put("source", "zipy");
        return gson.toJson(errorData);
    }

    /**
     * Check if the body size is within the allowed limit
     */
    private boolean shouldAddBody(long bodySize, int maxSize) {
        // A size equal to the limit still counts as within it; e.g. 1,000,000 against a maximum of
        // 1,000,000 is kept.
        return bodySize <= maxSize;
    }
}
