/*
 * Static logging front end that checks LogConfig's level before each call to android.util.Log, so
 * messages below the set level never reach the system log. Each level has a tag-less overload that
 * uses DEFAULT_TAG and a tagged one that does the check. The error level also takes a Throwable.
 */
package com.fenvevo.android.logging;

/**
 * The app's own logging: static calls over {@link android.util.Log}, dropped below the
 * level that {@link LogConfig#setLogLevel(String)} sets.
 */
public final class Log {

    /** Marks a class that logs through this one. */
    public interface Logger {
    }

    /**
     * Tag used by every overload that is called without one.
     */
    static final String DEFAULT_TAG = "App";

    private Log() {
    }

    /**
     * True only when the level is VERBOSE, since VERBOSE is the lowest level; callers can use it
     * to skip verbose-only work.
     */
    public static boolean isVerbose() {
        return LogConfig.isLoggable(android.util.Log.VERBOSE);
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (LogConfig.isLoggable(android.util.Log.VERBOSE)) {
            // String.valueOf logs a null message as the text "null".
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (LogConfig.isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (LogConfig.isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (LogConfig.isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (LogConfig.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg, Throwable tr) {
        e(DEFAULT_TAG, msg, tr);
    }

    /**
     * Unlike the other levels, this overload passes the Throwable on, so its stack trace is logged
     * too.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (LogConfig.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
