/*
 * Supplies the product factories for the entity base: a blank product for error replies, or one
 * built from the result cast to JSONObject.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcProduct;

import org.json.JSONObject;

public class rpcEventGetProduct extends rpcEventEntity<kcProduct> {

    public rpcEventGetProduct(final JSONObject jo) {
        super(jo);
    }

    @Override
    kcProduct newInstance() {
        return new kcProduct();
    }

    @Override
    kcProduct newInstance(Object object) {
        return new kcProduct((JSONObject) object);
    }
}
