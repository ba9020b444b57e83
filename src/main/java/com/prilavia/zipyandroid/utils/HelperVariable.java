/*
 * Global mutable state shared across the SDK: the queue of captured events, session timing flags,
 * and current screen and device details. Fields are plain public statics without synchronization,
 * so readers see whatever value was written last.
 */
package com.prilavia.zipyandroid.utils;

import java.util.ArrayList;
import java.util.List;

import types.EventsData;

public class HelperVariable {
    // Zipy-related variables
    public static List<EventsData.Event> zipyEvents = new ArrayList<>();

    // Timer states
    public static boolean activeSession = false;
    public static boolean timerDelay = false;

    // Activity tracking variables
    public static long sessionStartTime = 0L;
    public static long lastActivityTime = 0L;
    /**
     * 5 * 60 * 1000 evaluates to 300000.
     */
    public static int sessionLength = 5 * 60 * 1000;
    public static boolean sessionExpired = false;


    public static boolean appStateHide = false;
    public static int streamDataTime = 5;

    public static String screenName = "";
    public static boolean screenshotCaptureAllow = true;

    public static boolean isAllowed = false;

    public static String orientation = "Portrait";
    public static String deviceType = "Mobile";
}
