/*
 * Builds the cancelCheckout request on the payment API for one transaction id, adding only
 * transaction_id to the shared fields.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventCancelCheckout;

public class rpcActionCancelCheckout extends rpcAction {

    // local constants
    private static final String sCommand = "cancelCheckout";

    // transaction_id of the transaction to cancel
    public rpcActionCancelCheckout(int transId) {
        super(sCommand, "payment");

        addKV("transaction_id", transId);
    }

    @Override
    public Class getEventClass() {
        return rpcEventCancelCheckout.class;
    }
}
