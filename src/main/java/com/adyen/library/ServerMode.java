/*
 * Names four server modes and reads one from text.
 */
package com.adyen.library;

public enum ServerMode {
    LIVE, TEST, DEV, BETA;

    public static ServerMode fromString(String mode) {
        for (ServerMode serverMode : values()) {
            if (serverMode.name().equalsIgnoreCase(mode)) {
                return serverMode;
            }
        }
        // Matching ignores case, so "test" gives TEST. Null or unknown text falls back to LIVE.
        return LIVE;
    }
}
