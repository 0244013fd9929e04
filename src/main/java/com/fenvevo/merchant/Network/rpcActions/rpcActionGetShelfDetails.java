/*
 * Fetches shelf details from the shelf API; the request holds only the shared fields.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetShelfDetails;

public class rpcActionGetShelfDetails extends rpcAction {

    // local constants
    private static final String sCommand = "getShelfDetails";

    public rpcActionGetShelfDetails() {
        super(sCommand, "shelf");
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetShelfDetails.class;
    }
}
