/*
 * Starts the SDK with screenshot capture over an activity showing an EditText, and checks the
 * multipart upload path and its "images" part. It then calls `onDestroy` and `anonymize` to begin
 * a second session, with text masking off and a red view tagged "zipy_block". The decoded upload
 * for that session must not show red at its centre.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A screenshot of the resumed activity is uploaded as the multipart part "images". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

    @Test
    public void screenshotIsUploaded() throws Exception {
        Harness harness = new Harness();
        harness.config.put("captureScreenshots", true);
        harness.config.put("textMasking", true);
        harness.start();
        Zipy.setApplicationContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The content is in place before init, so the first screenshot already shows it.
        activity.setContentView(new EditText(activity));
        // Calls `Zipy.init` directly instead of `harness.init`, so the test does not wait for the
        // SDK's timer before looking for the upload.
        Zipy.init(Harness.KEY);

        RecordedRequest upload = harness.awaitRequest("/mobile-service/upload/");
        // The path is key, then session id, then customer id (77 from the Harness defaults).
        assertTrue(upload.getPath(), upload.getPath().equals(
                "/mobile-service/upload/" + Harness.KEY + "/" + Zipy.sessionId + "/77"));
        String body = upload.getBody().readUtf8();
        // The body is read as text only to find the part's header: name "images" and a ".webp"
        // file name.
        assertTrue(body.contains("name=\"images\"; filename=\"") && body.contains(".webp\""));

        // capture cleaned up by onDestroy starts again with the next session, and a view tagged
        // zipy_block is masked even with text masking off
        new Zipy().onDestroy();
        // Affects only the next create-session reply, because `config` is copied per request.
        harness.config.put("textMasking", false);
        View secret = new View(activity);
        secret.setBackgroundColor(Color.RED);
        secret.setTag("zipy_block");
        activity.setContentView(secret);
        String firstSession = Zipy.sessionId;
        Zipy.anonymize();
        // `anonymize` must bring up a new session; the wait ends when init is done and the session
        // id has changed.
        Harness.await(() -> Zipy.sdkinit && !Zipy.sessionId.equals(firstSession));
        Bitmap shot = image(harness.awaitRequest("/mobile-service/upload/" + Harness.KEY + "/" + Zipy.sessionId));
        int centre = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        // A red channel below 64 at the centre means the red view was covered; the pixel's hex
        // value is the failure message.
        assertTrue(Integer.toHexString(centre), Color.red(centre) < 64);
    }

    private static Bitmap image(RecordedRequest upload) throws IOException {
        // The multipart boundary is read from the request's Content-Type header.
        String boundary = MediaType.get(upload.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(upload.getBody(), boundary)) {
            // Only the first part is decoded, so the image has to be the first part of the upload.
            return BitmapFactory.decodeStream(reader.nextPart().body().inputStream());
        }
    }
}
