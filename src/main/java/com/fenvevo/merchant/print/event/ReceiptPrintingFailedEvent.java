/*
 * Immutable event that carries a Reason, which itself wraps only the int message id given to its
 * constructor; both values are read back unchanged through their getters.
 */
package com.fenvevo.merchant.print.event;

public class ReceiptPrintingFailedEvent {

    private final Reason mReason;

    public ReceiptPrintingFailedEvent(Reason reason) {
        mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }

    /**
     * Why printing failed, as a string resource to show.
     */
    public static class Reason {
        private final int mMessageId;

        public Reason(int messageId) {
            mMessageId = messageId;
        }

        public int getMessageId() {
            return mMessageId;
        }
    }
}
