package com.prilavia.zipyandroid.utils;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * A simple logging utility that provides centralized logging capabilities for the Zipy SDK.
 * This class wraps Android's native Log class with additional functionality such as
 * toggling logging on/off and formatting of log messages.
 */
public class ZipyLogger {
    /**
     * Every level logs under this single tag.
     */
    private static final String TAG = "Zipy";
    
    // Controls whether logs are output
    public static boolean loggingEnabled = true;
    
    /**
     * Logs an informational message
     * 
     * @param message The message to log
     * @param optionalParams Optional parameters to include in the log
     */
    public static void info(@NonNull String message, Object... optionalParams) {
        // The check runs before formatting, so nothing is built when logging is off.
        if (loggingEnabled) {
            String formattedMessage = formatMessage(message, optionalParams);
            Log.i(TAG, formattedMessage);
        }
    }
    
    /**
     * Logs a debug message
     * 
     * @param message The message to log
     * @param optionalParams Optional parameters to include in the log
     */
    public static void debug(@NonNull String message, Object... optionalParams) {
        if (loggingEnabled) {
            String formattedMessage = formatMessage(message, optionalParams);
            Log.d(TAG, formattedMessage);
        }
    }
    
    /**
     * Logs an error message
     * 
     * @param message The  message to log
     * @param optionalParams Optional parameters to include in the log
     */
    public static void error(@NonNull String message, Object... optionalParams) {
        if (loggingEnabled) {
            String formattedMessage = formatMessage(message, optionalParams);
            Log.e(TAG, formattedMessage);
        }
    }
    
    /**
     * Logs a warning  message
     * 
     * @param message The message to log
     * @param optionalParams Optional parameters to include in the log
     */
    public static void warn(@NonNull String message, Object... optionalParams) {
        if (loggingEnabled) {
            String formattedMessage = formatMessage(message, optionalParams);
            Log.w(TAG, formattedMessage);
        }
    }
    
    /**
     * Sets whether logging is enabled
     * 
     * @param enabled True to enable logging, false to disable
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }
    
    /**
     * Formats the log message
     * 
     * @param message The main message
     * @param optionalParams Additional parameters to include in the message
     * @return  formatted message
     */
    private static String formatMessage(String message, Object... optionalParams) {
        // A null message throws here despite @NonNull, because there is no check at run time.
        StringBuilder formattedMessage = new StringBuilder(message);
        
        // Calling with no params leaves the message unchanged; a single null array also skips the
        // params section.
        if (optionalParams != null && optionalParams.length > 0) {
            formattedMessage.append(" | Params: ");
            for (Object param : optionalParams) {
                // Params are joined by spaces, so key/value pairs read as "category X subCategory
                // Y".
                formattedMessage.append(param != null ? param.toString() : "null").append(" ");
            }
        }
        
        // This trim removes the space left after the last param.
        return formattedMessage.toString().trim();
    }
}
