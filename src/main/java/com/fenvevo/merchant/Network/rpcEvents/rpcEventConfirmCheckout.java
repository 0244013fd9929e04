/*
 * Reads a confirm-checkout reply with the transaction-status getters unchanged.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventConfirmCheckout extends rpcEventGetTransactionStatus {

    public rpcEventConfirmCheckout(final JSONObject jo) {
        super(jo);
    }
}
