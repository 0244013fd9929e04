/*
 * Event carrying the kind of product being added. The no-argument constructor defaults the kind to
 * CUSTOM.
 */
package com.fenvevo.merchant.events;

import android.support.annotation.NonNull;

public class AddProductEvent {
    private final Type mType;

    public AddProductEvent() {
        mType = Type.CUSTOM;
    }

    public AddProductEvent(@NonNull Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    public enum Type {
        CUSTOM,
        DELIVERY,
        PICKUP
    }
}
