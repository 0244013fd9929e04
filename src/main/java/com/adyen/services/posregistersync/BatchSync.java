/*
 * Bean for one batch: terminal and batch ids, the raw data bytes, a status and a batch number.
 * status and batchNumber have getters only, and nothing here assigns them.
 */
package com.adyen.services.posregistersync;

/**
 * A closed batch of a terminal, to be submitted to the provider.
 */
public class BatchSync {

    private String terminalId;
    private String batchId;
    /**
     * Holds the caller's array itself, so later writes to it change what is read back.
     */
    private byte[] syncToProcessorData;
    private String status;
    private String batchNumber;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public byte[] getSyncToProcessorData() {
        return syncToProcessorData;
    }

    public void setSyncToProcessorData(byte[] syncToProcessorData) {
        this.syncToProcessorData = syncToProcessorData;
    }

    public String getStatus() {
        return status;
    }

    public String getBatchNumber() {
        return batchNumber;
    }
}
