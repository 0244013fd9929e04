/*
 * Adds batch and transaction ids, a scope text, a flag and two lists to the credentials it
 * inherits. batchId, transactionId and syncScope can only be set. includeGenericConfig can only be
 * read and is assigned nowhere here, so it reads null. Both lists are kept as the caller's own
 * objects.
 */
package com.adyen.services.posregistersync;

import java.util.List;

/**
 * Asks the provider what to do with the batches the phone holds, and for new terminal updates.
 */
public class SyncActionRequest extends AbstractSyncRequest {

    private String batchId;
    private String transactionId;
    private String syncScope;
    /**
     * A String rather than a boolean, and no member of this class assigns it.
     */
    private String includeGenericConfig;
    private List<SyncItem> syncItems;
    /**
     * One entry per brand and model the phone already has, each with its version.
     */
    private List<ExistingGenericConfigItem> existingConfigItems;

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setSyncScope(String syncScope) {
        this.syncScope = syncScope;
    }

    public String getIncludeGenericConfig() {
        return includeGenericConfig;
    }

    public List<SyncItem> getSyncItems() {
        return syncItems;
    }

    public void setSyncItems(List<SyncItem> syncItems) {
        this.syncItems = syncItems;
    }

    public List<ExistingGenericConfigItem> getExistingConfigItems() {
        return existingConfigItems;
    }

    public void setExistingConfigItems(List<ExistingGenericConfigItem> existingConfigItems) {
        this.existingConfigItems = existingConfigItems;
    }
}
