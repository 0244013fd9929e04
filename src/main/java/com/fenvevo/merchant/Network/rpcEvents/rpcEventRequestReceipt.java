/*
 * Reply wrapper that adds nothing to base rpcEvent behaviour.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventRequestReceipt extends rpcEvent {
    public rpcEventRequestReceipt(JSONObject jsonObject) {
        super(jsonObject);
    }
}
