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
 * OkHttp interceptor that records each request and response as a Zipy event: XHR_FETCH under
 * NETWORK/APIS, or under ERRORS/NETWORK_ERROR when the status is 400 or above. Per-call state
 * lives in instance fields, so one instance shared by concurrent calls lets them overwrite each
 * other's start time, headers and payload.
 */
public class NetworkInterceptor implements Interceptor {
    private static final String TAG = "ZipyNetwork";
    private static final Gson gson = new Gson();

    private long startTime;
    private String requestHeaders;
    private String payload;

    /**
     * Resets per-call state at the start of every call, after processing and on failure, so
     * nothing carries over from the previous call.
     */
    private void clearVariables() {
        startTime = 0;
        requestHeaders = "";
        payload = "";
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Clear any previous state
        clearVariables();

        // When capture is off or the SDK is not initialised, the request passes through untouched
        // and no event is generated.
        if (!Zipy.networkCall || !Zipy.sdkinit) {
            ZipyLogger.debug(TAG, "Network interceptor skipped: networkCall=" + Zipy.networkCall + ", sdkinit=" + Zipy.sdkinit);
            return chain.proceed(chain.request());
        }

        startTime = System.nanoTime();
        Request request = chain.request();

        String method = request.method();
        // The content type is taken from the request body, and an empty string is used when there
        // is no body or it has no content type.
        String type = Helper.getRequestType(request.url().toString(), request.body() != null && request.body().contentType() != null ? request.body().contentType().toString() : "");
        ZipyLogger.debug(TAG, String.format("Intercepting request: %s %s [%s]", method, request.url(), type));

        try {
            // Process request headers
            requestHeaders = formatHeaders(request.headers());
            // Header scrubbing runs only when sanitizing is enabled and a non-empty key list is
            // configured. The same rule applies to the response headers below.
            if (Zipy.sanitizePayloadResponse && Zipy.headersToSanitize != null && !Zipy.headersToSanitize.isEmpty()) {
                requestHeaders = Helper.sanitizeHeaders(requestHeaders, Helper.parseScrubbingKeys(Zipy.headersToSanitize));
            }

            // Process request payload
            if (Zipy.capturePayload && isTextContent(request.headers())) {
                payload = getRequestBody(request);
                ZipyLogger.debug(TAG, "Request payload captured: " +
                        (payload.length() > 100 ? payload.substring(0, 100) + "..." : payload));
            } else {
                payload = "";
                ZipyLogger.debug(TAG, "Request payload capture skipped: capturePayload=" + Zipy.capturePayload +
                        ", isTextContent=" + isTextContent(request.headers()));
            }


            ZipyLogger.debug(TAG, "Executing request to: " + request.url());

            Response response = chain.proceed(request);

            long endTime = System.nanoTime();
            // Converts nanoseconds to milliseconds. For example, a delta of 12,345,678 ns gives
            // 12.35 when formatted with two decimals.
            double responseTime = (endTime - startTime) / 1.0e6;

            ZipyLogger.debug(TAG, String.format("Response received: %d %s (%.2fms)",
                    response.code(), response.message(), responseTime));

            // Process response headers
            String responseHeaders = formatHeaders(response.headers());
            if (Zipy.sanitizePayloadResponse && Zipy.headersToSanitize != null && !Zipy.headersToSanitize.isEmpty()) {
                responseHeaders = Helper.sanitizeHeaders(responseHeaders, Helper.parseScrubbingKeys(Zipy.headersToSanitize));
            }

            ZipyLogger.debug(TAG, "Response headers processed");

            // Process response body
            String responseBodyStr = "";
            long responseBodySize = 0;
            ResponseBody responseBody = response.body();

            if (responseBody != null) {
                MediaType contentType = responseBody.contentType();
                // Media detection is a substring match on the raw content type, so it is
                // case-sensitive here, unlike isTextContent.
                boolean isMedia = contentType != null &&
                        (contentType.toString().contains("image") ||
                                contentType.toString().contains("audio") ||
                                contentType.toString().contains("video"));

                if (Zipy.captureResponse && !isMedia) {
                    ZipyLogger.debug(TAG, "Processing response body");
                    // bytes() consumes the one-shot body stream. The response is rebuilt below
                    // with these same bytes so the caller can still read it.
                    byte[] bytes = responseBody.bytes();
                    responseBodySize = bytes.length;

                    if (shouldAddBody(responseBodySize, Zipy.maxResponseSize)) {
                        // Decodes with the platform default charset, regardless of any charset in
                        // the content type.
                        responseBodyStr = new String(bytes);
                        if (Zipy.sanitizePayloadResponse && Zipy.scrubbingKeys != null && !Zipy.scrubbingKeys.isEmpty()) {
                            try {
                                // If scrubbing throws, the unscrubbed body is kept.
                                responseBodyStr = Helper.scrubJson(responseBodyStr, Helper.parseScrubbingKeys(Zipy.scrubbingKeys), Zipy.payloadRespScrubLevel);
                            } catch (Exception ignored) {
                            }
                        }

                        ZipyLogger.debug(TAG, "Response body captured: " +
                                (responseBodyStr.length() > 100 ? responseBodyStr.substring(0, 100) + "..." : responseBodyStr));
                    } else {
                        // An oversized body is replaced by a small JSON marker, but the byte count
                        // is still reported as responseSize.
                        Map<String, Object> sizeError = new HashMap<>();
                        sizeError.put("message", "size too large " + responseBodySize);
                        sizeError.put("source", "zipy");
                        responseBodyStr = gson.toJson(sizeError);
                        ZipyLogger.debug(TAG, "Response body too large: " + responseBodySize + " bytes");
                    }

                    // Create new response with body
                    response = response.newBuilder()
                            .body(ResponseBody.create(responseBody.contentType(), bytes))
                            .build();
                }
            }

            // Prepare data map
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("requestMethod", method);
            eventData.put("requestUrl", request.url().toString());
            eventData.put("requestType", type);
            eventData.put("requestHeader", requestHeaders);
            // The map holds only non-null values here, apart from possibly responseHeaders. The
            // null check in the loops below skips any null so that Struct conversion never sees
            // one.
            eventData.put("responseCode", response.code());
            eventData.put("responseHeader", responseHeaders);
            // Formatted with the default locale, so the decimal separator may be a comma.
            eventData.put("responseTime", String.format("%.2f", responseTime));
            eventData.put("responseSize", responseBodySize + " B");
            eventData.put("request", payload);
            eventData.put("response", responseBodyStr);

            ZipyLogger.debug(TAG, "Processing event data for " + request.url());

            // Handle event generation
            if (response.code() >= 400) {
                ZipyLogger.debug(TAG, "Error response detected: " + response.code() + " for URL: " + request.url());
                eventData.put("screenName", HelperVariable.screenName);
                eventData.put("name", String.valueOf(response.code()));
                eventData.put("message", request.url().toString());

                Struct.Builder eventDataBuilder = Struct.newBuilder();

                for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                    if (entry.getValue() != null) {
                        eventDataBuilder.putFields(entry.getKey(), Utils.convertToValue(entry.getValue()));
                    }
                }

                ZipyLogger.debug(TAG, "Generating event for error final" + request.url());
                Utils.generateEvent(
                        EventsData.Category.ERRORS.toString(),
                        EventsData.SubCategory.NETWORK_ERROR.toString(),
                        EventsData.EventType.XHR_FETCH,
                        eventDataBuilder.build());

            } else {
                Struct.Builder eventDataBuilder = Struct.newBuilder();

                for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                    if (entry.getValue() != null) {
                        eventDataBuilder.putFields(entry.getKey(), Utils.convertToValue(entry.getValue()));
                    }
                }

                ZipyLogger.debug(TAG, "Generating event for final" + request.url());

                Utils.generateEvent(
                        EventsData.Category.NETWORK.toString(),
                        EventsData.SubCategory.APIS.toString(),
                        EventsData.EventType.XHR_FETCH,
                        eventDataBuilder.build());
            }

            // Clear state after processing
            clearVariables();

            return response;
        } catch (Exception e) {
            // Any failure, including one raised by chain.proceed or by body reading, falls back to
            // proceeding with the request again. A request that already reached the server is then
            // sent a second time.
            ZipyLogger.error(TAG, "Error in network interceptor: " + e.getMessage(), e);
            clearVariables();
            return chain.proceed(request);
        }
    }

    /**
     * Returns true when there are no headers or no Content-Type. Otherwise it returns false for
     * video, audio, image and pdf types.
     */
    private boolean isTextContent(Headers headers) {
        if (headers == null) return true;
        String contentType = headers.get("Content-Type");
        if (contentType == null) return true;
        contentType = contentType.toLowerCase();
        return !contentType.contains("video") &&
                !contentType.contains("audio") &&
                !contentType.contains("image") &&
                !contentType.contains("pdf");
    }

    private String formatHeaders(Headers headers) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < headers.size(); i++) {
            result.append(headers.name(i)).append(": ").append(headers.value(i)).append("\n");
        }
        return result.toString();
    }

    /**
     * Writes the body into a buffer so it can be read without consuming the stream OkHttp sends.
     * The size check then uses the character count, not the byte count.
     */
    private String getRequestBody(Request request) throws IOException {
        if (request.body() == null) return "";

        RequestBody requestBody = request.body();
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        String body = buffer.readUtf8();

        // The limit is inclusive: a body whose length equals maxPayloadSize is kept.
        if (shouldAddBody(body.length(), Zipy.maxPayloadSize)) {
            if (Zipy.sanitizePayloadResponse && Zipy.scrubbingKeys != null && !Zipy.scrubbingKeys.isEmpty()) {
                try {
                    return Helper.scrubJson(body, Helper.parseScrubbingKeys(Zipy.scrubbingKeys), Zipy.payloadRespScrubLevel);
                } catch (Exception e) {
                    return body;
                }
            }
            return body;
        } else {
            Map<String, Object> sizeError = new HashMap<>();
            sizeError.put("message", "size too large " + body.length());
            sizeError.put("source", "zipy");
            return gson.toJson(sizeError);
        }
    }

    private boolean shouldAddBody(long size, int maxSize) {
        return size <= maxSize;
    }
}
