/*
 * Abstract base for login requests to the "auth" endpoint that adds client locale fields and, in
 * SDK mode, the affiliate key as "sdk_key"; subclasses add the credentials, and replies are read
 * as rpcEventLogin.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;

import java.util.Locale;

public abstract class rpcActionLogin extends rpcAction {
    private  static final String sCommand = "login";

    public rpcActionLogin() {
        super(sCommand, "auth");

        //Client language and locale settings
        addKV("locale", Locale.getDefault().toString());

        // Both locale and language carry the full default locale string, for example "en_US".
        addKV("language", Locale.getDefault().toString());

        if(CoreState.isSDK()){
            addKV("sdk_key", mUserModel.APIInformation().getAffiliateKey());
        }

    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventLogin.class;
    }
}
