/*
 * Reports the outcome of a synchronise call as Successful or Error, with an optional error message
 * and a list of batch syncs, and renders it as text through summarise. requestReference has a
 * setter but no getter, so summarise is the only place in this class that reads it.
 */
package com.adyen.services.posregister;

import java.util.List;

public class SynchroniseResponse {
    
    private String requestReference;
    private SynchroniseStatus status;
    private String errorMessage;
    private List<BatchSync> batchSyncs;
   
    /**
     * status stays null until set, and summarise then prints null for it.
     */
    public static enum SynchroniseStatus {
        Successful, Error
    };
    
    public SynchroniseResponse() {}
    
    public void setRequestReference(String requestReference) {
        this.requestReference = requestReference;
    }
    
    public SynchroniseStatus getStatus() {
        return status;
    }
    public void setStatus(SynchroniseStatus status) {
        this.status = status;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String summarise() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nSynchroniseResponse\n");
        sb.append("-------------------\n");
        sb.append("Request Reference              : " + requestReference + "\n");
        sb.append("Synchronise Status             : " + status + "\n");
        // Empty messages are skipped as well as null ones, so a message of "" adds no error line.
        if ((errorMessage != null) && (errorMessage.length() != 0))
            sb.append("Error Message                  : " + errorMessage + "\n");
        if (batchSyncs != null) {
            for(BatchSync bs : batchSyncs) {
                // Each batch prints its id and the length of its data array, so every BatchSync in
                // the list needs non-null batch data before summarise runs.
                sb.append("  batchSync          : " + bs.getBatchId() + ", size" + bs.getBatchData().length + "\n");
            }
        }
        return sb.toString();
    }

    public List<BatchSync> getBatchSyncs() {
        return batchSyncs;
    }

    public void setBatchSyncs(List<BatchSync> batchSyncs) {
        this.batchSyncs = batchSyncs;
    }

    
}
