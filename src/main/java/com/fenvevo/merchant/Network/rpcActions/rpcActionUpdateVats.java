/*
 * Sends the given VAT array unchanged as "vats" in an "updateVats" call on the "common" endpoint,
 * read back as rpcEventUpdateVats.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateVats;

import org.json.JSONArray;

public class rpcActionUpdateVats extends rpcAction {
    private static final String sCommand = "updateVats";

    public rpcActionUpdateVats(JSONArray vats) {
        super(sCommand, "common");
        addKV("vats", vats);
    }

    @Override
    public Class getEventClass() {
        return rpcEventUpdateVats.class;
    }
}
