/*
 * Checks that `HelperVariable.orientation` and `deviceType` track the activity's configuration. A
 * phone-sized default gives Portrait and Mobile, the "+land" qualifier gives Landscape, and an
 * 800dp × 1280dp screen gives Portrait and Tablet.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.prilavia.zipyandroid.utils.HelperVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Orientation and device type follow the configuration of the resumed activity. */
@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

    @Test
    public void orientationAndDeviceTypeFollowConfiguration() throws Exception {
        Harness harness = new Harness().start();
        Zipy.setApplicationContext(RuntimeEnvironment.getApplication());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Init runs after the activity is already resumed, so the first values come from that
        // activity.
        harness.init();
        assertEquals("Portrait", HelperVariable.orientation);
        assertEquals("Mobile", HelperVariable.deviceType);

        // "+land" adds the landscape qualifier to the current configuration; `configurationChange`
        // then delivers it to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        activity.configurationChange();
        assertEquals("Landscape", HelperVariable.orientation);

        // 800dp wide and 1280dp tall: taller than wide gives Portrait, and this width is expected
        // to count as Tablet.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        activity.configurationChange();
        assertEquals("Portrait", HelperVariable.orientation);
        assertEquals("Tablet", HelperVariable.deviceType);
    }
}
