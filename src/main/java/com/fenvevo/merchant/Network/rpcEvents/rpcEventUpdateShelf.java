/*
 * Reply wrapper that reuses rpcEventCreateShelf behaviour unchanged.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventUpdateShelf extends rpcEventCreateShelf {
    public rpcEventUpdateShelf(JSONObject jsonObject) {
        super(jsonObject);
    }
}
