package com.adyen.services.posregistersync;

/**
 * Base of the sync service requests: they are made for one POS register, terminal and merchant account.
 */
public abstract class AbstractSyncRequest {

    private SyncCredentials syncCredentials;

    public void setSyncCredentials(SyncCredentials syncCredentials) {
        this.syncCredentials = syncCredentials;
    }

    public String getPosRegisterId() {
        return syncCredentials != null ? syncCredentials.getPosRegisterId() : null;
    }

    public String getTerminalId() {
        return syncCredentials != null ? syncCredentials.getTerminalId() : null;
    }

    public String getMerchantAccount() {
        return syncCredentials != null ? syncCredentials.getMerchantAccount() : null;
    }
}
