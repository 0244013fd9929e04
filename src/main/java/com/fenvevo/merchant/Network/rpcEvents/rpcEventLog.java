/*
 * Wraps a reply JSON object with only base rpcEvent behaviour, adding no accessors.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventLog extends rpcEvent {
    public rpcEventLog(JSONObject jsonObject) {
        super(jsonObject);
    }
}
