/*
 * Pairs a batch id with raw bytes; the array is stored and returned by reference, so outside
 * changes to it show through.
 */
package com.adyen.services.posregister;

public class BatchSync {

    private String batchId;

    private byte[] batchData;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public byte[] getBatchData() {
        return batchData;
    }

    public void setBatchData(byte[] batchData) {
        this.batchData = batchData;
    }
}
