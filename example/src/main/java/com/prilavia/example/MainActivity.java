/*
 * Builds in code a vertical screen holding a password field, a session-URL label and buttons that
 * each call one SDK function or simulate a user event. Every button click and every resume
 * refreshes the label from Zipy.getCurrentSessionURL() and prints the URL when it has changed.
 * HTTP calls go through an OkHttp client with the SDK's NetworkInterceptor and run on a new
 * thread. The SDK is stopped only when the activity is destroyed because it is finishing.
 */
package com.prilavia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavia.zipyandroid.Zipy;
import com.prilavia.zipyandroid.network.NetworkInterceptor;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The example's main screen: one button per SDK call. */
public class MainActivity extends Activity {
    /**
     * One client for the activity; every call made with it passes through NetworkInterceptor.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new NetworkInterceptor()).build();
    private TextView sessionUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText password = new EditText(this);
        password.setHint("Password");
        layout.addView(password);
        sessionUrl = new TextView(this);
        layout.addView(sessionUrl);
        // OkHttp's execute() blocks and Android forbids network calls on the main thread, so the
        // calls run on a new thread.
        addButton(layout, "Call API", v -> new Thread(this::callApi).start());
        addButton(layout, "Log", v -> {
            Zipy.logMessage("Cart opened");
            Zipy.logError("Payment failed", new IllegalArgumentException("card declined"));
            Zipy.logException("Unexpected state", new IllegalStateException("empty cart"), 200);
        });
        addButton(layout, "Identify", v -> {
            Map<String, Object> user = new HashMap<>();
            user.put("email", "ada@example.com");
            user.put("firstName", "Ada");
            user.put("lastName", "Lovelace");
            user.put("customerName", "Analytical Engines");
            user.put("plan", "pro");
            user.put("team", "research");
            Zipy.identify("user-42", user);
        });
        addButton(layout, "Anonymize", v -> Zipy.anonymize());
        addButton(layout, "Next screen", v -> startActivity(new Intent(this, SecondActivity.class)));
        // Sleeps on the main thread, so the UI stops responding for 6 s and the SDK's ANR watchdog
        // can see it.
        addButton(layout, "Freeze", v -> {
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The exception escapes the click listener, so the label is not refreshed for this button.
        addButton(layout, "Crash", v -> {
            throw new IllegalStateException("Crash button pressed");
        });
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        // Runs the action first, then refreshes the label. For Call API the refresh happens right
        // after the thread starts, before the requests finish.
        button.setOnClickListener(v -> {
            action.onClick(v);
            showSessionUrl();
        });
        layout.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSessionUrl();
    }

    private void showSessionUrl() {
        String url = Zipy.getCurrentSessionURL();
        // Only a changed URL is shown and printed, so each new session appears once in the output.
        if (!url.equals(sessionUrl.getText().toString())) {
            sessionUrl.setText(url);
            System.out.println("app: session URL " + url);
        }
    }

    private void callApi() {
        Request login = new Request.Builder()
                .url(ExampleApp.SERVER_URL + "/api/login")
                .header("Authorization", "Bearer secret-token")
                .post(RequestBody.create("{\"user\":\"ada\",\"password\":\"hunter2\"}", MediaType.get("application/json")))
                .build();
        Request missing = new Request.Builder().url(ExampleApp.SERVER_URL + "/missing/page").build();
        // Each request is sent in turn; a failure is printed and does not stop the next request.
        for (Request request : new Request[] {login, missing}) {
            // try-with-resources closes the response and its body after the body is read.
            try (Response response = client.newCall(request).execute()) {
                System.out.println("app: " + request.method() + " " + request.url().encodedPath() + " -> "
                        + response.code() + " " + response.body().string());
            } catch (Exception e) {
                System.out.println("app: " + request.url() + " failed: " + e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation destroys the activity without finishing it, so the SDK keeps running across a
        // configuration change.
        if (isFinishing()) {
            Zipy.stopBackgroundThread();
            new Zipy().onDestroy();
            System.out.println("app: SDK stopped");
        }
    }
}
