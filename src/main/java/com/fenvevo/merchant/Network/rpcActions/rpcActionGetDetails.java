/*
 * Fetches the current user's details from the user API; the request carries only the shared
 * fields.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;

public class rpcActionGetDetails extends rpcAction {

    // local constants
    private static final String sCommand = "getDetails";

    public rpcActionGetDetails() {
        super(sCommand,"user");
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetDetails.class;
    }
}
