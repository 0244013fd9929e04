package com.adyen.library;

/**
 * Told the outcome of a refund: submitted, queued for a later sync, or failed.
 */
public interface RefundCompleteListener {

    public enum CompletedStatus {
        OK,
        QUEUED,
        ERROR,
        ERROR_BADCREDENTIALS
    }

    void onRefundComplete(CompletedStatus completedStatus, String message);
}
