/*
 * Returns the result's "otpToken" string, passing null as the default for a missing key.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

public class rpcEventGetDashboardToken extends rpcEvent {

    public rpcEventGetDashboardToken(final JSONObject response) {
        super(response);
    }

    public String getToken() {
        return jsonUtil.getString(getResultObject(), "otpToken", null);
    }
}
