package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventConfirmCheckout;

/**
 * Confirms a transaction with its new status.
 */
public class rpcActionConfirmCheckout extends rpcAction {

    // local constants
    private static final String sCommand = "confirmCheckout";

    // transaction_id of the transaction to confirm
    // new status of the transaction, sent as its code
    public rpcActionConfirmCheckout(int transactionId, TransactionStatus newStatus) {
        super(sCommand, "payment");

        // { "transaction_id" : 11111}
        addKV("transaction_id", transactionId);

        // { "status" : "0" }
        addKV("status", Integer.toString(newStatus.getCode()));
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventConfirmCheckout.class;
    }
}
