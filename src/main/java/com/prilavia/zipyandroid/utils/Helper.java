/*
 * Classifies captured network requests and masks sensitive values in header text and JSON bodies
 * before they are stored. Header masking works line by line on "key: value" text, while JSON
 * masking parses the body with Gson and rebuilds it, replacing the values of listed keys with
 * "xxxx". parseScrubbingKeys turns a comma-separated setting into the key list that both masking
 * methods take. No state is shared, and on failure the masking methods return their input
 * unchanged.
 */
package com.prilavia.zipyandroid.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Helper {

    public static String getRequestType(String url, String contentType) {
        // A URL containing "graphql" wins over any content type; otherwise an empty content type
        // gives "REST" and any other value is returned as given, e.g. "application/json".
        return url.contains("graphql") ? "GraphQL" : (contentType.isEmpty() ? "REST" : contentType);
    }

    public static boolean isTextContent(Map<String, List<String>> headers, String client) {
        if (headers == null) return true;
        // Lookup uses the exact map key "Content-Type", so a differently cased key counts as
        // missing and the content is treated as text.
        List<String> contentTypeList = headers.get("Content-Type");
        if (contentTypeList == null || contentTypeList.isEmpty()) {
            return true;
        }
        String contentType = contentTypeList.get(0).toLowerCase();
        // Only the first value is checked, lowercased, so "Image/PNG" yields false.
        return !contentType.contains("video") && !contentType.contains("audio") && !contentType.contains("image") && !contentType.contains("pdf");
    }

    public static String getRequestData(Object data) {
        if (data == null) {
            return "";
        }
        return data.toString();
    }

    public static List<String> parseScrubbingKeys(String jsonString) {
        // Keys are given as a comma-separated list
        if (jsonString != null && !jsonString.isEmpty()) {
            // Entries are not trimmed or lowercased, so "token, auth" yields "token" and " auth",
            // and the second entry will not match in scrubJson.
            return Arrays.asList(jsonString.split(","));
        }
        return Arrays.asList();
    }

    public static String sanitizeHeaders(String headersStr, List<String> headersToSanitize) {
        // A null input becomes "", and an empty key list returns the input unchanged.
        if (headersStr == null || headersStr.isEmpty() || headersToSanitize == null || headersToSanitize.isEmpty()) {
            return headersStr != null ? headersStr : "";
        }

        try {
            Set<String> sensitiveHeadersLower = new HashSet<>();
            for (String header : headersToSanitize) {
                // Names are normalised here so that "Authorization " in the list matches a header
                // line keyed "authorization".
                sensitiveHeadersLower.add(header.toLowerCase().trim());
            }

            StringBuilder sanitizedHeaders = new StringBuilder();
            String[] lines = headersStr.split("\n");

            for (String line : lines) {
                // Limit 2 keeps later colons in the value, so "Date: 10:00" splits into "Date" and
                // " 10:00".
                String[] parts = line.split(":", 2);
                if (parts.length >= 2) {
                    String key = parts[0].trim();
                    // Check if header key matches any sensitive header (case-insensitive)
                    if (sensitiveHeadersLower.contains(key.toLowerCase())) {
                        // The key keeps its original case while the value and its spacing are
                        // replaced.
                        sanitizedHeaders.append(key).append(": xxxx\n");
                    } else {
                        sanitizedHeaders.append(line).append("\n");
                    }
                } else {
                    // Keep line as-is if it doesn't match "key: value" format
                    sanitizedHeaders.append(line).append("\n");
                }
            }

            // The final trim drops the trailing newline added after the last line.
            return sanitizedHeaders.toString().trim();
        } catch (Exception e) {
            return headersStr;
        }
    }

    public static String scrubJson(String dataToScrub, List<String> scrubKeys, int maxDepth) {
        if (dataToScrub == null || dataToScrub.isEmpty()) {
            return dataToScrub;
        }

        try {
            JsonElement jsonElement = JsonParser.parseString(dataToScrub);
            // A null key list makes the HashSet constructor throw, which is caught and returns the
            // original text; keys match lowercased JSON names, so list entries must be lowercase.
            JsonElement scrubbed = hideNestedKeysValue(jsonElement, new HashSet<>(scrubKeys), 0, maxDepth);
            // Gson re-serialises compactly, so input whitespace is lost even when no key matches.
            return new Gson().toJson(scrubbed);
        } catch (Exception e) {
            return dataToScrub; // Return original if scrubbing fails
        }
    }

    private static JsonElement hideNestedKeysValue(JsonElement data, Set<String> scrubKeys, int depth, int maxDepth) {
        // Depth counts both object and array levels: with maxDepth 1, only top-level object keys
        // are checked, and in [{"token":"a"}] nothing is masked because the inner object sits at
        // depth 1.
        if (depth >= maxDepth || data == null || data.isJsonNull()) {
            return data;
        }

        if (data.isJsonObject()) {
            JsonObject obj = data.getAsJsonObject();
            JsonObject newObj = new JsonObject();

            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                String key = entry.getKey();
                if (scrubKeys.contains(key.toLowerCase())) {
                    // The whole value is replaced, even when it is a nested object or array.
                    newObj.addProperty(key, "xxxx");
                } else {
                    newObj.add(key, hideNestedKeysValue(entry.getValue(), scrubKeys, depth + 1, maxDepth));
                }
            }
            return newObj;
        } else if (data.isJsonArray()) {
            JsonArray array = data.getAsJsonArray();
            JsonArray newArray = new JsonArray();
            for (JsonElement element : array) {
                newArray.add(hideNestedKeysValue(element, scrubKeys, depth + 1, maxDepth));
            }
            return newArray;
        }

        return data;
    }
}
