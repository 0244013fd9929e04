/*
 * Requests receipt URLs for one transaction code from the common API, using a literal method name
 * instead of a constant.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetReceiptUrls;

public class rpcActionGetReceiptUrls extends rpcAction {

    public rpcActionGetReceiptUrls(String transactionCode) {

        super("receiptUrls", "common");
        addKV("transaction_code", transactionCode);
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventGetReceiptUrls.class;
    }
}
