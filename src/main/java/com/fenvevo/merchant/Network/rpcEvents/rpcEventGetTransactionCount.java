/*
 * Reads "result.count" from the whole reply, returning 0 for an error reply, so 0 alone doesn't
 * show whether the call failed.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

public class rpcEventGetTransactionCount extends rpcEvent {
    private static final String TAG = rpcEventGetTransactionCount.class.getSimpleName();

    public rpcEventGetTransactionCount(final JSONObject jo) {
        super(jo);
    }

    public int getCount() {
        return !isError() ? jsonUtil.getInt(jsonObject(), "result.count") : 0;
    }
}
