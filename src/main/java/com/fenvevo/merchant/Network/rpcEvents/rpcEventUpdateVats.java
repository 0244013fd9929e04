/*
 * Reuses rpcEventGetVats parsing, so the result array is read as VAT entries.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventUpdateVats extends rpcEventGetVats {

    public rpcEventUpdateVats(JSONObject jsonObject) {
        super(jsonObject);
    }
}
