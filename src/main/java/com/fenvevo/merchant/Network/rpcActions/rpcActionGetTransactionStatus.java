/*
 * Looks up a transaction's status on the payment API by its client-side unique id rather than the
 * server transaction id.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;

public class rpcActionGetTransactionStatus extends rpcAction {

    private static final String sCommand = "getTransactionStatus";

    public rpcActionGetTransactionStatus(String clientUniqueTxId) {

        super(sCommand, "payment");

        // client-side unique id of the transaction
        addKV("client_transaction_id", clientUniqueTxId);
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetTransactionStatus.class;
    }
}
