/*
 * Sends the getVats request to the common API with only the shared fields.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;

public class rpcActionGetVats extends rpcAction {

    // local constants
    private static final String sCommand = "getVats";

    public rpcActionGetVats() {
        super(sCommand, "common");
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetVats.class;
    }
}
