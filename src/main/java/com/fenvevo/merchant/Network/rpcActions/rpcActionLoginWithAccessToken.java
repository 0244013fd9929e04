/*
 * Logs in with an access token, sent as "accesstoken" after the base login fields.
 */
package com.fenvevo.merchant.Network.rpcActions;

public class rpcActionLoginWithAccessToken extends rpcActionLogin {

    public rpcActionLoginWithAccessToken(String accesstoken) {

        addKV("accesstoken",accesstoken);

    }
}
