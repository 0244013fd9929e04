/*
 * Wraps a delete-product reply, using only the base error getters.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventDeleteProduct extends rpcEvent {

    public rpcEventDeleteProduct(final JSONObject jo) {
        super(jo);
    }
}
