/*
 * Sends a "logout" command with no parameters to the "auth" endpoint; the reply is read as a plain
 * rpcEvent.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

public class rpcActionLogout extends rpcAction {
    private static final String sCommand = "logout";

    public rpcActionLogout() {
        super(sCommand, "auth");
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEvent.class;
    }
}
