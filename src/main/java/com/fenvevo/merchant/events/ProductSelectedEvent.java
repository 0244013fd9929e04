/*
 * Immutable event carrying the selected product, which getProduct returns unchanged.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.kcProduct;

public class ProductSelectedEvent {

    private final kcProduct mProduct;

    public ProductSelectedEvent(kcProduct product) {
        mProduct = product;
    }

    public kcProduct getProduct() {
        return mProduct;
    }
}
