/*
 * Wraps a delete-shelf reply, using only the base error getters.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventDeleteShelf extends rpcEvent {

    public rpcEventDeleteShelf(final JSONObject jo) {
        super(jo);
    }
}
