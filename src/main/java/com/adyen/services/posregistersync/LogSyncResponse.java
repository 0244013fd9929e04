package com.adyen.services.posregistersync;

/** The provider's answer to a log upload. */
public class LogSyncResponse {

    public enum LogSyncStatus {
        ACCEPTED
    }

    private LogSyncStatus status;

    public LogSyncStatus getStatus() {
        return status;
    }

    public void setStatus(LogSyncStatus status) {
        this.status = status;
    }
}
