package com.adyen.services.posregistersync;

/**
 * Who is syncing: the registered app (POS register), its terminal and the merchant account.
 */
public class SyncCredentials {

    private final String posRegisterId;
    private final String terminalId;
    private final String merchantAccount;

    public SyncCredentials(String posRegisterId, String terminalId, String merchantAccount) {
        this.posRegisterId = posRegisterId;
        this.terminalId = terminalId;
        this.merchantAccount = merchantAccount;
    }

    public String getPosRegisterId() {
        return posRegisterId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMerchantAccount() {
        return merchantAccount;
    }
}
