/*
 * Login reply that adds an access-token accessor on top of rpcEventGetDetails behaviour.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

public class rpcEventLogin extends rpcEventGetDetails {

    public rpcEventLogin(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Null for error replies or when result.accesstoken is absent.
     */
    public String getAccessToken() {
        String accesstoken = null;
        if (!isError()) {
            accesstoken = jsonUtil.getString(jsonObject(), "result.accesstoken", null);
        }
        return accesstoken;
    }
}
