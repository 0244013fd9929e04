/*
 * Requests a token from the auth API with the getOtp method.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDashboardToken;

public class rpcActionGetDashboardToken extends rpcAction {

    // local constants
    private static final String sCommand = "getOtp";

    public rpcActionGetDashboardToken() {
        // The shared fields are filled first, so getAccessToken below reads the user model set up
        // by the base constructor.
        super(sCommand, "auth");

        // without an access token, identify the client instead
        if (getAccessToken() == null) {
            addKV("client_id", "android");
            addKV("client_secret", "YOUR_CLIENT_SECRET");
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetDashboardToken.class;
    }
}
