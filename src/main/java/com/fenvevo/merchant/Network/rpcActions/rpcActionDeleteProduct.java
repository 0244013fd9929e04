/*
 * Builds the deleteProduct request on the product API, identifying the product by its id alone.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;

public class rpcActionDeleteProduct extends rpcAction {

    // local constants
    private static final String sCommand = "deleteProduct";

    // product whose id is sent for deletion
    public rpcActionDeleteProduct(kcProduct product) {

        // The product argument must be non-null, since its id is read once the shared fields are
        // set.
        super(sCommand, "product");

        // { "id" : 1111 }
        addKV("id", product.getId());

    }

    @Override
    public Class getEventClass() {
        return rpcEventDeleteProduct.class;
    }
}
