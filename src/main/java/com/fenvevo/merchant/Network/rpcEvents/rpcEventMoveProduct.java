/*
 * Reply wrapper that exposes one shelf id from the result.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

public class rpcEventMoveProduct extends rpcEvent {

    protected final String mShelfId;

    public rpcEventMoveProduct(JSONObject jsonObject) {
        super(jsonObject);
        // Read once at construction; an error reply or missing shelfId gives the empty string.
        mShelfId = isError() ? "" : jsonUtil.getString(getResultObject(), "shelfId", "");
    }

    public String getShelfId() { return mShelfId; }
}
