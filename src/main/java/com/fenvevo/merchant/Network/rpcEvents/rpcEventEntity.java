/*
 * Builds the typed entity once in the constructor: an error reply gets the no-argument factory's
 * instance, otherwise the result object goes to the other factory.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcEntity;

import org.json.JSONObject;

abstract public class rpcEventEntity<T extends kcEntity> extends rpcEvent {
    private final T mSelf;

    abstract T newInstance();

    abstract T newInstance(Object object);

    public rpcEventEntity(final JSONObject jo) {
        super(jo);
        mSelf = isError() ? newInstance() : newInstance(getResultObject());
    }

    public T getSelf() {
        return mSelf;
    }
}
