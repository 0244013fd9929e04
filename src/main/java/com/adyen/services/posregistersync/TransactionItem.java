/*
 * Bean for one transaction: terminal, batch and transaction ids locate it, and transactionData
 * holds its raw bytes. status, batchNumber and tenderReference have getters only and nothing here
 * assigns them. It is the element type of the list in TransactionSyncRequest.
 */
package com.adyen.services.posregistersync;

/**
 * A transaction of a terminal batch, to be submitted to the provider.
 */
public class TransactionItem {

    private String terminalId;
    private String batchId;
    private String transactionId;
    /**
     * The caller's array is kept itself, so later writes to it show through the getter.
     */
    private byte[] transactionData;
    private String status;
    private String batchNumber;
    private String tenderReference;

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

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public byte[] getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(byte[] transactionData) {
        this.transactionData = transactionData;
    }

    public String getStatus() {
        return status;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getTenderReference() {
        return tenderReference;
    }
}
