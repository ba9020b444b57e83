/*
 * Emits a screen transition event whenever a resumed activity has a different class simple name
 * from the last one seen, through lifecycle callbacks registered on the Application. The shared
 * singleton keeps lastScreenName across all activities. logScreenTransition writes the name to
 * HelperVariable.screenName, wraps it in a protobuf Struct and passes it to Utils.generateEvent.
 * It then marks the session active and stamps the time of last activity.
 */
package com.prilavia.zipyandroid.modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.Struct;
import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.HelperVariable;
import com.prilavia.zipyandroid.utils.Utils;
import com.prilavia.zipyandroid.utils.ZipyLogger;

import java.util.HashMap;
import java.util.Map;

import types.EventsData;

public class NavigationObserver implements Application.ActivityLifecycleCallbacks {
    /**
     * One shared instance, created on the first getInstance call, so a single lastScreenName is
     * compared across every activity.
     */
    private static NavigationObserver instance;
    /**
     * Starts empty, so the first activity to resume counts as a transition.
     */
    private String lastScreenName = "";

    private NavigationObserver() {}

    public static NavigationObserver getInstance() {
        if (instance == null) {
            instance = new NavigationObserver();
        }
        return instance;
    }

    public static void startMonitoring(Application application) {
        try {
            // Registration happens only when Zipy.sdkinit is already true; a call made earlier
            // registers nothing.
            if (Zipy.sdkinit) {
                ZipyLogger.debug("NavigationObserver", "SDK not initialized");
                application.registerActivityLifecycleCallbacks(getInstance());
                ZipyLogger.info("Navigation monitoring started successfully");
            }
        } catch (Exception e) {
            ZipyLogger.error("Failed to start navigation monitoring", e);
        }
    }

    private void logScreenTransition(Activity activity) {
        // When the SDK is not initialised this returns without an event, but onActivityResumed
        // still records the name afterwards. That screen is therefore not reported later until a
        // different activity resumes.
        if (!Zipy.sdkinit)
            return;
        try {
            String screenName = activity.getClass().getSimpleName();
            // On the onActivityResumed path the caller has already made this comparison; this
            // check matters for other callers.
            if (screenName.equals(lastScreenName)) return; // Avoid duplicate logging
            lastScreenName = screenName;
            
            // Update the screenName in HelperVariable
            HelperVariable.screenName = screenName;
            
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("screenName", screenName);
            Struct.Builder eventDataBuilder = Struct.newBuilder();
            for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                if(entry.getValue() != null){
                eventDataBuilder.putFields(entry.getKey(), Utils.convertToValue(entry.getValue()));
                }
            }
            Utils.generateEvent(
                EventsData.Category.SCREEN.toString(),
                EventsData.SubCategory.SCREEN_INTERACTION.toString(),
                EventsData.EventType.SCREEN_TRANSITION,
                eventDataBuilder.build()
            );
            // Refreshing lastActivityTime keeps the Profiler's 30-second window open, so
            // navigation extends profiling.
            HelperVariable.activeSession = true;
            HelperVariable.lastActivityTime = System.currentTimeMillis();
            ZipyLogger.info("Screen transition recorded", "screenName", screenName);
        } catch (Exception e) {
            ZipyLogger.error("Failed to log screen transition", e);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        String currentScreenName = activity.getClass().getSimpleName();
        
        // Only log if there's an actual screen transition (name changed)
        if (!currentScreenName.equals(lastScreenName)) {
            String previousScreenName = lastScreenName;
            logScreenTransition(activity);
            // Update lastScreenName after the transition
            lastScreenName = currentScreenName;
            ZipyLogger.debug("Screen transition", "from", previousScreenName, "to", currentScreenName);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivityStopped(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}
}
