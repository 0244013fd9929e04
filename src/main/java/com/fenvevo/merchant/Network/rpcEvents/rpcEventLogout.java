/*
 * Reply wrapper that keeps only base rpcEvent behaviour and adds no accessors.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventLogout extends rpcEvent {

    private static final String TAG = "rpcEventLogout";

    public rpcEventLogout(JSONObject resp) {
        super(resp);
    }
}
