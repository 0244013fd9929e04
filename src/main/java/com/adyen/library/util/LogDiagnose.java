/*
 * Every public method writes one line to the Android log at its own level, then hands the message
 * to the private store step. When the event is kept, store forwards it to Util.logDiagnose along
 * with the caller's stack frame from getTimestamp. Many methods are only aliases: logException and
 * error go to logError, info and log go to logInfo, and infoEvent, reportEvent, logDiagnose and
 * logTransactionStarted go to logEvent. Changing a target method therefore changes all of its
 * aliases.
 */
package com.adyen.library.util;

import android.util.Log;

import com.adyen.services.posregistersync.DiagnoseSyncRequest.EventType;

/**
 * Library logging: writes to the Android log and keeps diagnose events in the log table. The last
 * argument marks the stored event with the terminal id (Util.logDiagnose). Events and errors are
 * always stored, plain info and warning lines only when that argument is set.
 */
public final class LogDiagnose {

    private LogDiagnose() {
    }

    public static void logError(String tag, String message, Throwable e, boolean send) {
        Log.e(tag, message, e);
        // The stored text gets the stack trace appended after a space; with a null throwable only
        // the message is stored.
        store(tag, message + (e != null ? " " + Log.getStackTraceString(e) : ""), EventType.EXCEPTION, send, true);
    }

    public static void logException(String tag, String message, Throwable e, boolean send) {
        logError(tag, message, e, send);
    }

    public static void error(String tag, String message, Throwable e, boolean send) {
        logError(tag, message, e, send);
    }

    public static void logWarning(String tag, String message, boolean send) {
        Log.w(tag, message);
        store(tag, message, EventType.VARIOUS, send, send);
    }

    public static void logInfo(String tag, String message, boolean send) {
        Log.i(tag, message);
        store(tag, message, EventType.VARIOUS, send, send);
    }

    public static void info(String tag, String message, boolean send) {
        logInfo(tag, message, send);
    }

    public static void log(String tag, String message, boolean send) {
        logInfo(tag, message, send);
    }

    public static void debug(String tag, String message, boolean send) {
        Log.d(tag, message);
        // Debug lines follow the same rule as info and warning lines: they are stored only when
        // send is true.
        store(tag, message, EventType.VARIOUS, send, send);
    }

    public static void logEvent(String tag, String message, EventType eventType, boolean send) {
        // Only the Android line is prefixed with the type name, for example "EXCEPTION: failed".
        // The stored message keeps no prefix because the type is passed separately.
        Log.i(tag, eventType + ": " + message);
        store(tag, message, eventType, send, true);
    }

    public static void infoEvent(String tag, String message, EventType eventType, boolean send) {
        logEvent(tag, message, eventType, send);
    }

    public static void reportEvent(String tag, String message, EventType eventType, boolean send) {
        logEvent(tag, message, eventType, send);
    }

    public static void logDiagnose(String tag, String message, EventType eventType, boolean send) {
        logEvent(tag, message, eventType, send);
    }

    public static void logTransactionStarted(String tag, String message, EventType eventType, boolean send) {
        logEvent(tag, message, eventType, send);
    }

    public static void debugEvent(String tag, String message, EventType eventType, boolean send) {
        Log.d(tag, eventType + ": " + message);
        store(tag, message, eventType, send, true);
    }

    /**
     * @return the stack frame of the code that called into the logger, or null when none is found.
     */
    public static StackTraceElement getTimestamp() {
        // Scans from the top of the stack and returns the first frame outside this class, Thread
        // and dalvik. classes. This skips the getStackTrace frames and every LogDiagnose frame, so
        // aliases such as error, logError and store never appear. A caller of logInfo therefore
        // gets its own frame back. The method returns null only if every frame is filtered out.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(LogDiagnose.class.getName()) && !className.equals(Thread.class.getName())
                    && !className.startsWith("dalvik.")) {
                return element;
            }
        }
        return null;
    }

    /**
     * When keep is false the line has already gone to the Android log, so skipping the store loses
     * only the kept event.
     */
    private static void store(String tag, String message, EventType eventType, boolean send, boolean keep) {
        if (keep) {
            Util.logDiagnose(message, tag, eventType, send, getTimestamp());
        }
    }
}
