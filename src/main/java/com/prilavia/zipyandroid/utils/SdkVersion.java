package com.prilavia.zipyandroid.utils;

/**
 * SDK version information for Zipy Android SDK.
 */
public class SdkVersion {
    /**
     * The version name of this SDK.
     * Format follows semantic versioning: MAJOR.MINOR.PATCH
     */
    public static final String SDK_VERSION = "0.0.1";

}
