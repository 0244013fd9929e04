package com.fenvevo.android.logging;

/**
 * The level below which {@link Log} drops messages.
 */
public final class LogConfig {

    private static volatile int sLevel = android.util.Log.VERBOSE;

    private LogConfig() {
    }

    /**
     * @param level one of VERBOSE, DEBUG, INFO, WARN, ERROR (as {@link android.util.Log} names them)
     */
    public static void setLogLevel(String level) {
        switch (level.toUpperCase(java.util.Locale.US)) {
            case "VERBOSE": sLevel = android.util.Log.VERBOSE; break;
            case "DEBUG": sLevel = android.util.Log.DEBUG; break;
            case "INFO": sLevel = android.util.Log.INFO; break;
            case "WARN": sLevel = android.util.Log.WARN; break;
            case "ERROR": sLevel = android.util.Log.ERROR; break;
            default: throw new IllegalArgumentException("Unknown log level " + level);
        }
    }

    static boolean isLoggable(int level) {
        return level >= sLevel;
    }
}
