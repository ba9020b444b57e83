/*
 * Holds the create-session reply's success flag, message and data, with getters for the flag and
 * data only.
 */
package com.prilavia.zipyandroid.constants;

/**
 * The create-session reply: {"success": ..., "message": ..., "data": {...}}, filled by Gson.
 */
public class Configs {
    private boolean success;
    private String message;
    private Data data;

    public Configs(boolean success, String message, Data data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }
}
