/*
 * Sends a shelf to the "shelf" endpoint: the shelf writes its fields into an empty root object,
 * which is sent as "shelf". Replies are read as rpcEventUpdateShelf.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;

import org.json.JSONObject;

public class rpcActionUpdateShelf extends rpcAction {
    private static final String sCommand = "updateShelf";

    public rpcActionUpdateShelf(kcShelf shelf) {
        super(sCommand, "shelf");
        JSONObject root = new JSONObject();
        shelf.toJson(root);
        addKV("shelf", root);
    }

    @Override
    public Class getEventClass() {
        return rpcEventUpdateShelf.class;
    }
}
