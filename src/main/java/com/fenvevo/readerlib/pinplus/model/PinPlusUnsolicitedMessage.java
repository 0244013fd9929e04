/*
 * Holds the command id and notification id of a notification the reader sends unprompted; the
 * static helper pulls the notification id out of a raw payload.
 */
package com.fenvevo.readerlib.pinplus.model;

/**
 * A notification the reader sends on its own (module 0x81). The payload is module, command and
 * the notification id.
 */
public class PinPlusUnsolicitedMessage {

    private static final int NOTIFICATION_ID_POSITION = 2;

    private final int mCommandId;
    private final int mNotificationId;

    public PinPlusUnsolicitedMessage(int commandId, int notificationId) {
        mCommandId = commandId;
        mNotificationId = notificationId;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    /**
     * Reads byte 2 as unsigned, so 0xFF gives 255 rather than -1. Example: payload 81 05 2A gives
     * 42. A null payload or one shorter than three bytes throws IllegalArgumentException.
     */
    public static int getNotificationIdFromPayload(byte[] payload) {
        if (payload == null || payload.length <= NOTIFICATION_ID_POSITION) {
            throw new IllegalArgumentException("Payload too short for a notification id");
        }
        return payload[NOTIFICATION_ID_POSITION] & 0xFF;
    }

    @Override
    public String toString() {
        return "PinPlusUnsolicitedMessage{mCommandId=" + mCommandId + ", mNotificationId=" + mNotificationId + '}';
    }
}
