package com.ralsavia.reader.util.debug;

import android.util.Log;

/**
 * Debug checks. A failed check is logged with the caller's stack trace and never throws, so the
 * caller goes on with its own fallback.
 */
public final class ReaderChecks {

    private static final String TAG = "Ralsavia";

    private ReaderChecks() {
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            fail(message);
        }
    }

    public static void check(Object object) {
        checkNotNull(object, "Unexpected null value");
    }

    public static void verify(Object object) {
        checkNotNull(object, "Unexpected null value");
    }

    public static void checkNotNull(Object object) {
        checkNotNull(object, "Unexpected null value");
    }

    public static void checkNotNull(Object object, String message) {
        if (object == null) {
            fail(message);
        }
    }

    public static void assertNotNull(Object object) {
        checkNotNull(object, "Unexpected null value");
    }

    private static void fail(String message) {
        Log.e(TAG, "Check failed: " + message, new IllegalStateException(message));
    }
}
