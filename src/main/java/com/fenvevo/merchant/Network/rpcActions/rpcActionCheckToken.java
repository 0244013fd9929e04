/*
 * Asks the auth API whether the stored access token is valid; it sends only the shared fields and
 * pairs with the base rpcEvent.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

public class rpcActionCheckToken extends rpcAction {

    // local constants
    private static final String sCommand = "accesstokenIsValid";

    public rpcActionCheckToken() {
        super(sCommand,"auth");
    }

    @Override
    public Class getEventClass() {
        return rpcEvent.class;
    }
}
