/*
 * Builds the deleteShelf request on the shelf API, sending the shelf id as "id" alongside the
 * shared fields.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;

public class rpcActionDeleteShelf extends rpcAction {

    // local constants
    private static final String sCommand = "deleteShelf";

    // id of the shelf to delete
    public rpcActionDeleteShelf(int shelfId) {

        super(sCommand, "shelf");

        // { "id" : … }
        addKV("id", shelfId);
    }

    @Override
    public Class getEventClass() {
        return rpcEventDeleteShelf.class;
    }
}
