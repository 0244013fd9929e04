/*
 * Builds the createProduct request: the product's JSON with negative id entries removed, plus the
 * shelf id to place it on.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateProduct;

public class rpcActionCreateProduct extends rpcAction {

    // local constants
    public static final String sCommand = "createProduct";

    public rpcActionCreateProduct(int shelfId, kcProduct product) {

        super(sCommand,"product");

        // Every "id":-n pair in the product JSON, nested ones included, is dropped before sending;
        // product must be non-null.
        addKV("product", removeNegativeIds(product.toJson()));
        addKV("shelf_id", shelfId);
    }

    @Override
    public Class getEventClass() {
        return rpcEventCreateProduct.class;
    }

}
