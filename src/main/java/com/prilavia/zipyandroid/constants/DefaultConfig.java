package com.prilavia.zipyandroid.constants;

public class DefaultConfig {
    /**
     * Each call builds a new Configs and Data, so a caller that changes the returned Data through
     * its setters does not change later defaults. The values follow the Data constructor order
     * exactly. apiKey is empty and customerId is -1, so real values must be supplied before use.
     */
    public static Configs getDefaultConfig() {
        return new Configs(true, "Data retrieved successfully", new Data(
                false, //isBlocked
                "", //apiKey
                -1, //customerId
                "https://stream.example", //streamUrl
                true, //captureEvents
                false, //captureCrashes
                false, //captureErrors
                false, //captureAnrs
                0, //bufferSizeFrequency
                "", //ignoreUrl
                0, //sessionTimeout
                false, //textMasking
                15, //lowBatteryThreshold
                0, //oomThreshold
                false, //enableLogging
                5, //maxRetryAttempts
                false, //captureNetwork
                false, //captureScreenShots
                false, //captureProfiling
                false, //captureCustomLogs
                false, //captureGesture
                5000, //screenshotFrequency
                15000,  //profilingFrequency
                false, //capturePayload
                false, // captureResponse
                1000 * 1000, //maxPayloadSize
                1000 * 1000, //maxResponseSize
                "https://upload.example", //uploadUrl
                true, //sanitizePayloadResponse
                "password,secret,passwd,api_key,apikey,access_token,auth,credentials,mysql_pwd,stripetoken,cardnumber", //scrubbingKeys
                3, //payloadRespScrubLevel
                "authorization,auth,auth-token", //headersToSanitize
                2000, //rageTapFrequency
                3 //rageTapCount
        ));
    }
}
