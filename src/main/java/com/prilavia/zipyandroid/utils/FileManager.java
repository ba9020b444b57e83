package com.prilavia.zipyandroid.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Keeps the user record as JSON in the app's private files, so it survives a restart of the app.
 */
public class FileManager {
    private static final String FILE_NAME = "zipy_user_info.json";

    public static void saveObjectToFile(Context context, JSONObject object) throws Exception {
        // MODE_PRIVATE without MODE_APPEND truncates the file, so each save replaces the whole
        // record instead of adding to it.
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            out.write(object.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the record saved last, or null when nothing was saved.
     */
    public static JSONObject readObjectFromFile(Context context) throws Exception {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // Checking first turns "never saved" into null rather than the FileNotFoundException
        // openFileInput would throw.
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = context.openFileInput(FILE_NAME)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
