package com.adyen.services.posregistersync;

import java.util.Date;

/**
 * A batch, or the transactions of a batch, the phone holds for the provider.
 */
public class SyncItem {

    private String terminalId;
    private String batchId;
    private Date created;
    private boolean transaction;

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

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setTransaction(boolean transaction) {
        this.transaction = transaction;
    }

    /** @return true for transactions of a batch that is not closed yet */
    public boolean isPartial() {
        return transaction;
    }
}
