/*
 * Builds the createShelf request on the shelf API, sending the new shelf name alongside the shared
 * fields.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;

public class rpcActionCreateShelf extends rpcAction {

    // local constants
    private static final String sCommand = "createShelf";

    // name of shelf to create
    public rpcActionCreateShelf(String name) {
        super(sCommand, "shelf");

        // { "name": "…" }
        addKV("name", name);

    }

    @Override
    public Class getEventClass() {
        return rpcEventCreateShelf.class;
    }
}
