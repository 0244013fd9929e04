/*
 * Builds the "select_app" request for a transaction, passing the reader command map as a JSON
 * object under the reader parameter.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import java.util.Map;

import org.json.JSONObject;

/**
 * Action used to select an app.
 */
public class rpcActionAppSelection extends rpcActionEmvBase {

    public rpcActionAppSelection(final String txId, final Map<String, Object> readerCommand) {
        super("select_app", txId);
        addKV(PARAM_READER, new JSONObject(readerCommand));
    }
}
