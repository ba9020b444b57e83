/*
 * Holds one complete set of configuration values as plain mutable fields: on/off flags for what
 * gets captured, numeric limits and intervals, endpoint strings, and comma-separated key lists.
 * All values are supplied together through a single positional constructor, which DefaultConfig
 * uses to build its fallback set. Each value can afterwards be read or replaced on its own through
 * its getter and setter. Nothing here validates, copies, trims or derives a value, so every range
 * or format rule must be enforced by whoever creates or reads the object.
 */
package com.prilavia.zipyandroid.constants;

public class Data {
    // Store the configuration settings
    private boolean isBlocked;
    private String apiKey;
    /**
     * A plain int with no reserved meaning enforced here; DefaultConfig fills it with -1, so
     * readers cannot assume it is positive.
     */
    private int customerId;
    private String streamUrl;
    private boolean captureEvents;
    private boolean captureCrashes;
    private boolean captureErrors;
    private boolean captureAnrs;
    /**
     * Zero in DefaultConfig; no lower bound is enforced, so zero or negative values pass through
     * to consumers unchanged.
     */
    private int bufferSizeFrequency;
    /**
     * A single string rather than a list; any splitting into several patterns is left to the code
     * that reads it.
     */
    private String ignoreUrl;
    private int sessionTimeout;
    private boolean textMasking;
    /**
     * DefaultConfig sets 15; the unit and the direction of comparison are decided by whichever
     * code reads it, not here.
     */
    private int lowBatteryThreshold;
    private int oomThreshold;
    private boolean enableLogging;
    /**
     * DefaultConfig sets 5, the same count as the five attempts hard-coded in CrashLogWorker, but
     * that loop does not read this field, so changing one leaves the other as it was.
     */
    private int maxRetryAttempts;
    private boolean captureNetwork;
    private boolean captureScreenshots;
    private boolean captureProfiling;
    private boolean captureCustomLogs;
    private boolean captureGesture;
    /**
     * This interval and profilingFrequency carry no unit in code; DefaultConfig gives 5000 and
     * 15000, so the profiling interval is three times the screenshot one.
     */
    private int screenshotsFrequency;
    private int profilingFrequency;
    private boolean capturePayload;
    private boolean captureResponse;
    /**
     * DefaultConfig writes 1000 * 1000, which is 1,000,000, a decimal million rather than
     * 1,048,576; maxResponseSize gets the same value.
     */
    private int maxPayloadSize;
    private int maxResponseSize;
    private String uploadUrl;
    private boolean sanitizePayloadResponse;
    /**
     * One comma-separated string, not a list; DefaultConfig's entries are lower case with no
     * spaces, so a reader that splits on commas without trimming depends on that layout.
     */
    private String scrubbingKeys;
    /**
     * A plain int with no allowed range checked here; DefaultConfig sets 3.
     */
    private int payloadRespScrubLevel;
    /**
     * Comma-separated like scrubbingKeys; DefaultConfig lists three header names, all in lower
     * case.
     */
    private String headersToSanitize;
    /**
     * DefaultConfig supplies this pair as 2000 and 3 (rageTapFrequency, rageTapCount); neither is
     * checked for zero or negative values.
     */
    private int rageTapFrequency;
    private int rageTapCount;

    // Constructor to initialize the Data object
    public Data(boolean isBlocked, String apiKey, int customerId, String streamUrl, boolean captureEvents,
                boolean captureCrashes, boolean captureErrors, boolean captureAnrs, int bufferSizeFrequency,
                String ignoreUrl, int sessionTimeout, boolean textMasking, int lowBatteryThreshold,
                int oomThreshold, boolean enableLogging, int maxRetryAttempts, boolean captureNetwork,
                boolean captureScreenshots, boolean captureProfiling, boolean captureCustomLogs,
                boolean captureGesture, int screenshotsFrequency, int profilingFrequency, boolean capturePayload,
                boolean captureResponse, int maxPayloadSize, int maxResponseSize, String uploadUrl, boolean sanitizePayloadResponse, 
                String scrubbingKeys, int payloadRespScrubLevel, String headersToSanitize, int rageTapFrequency, int rageTapCount) {
        // Assigns each argument to the same-named field with no checks, so null strings and any
        // numbers are kept. DefaultConfig passes all 34 values by position, and many neighbouring
        // parameters share a type, such as the long run of booleans. Adding, removing or
        // reordering a parameter must be mirrored there exactly, because a shifted argument still
        // compiles and silently lands in the wrong field.
        this.isBlocked = isBlocked;
        this.apiKey = apiKey;
        this.customerId = customerId;
        this.streamUrl = streamUrl;
        this.captureEvents = captureEvents;
        this.captureCrashes = captureCrashes;
        this.captureErrors = captureErrors;
        this.captureAnrs = captureAnrs;
        this.bufferSizeFrequency = bufferSizeFrequency;
        this.ignoreUrl = ignoreUrl;
        this.sessionTimeout = sessionTimeout;
        this.textMasking = textMasking;
        this.lowBatteryThreshold = lowBatteryThreshold;
        this.oomThreshold = oomThreshold;
        this.enableLogging = enableLogging;
        this.maxRetryAttempts = maxRetryAttempts;
        this.captureNetwork = captureNetwork;
        this.captureScreenshots = captureScreenshots;
        this.captureProfiling = captureProfiling;
        this.captureCustomLogs = captureCustomLogs;
        this.captureGesture = captureGesture;
        this.screenshotsFrequency = screenshotsFrequency;
        this.profilingFrequency = profilingFrequency;
        this.capturePayload = capturePayload;
        this.captureResponse = captureResponse;
        this.maxPayloadSize = maxPayloadSize;
        this.maxResponseSize = maxResponseSize;
        this.uploadUrl = uploadUrl;
        this.sanitizePayloadResponse = sanitizePayloadResponse;
        this.scrubbingKeys = scrubbingKeys;
        this.payloadRespScrubLevel = payloadRespScrubLevel;
        this.headersToSanitize = headersToSanitize;
        this.rageTapFrequency = rageTapFrequency;
        this.rageTapCount = rageTapCount;
    }

    // Getters and Setters
    public boolean isBlocked() {
        return isBlocked;
    }

    /**
     * Drops the "is" from the field name, matching the isBlocked() getter under the usual
     * JavaBeans naming, so bean-based tools see a property called blocked rather than isBlocked.
     */
    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Replaces the key on this object only; a String reference that other code read earlier keeps
     * the old value.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public boolean isCaptureEvents() {
        return captureEvents;
    }

    public void setCaptureEvents(boolean captureEvents) {
        this.captureEvents = captureEvents;
    }

    public boolean isCaptureCrashes() {
        return captureCrashes;
    }

    public void setCaptureCrashes(boolean captureCrashes) {
        this.captureCrashes = captureCrashes;
    }

    public boolean isCaptureErrors() {
        return captureErrors;
    }

    public void setCaptureErrors(boolean captureErrors) {
        this.captureErrors = captureErrors;
    }

    public boolean isCaptureAnrs() {
        return captureAnrs;
    }

    public void setCaptureAnrs(boolean captureAnrs) {
        this.captureAnrs = captureAnrs;
    }

    public int getBufferSizeFrequency() {
        return bufferSizeFrequency;
    }

    public void setBufferSizeFrequency(int bufferSizeFrequency) {
        this.bufferSizeFrequency = bufferSizeFrequency;
    }

    public String getIgnoreUrl() {
        return ignoreUrl;
    }

    public void setIgnoreUrl(String ignoreUrl) {
        this.ignoreUrl = ignoreUrl;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Accepts any int, including zero, which is DefaultConfig's value; what zero means is left to
     * the readers.
     */
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public boolean isTextMasking() {
        return textMasking;
    }

    public void setTextMasking(boolean textMasking) {
        this.textMasking = textMasking;
    }

    public int getLowBatteryThreshold() {
        return lowBatteryThreshold;
    }

    public void setLowBatteryThreshold(int lowBatteryThreshold) {
        this.lowBatteryThreshold = lowBatteryThreshold;
    }

    public int getOomThreshold() {
        return oomThreshold;
    }

    public void setOomThreshold(int oomThreshold) {
        this.oomThreshold = oomThreshold;
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public void setEnableLogging(boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    public int getMaxRetryAttempts() {
        return maxRetryAttempts;
    }

    public void setMaxRetryAttempts(int maxRetryAttempts) {
        this.maxRetryAttempts = maxRetryAttempts;
    }

    public boolean isCaptureNetwork() {
        return captureNetwork;
    }

    public void setCaptureNetwork(boolean captureNetwork) {
        this.captureNetwork = captureNetwork;
    }

    public boolean isCaptureScreenshots() {
        return captureScreenshots;
    }

    public void setCaptureScreenshots(boolean captureScreenshots) {
        this.captureScreenshots = captureScreenshots;
    }

    public boolean isCaptureProfiling() {
        return captureProfiling;
    }

    public void setCaptureProfiling(boolean captureProfiling) {
        this.captureProfiling = captureProfiling;
    }

    public boolean isCaptureCustomLogs() {
        return captureCustomLogs;
    }

    public void setCaptureCustomLogs(boolean captureCustomLogs) {
        this.captureCustomLogs = captureCustomLogs;
    }

    public boolean isCaptureGesture() {
        return captureGesture;
    }

    public void setCaptureGesture(boolean captureGesture) {
        this.captureGesture = captureGesture;
    }

    public int getScreenshotsFrequency() {
        return screenshotsFrequency;
    }

    public void setScreenshotsFrequency(int screenshotsFrequency) {
        this.screenshotsFrequency = screenshotsFrequency;
    }

    public int getProfilingFrequency() {
        return profilingFrequency;
    }

    public void setProfilingFrequency(int profilingFrequency) {
        this.profilingFrequency = profilingFrequency;
    }

    public boolean isCapturePayload() {
        return capturePayload;
    }

    public void setCapturePayload(boolean capturePayload) {
        this.capturePayload = capturePayload;
    }

    public boolean isCaptureResponse() {
        return captureResponse;
    }

    public void setCaptureResponse(boolean captureResponse) {
        this.captureResponse = captureResponse;
    }

    public int getMaxPayloadSize() {
        return maxPayloadSize;
    }

    public void setMaxPayloadSize(int maxPayloadSize) {
        this.maxPayloadSize = maxPayloadSize;
    }

    public int getMaxResponseSize() {
        return maxResponseSize;
    }

    public void setMaxResponseSize(int maxResponseSize) {
        this.maxResponseSize = maxResponseSize;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    /**
     * Stored as given; null is accepted here and only surfaces when a reader uses the value.
     */
    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public boolean isSanitizePayloadResponse() {
        return sanitizePayloadResponse;
    }

    public void setSanitizePayloadResponse(boolean sanitizePayloadResponse) {
        this.sanitizePayloadResponse = sanitizePayloadResponse;
    }

    public String getScrubbingKeys() {
        return scrubbingKeys;
    }

    /**
     * Replaces the whole list at once; to add one key, a caller must read, extend and write back
     * the comma-separated string.
     */
    public void setScrubbingKeys(String scrubbingKeys) {
        this.scrubbingKeys = scrubbingKeys;
    }

    public int getPayloadRespScrubLevel() {
        return payloadRespScrubLevel;
    }

    public void setPayloadRespScrubLevel(int payloadRespScrubLevel) {
        this.payloadRespScrubLevel = payloadRespScrubLevel;
    }

    public String getHeadersToSanitize() {
        return headersToSanitize;
    }

    public void setHeadersToSanitize(String headersToSanitize) {
        this.headersToSanitize = headersToSanitize;
    }

    public int getRageTapFrequency() {
        return rageTapFrequency;
    }

    public void setRageTapFrequency(int rageTapFrequency) {
        this.rageTapFrequency = rageTapFrequency;
    }

    public int getRageTapCount() {
        return rageTapCount;
    }

    /**
     * Like every setter in this class, it overwrites without validation or notification, so other
     * code holding this object sees the change only when it next calls the getter.
     */
    public void setRageTapCount(int rageTapCount) {
        this.rageTapCount = rageTapCount;
    }
}
