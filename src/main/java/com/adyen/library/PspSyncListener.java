package com.adyen.library;

/**
 * Follows a sync of the stored batches, transactions and terminal updates with the payment provider.
 */
public interface PspSyncListener {

    public enum ProcessStatus {
        SYNCACTION,
        ERROR_SYNCACTION,
        IDENTIFY,
        ERROR_IDENTIFY,
        SYNCDEVICE,
        ERROR_SYNCDEVICE
    }

    public enum CompletedStatus {
        COMPLETED,
        COMPLETED_ERROR,
        COMPLETED_TIMEOUT,
        COMPLETED_TIMEOUT_ERROR
    }

    void onProgress(ProcessStatus processStatus, String message);

    void onPspSyncComplete(CompletedStatus completedStatus, String message);

    void onCancelled();
}
