/*
 * Forwards debug, error and warning messages to android.util.Log under one fixed tag. Null
 * messages become the text "null", so toString never fails on them. Each call first hands the
 * message to logToFile.
 */
package org.quarorex.util;

/**
 * Its a convenient wrapper of {@link android.util.Log} with nullsafe functionality
 */
public class Log {

    public static final boolean isDebugLogEnabled = false;

    private static Object nullSafe(Object message) {
        return message == null ? "null" : message;
    }

    private static void logToFile(Object message) {
    }

    public static void d(Object message) {
        logToFile(message);
        android.util.Log.d("123", nullSafe(message).toString());
    }

    public static void e(Object e) {
        logToFile(e);
        android.util.Log.e("123", nullSafe(e).toString());
    }

    /**
     * tr must not be null, because its stack trace is read before anything is logged.
     */
    public static void e(Object e, Throwable tr) {
        logToFile(e);
        logToFile(tr.getStackTrace());
        android.util.Log.e("123", nullSafe(e).toString(), tr);
    }

    public static void w(Object e) {
        logToFile(e);
        android.util.Log.w("123", nullSafe(e).toString());
    }

    public static void w(Object e, Throwable tr) {
        logToFile(e);
        logToFile(tr.getStackTrace());
        android.util.Log.w("123", nullSafe(e).toString(), tr);
    }
}
