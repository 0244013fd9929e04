/*
 * Builds the shelf from the result once, at construction; an error reply leaves it null.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;

import org.json.JSONObject;

public class rpcEventCreateShelf extends rpcEvent {

    protected kcShelf mSelf;

    public rpcEventCreateShelf(final JSONObject jo) {
        super(jo);
        mSelf = isError() ? null : new kcShelf(getResultObject());
    }

    public kcShelf getSelf() {
        return mSelf;
    }
}
