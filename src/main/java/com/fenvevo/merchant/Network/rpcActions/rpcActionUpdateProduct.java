/*
 * Sends a product with its prices to the "product" endpoint; the product's JSON passes through
 * removeNegativeIds before it goes out under "product".
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateProduct;

public class rpcActionUpdateProduct extends rpcAction {
    private static final String sCommand = "updateProductAndPrices";

    public rpcActionUpdateProduct(kcProduct product) {
        super(sCommand, "product");
        addKV("product", removeNegativeIds(product.toJson()));
    }

    @Override
    public Class getEventClass() {
        return rpcEventUpdateProduct.class;
    }
}
