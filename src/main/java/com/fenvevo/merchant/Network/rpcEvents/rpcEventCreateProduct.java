/*
 * Reads a create-product reply as a product entity, like a lookup.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventCreateProduct extends rpcEventGetProduct {

    public rpcEventCreateProduct(final JSONObject jo) {
        super(jo);
    }
}
