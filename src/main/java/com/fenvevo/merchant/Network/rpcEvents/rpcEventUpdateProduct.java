/*
 * Reply wrapper that reuses rpcEventCreateProduct behaviour unchanged, adding no members.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventUpdateProduct extends rpcEventCreateProduct {
    public rpcEventUpdateProduct(JSONObject jsonObject) {
        super(jsonObject);
    }
}
