/*
 * Reads an add-picture reply exactly like a product-creation reply.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventAddProductPicture extends rpcEventCreateProduct {

    public rpcEventAddProductPicture(final JSONObject jo) {
        super(jo);
    }
}
