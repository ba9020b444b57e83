/*
 * Checks that resuming an activity after init queues one SCREEN/SCREEN_INTERACTION event of type
 * SCREEN_TRANSITION, named after the activity's class, and updates `HelperVariable.screenName`.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.prilavia.zipyandroid.utils.HelperVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import types.EventsData;

/** A resumed activity of another class is recorded as a screen transition, once. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * A class of its own, so its simple name "CheckoutActivity" is what the screen event must
     * carry.
     */
    public static class CheckoutActivity extends Activity {
    }

    @Test
    public void resumedActivityIsAScreenTransition() throws Exception {
        Harness harness = new Harness();
        harness.config.put("bufferSizeFrequency", 600000); // keep the queue for this test
        harness.start().init();
        ActivityController<CheckoutActivity> checkout = Robolectric.buildActivity(CheckoutActivity.class).setup();
        // Pausing and resuming the same activity must add no second transition, since exactly one
        // event is expected.
        checkout.pause().resume();

        assertEquals(1, HelperVariable.zipyEvents.size());
        EventsData.Event screen = HelperVariable.zipyEvents.get(0);
        assertEquals("SCREEN", screen.getCategory());
        assertEquals("SCREEN_INTERACTION", screen.getSubCategory());
        assertEquals(EventsData.EventType.SCREEN_TRANSITION, screen.getEventType());
        assertEquals("CheckoutActivity", screen.getEventData().getData().getFieldsOrThrow("screenName").getStringValue());
        assertEquals("CheckoutActivity", HelperVariable.screenName);
    }
}
