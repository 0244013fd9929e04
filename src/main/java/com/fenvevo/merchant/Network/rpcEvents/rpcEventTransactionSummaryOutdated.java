/*
 * Keeps the result object from construction and reports its outdated flag on request.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

public class rpcEventTransactionSummaryOutdated extends rpcEvent {
    private static final String TAG = rpcEventTransactionSummaryOutdated.class.getSimpleName();
    private JSONObject response = null;

    public rpcEventTransactionSummaryOutdated(JSONObject jsonObject) {
        super(jsonObject);
        // The cast means a result that is not a JSONObject throws ClassCastException here.
        response = (JSONObject) jsonUtil.getObject(jsonObject, "result");
    }

    public boolean getTransactionOutdated() {
        return jsonUtil.getBool(this.response, "outdated");
    }
}
