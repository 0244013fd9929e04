/*
 * Carries a list of batches plus the credentials it inherits; setBatches and getBatchSyncList
 * share one field and keep the caller's list as given.
 */
package com.adyen.services.posregistersync;

import java.util.List;

/** Submits closed batches to the provider. */
public class BatchSyncRequest extends AbstractSyncRequest {

    private List<BatchSync> batchSyncList;

    public List<BatchSync> getBatchSyncList() {
        return batchSyncList;
    }

    public void setBatches(List<BatchSync> batches) {
        this.batchSyncList = batches;
    }
}
