package com.fenvevo.readerlib.model;

/**
 * Stored by ordinal in the preferences, so the order must not change.
 */
public enum ConnectionMode {
    CABLE,
    BLUETOOTH_SMART,
    BLUETOOTH_CLASSIC,
    NOT_SET
}
