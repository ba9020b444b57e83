/*
 * Tracks the screen orientation and a phone-or-tablet classification of the current activity, and
 * publishes both through the static fields HelperVariable.orientation and
 * HelperVariable.deviceType for the rest of the SDK. init reads the orientation once from the
 * current activity's resource configuration. onConfigurationChanged repeats the work from each new
 * Configuration it is given. Both paths do nothing when Zipy.getCurrentActivity() returns null,
 * which keeps the previous values, and both log errors instead of throwing.
 */
package com.prilavia.zipyandroid.modules;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.utils.HelperVariable;
import com.prilavia.zipyandroid.utils.ZipyLogger;

public class DeviceOrientationListener {
    private static final String TAG = "ZipyOrientation";
    /**
     * Last computed label, "Landscape" or "Portrait"; stays null until a call finds a current
     * activity.
     */
    private String currentOrientation;

    /**
     * Must run while an activity is current, otherwise no value is set.
     */
    public void init() {
        // Get initial orientation
        updateOrientation();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            Activity activity = Zipy.getCurrentActivity();
            if (activity != null) {
                // Get the current display rotation
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
                
                // In each listed case the label depends only on newConfig.orientation; a rotation
                // value outside these four constants leaves the previous label in place.
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        currentOrientation = isLandscape ? "Landscape" : "Portrait";
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        currentOrientation = isLandscape ? "Landscape" : "Portrait";
                        break;
                }
                
                // Store in HelperVariable
                HelperVariable.orientation = currentOrientation;
                updateDeviceType(activity);
                ZipyLogger.debug(TAG, "Orientation changed to: " + currentOrientation + 
                                ", Device type: " + HelperVariable.deviceType);
            }
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error updating orientation", e);
        }
    }

    private void updateOrientation() {
        try {
            Activity activity = Zipy.getCurrentActivity();
            if (activity != null) {
                Configuration config = activity.getResources().getConfiguration();
                boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
                // Any orientation other than LANDSCAPE, including undefined, is labeled Portrait.
                currentOrientation = isLandscape ? "Landscape" : "Portrait";
                HelperVariable.orientation = currentOrientation;
                // Update device type
                updateDeviceType(activity);
                ZipyLogger.debug(TAG, "Initial orientation: " + currentOrientation + 
                                ", Device type: " + HelperVariable.deviceType);
            }
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error getting initial orientation", e);
        }
    }

    private void updateDeviceType(Activity activity) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
            // Pixels divided by density give dp. For example, 1080x2400 px at density 2.625 is
            // about 411x914 dp, so the shortest side is 411 and the device is Mobile. 1600x2560 px
            // at density 2.0 gives a shortest side of 800, so the device is Tablet. Using the
            // shortest side gives the same result in either orientation.
            float dpWidth = metrics.widthPixels / metrics.density;
            float dpHeight = metrics.heightPixels / metrics.density;
            float minSize = Math.min(dpWidth, dpHeight);
            
            // Standard Android tablet breakpoint is 600dp
            if (minSize >= 600) {
                HelperVariable.deviceType = "Tablet";
            } else {
                HelperVariable.deviceType = "Mobile";
            }
            
            ZipyLogger.debug(TAG, "Device metrics - Width: " + dpWidth + "dp, Height: " + dpHeight + 
                            "dp, Shortest side: " + minSize + "dp, Device type: " + HelperVariable.deviceType);
        } catch (Exception e) {
            ZipyLogger.error(TAG, "Error determining device type", e);
            // Leaves a usable value in place so readers never see a type left over from a failed
            // run.
            HelperVariable.deviceType = "Mobile"; // Default to mobile on error
        }
    }
}
