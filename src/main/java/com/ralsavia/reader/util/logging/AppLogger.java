/*
 * Static logging helpers that write every message at info, debug, warning or error level under one
 * fixed tag. A null message is logged as the text "null" because it passes through String.valueOf.
 */
package com.ralsavia.reader.util.logging;

import android.util.Log;

/**
 * Static logger of the app; every message goes to the "Ralsavia" tag.
 */
public final class AppLogger {

    private static final String TAG = "Ralsavia";

    private AppLogger() {
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Same debug level as debug(); the two methods are interchangeable.
     */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Short alias of error(), logging at error level.
     */
    public static void e(String message) {
        error(message);
    }
}
