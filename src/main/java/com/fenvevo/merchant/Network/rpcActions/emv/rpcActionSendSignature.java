/*
 * Builds the "send_signature" request, nesting the given signature object inside a "tx" object
 * rather than at the top level.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import org.json.JSONObject;

public class rpcActionSendSignature extends rpcActionEmvBase {

    public rpcActionSendSignature(final String transactionId, final JSONObject signature) {
        super("send_signature", transactionId);

        final JSONObject tx = new JSONObject();
        addKV(tx, "signature", signature);

        addKV("tx", tx);
    }
}
