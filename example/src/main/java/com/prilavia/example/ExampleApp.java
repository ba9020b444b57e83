package com.prilavia.example;

import android.app.Application;

import com.prilavia.zipyandroid.Zipy;

/** The example app: hands the SDK its Application and starts it with the project's key. */
public class ExampleApp extends Application {
    /** The backend's address (the session manager, and the app's own /api/ server), a setting of the run. */
    public static final String SERVER_URL = System.getProperty("zipy.uploadURL", "http://127.0.0.1:8080");

    @Override
    public void onCreate() {
        super.onCreate();
        Zipy.setApplicationContext(this);
        // SERVER_URL comes from the zipy.uploadURL system property when set, read once when the
        // class loads.
        Zipy.uploadURL = SERVER_URL;
        Zipy.init("demo2024");
    }
}
