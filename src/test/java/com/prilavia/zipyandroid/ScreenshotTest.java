package com.prilavia.zipyandroid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: a screenshot of the resumed activity is uploaded as the multipart part "images". */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    @Test
    public void screenshotIsUploaded() throws Exception {
        Harness harness = new Harness();
        harness.config.put("captureScreenshots", true);
        harness.config.put("textMasking", true);
        harness.start();
        Zipy.setApplicationContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new EditText(activity));
        Zipy.init(Harness.KEY);

        RecordedRequest upload = harness.awaitRequest("/mobile-service/upload/");
        assertTrue(upload.getPath(), upload.getPath().equals(
                "/mobile-service/upload/" + Harness.KEY + "/" + Zipy.sessionId + "/77"));
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("name=\"images\"; filename=\"") && body.contains(".webp\""));
    }
}
