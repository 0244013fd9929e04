/*
 * Reads a cancel-checkout reply with the checkout accessors unchanged.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

public class rpcEventCancelCheckout extends rpcEventCheckout {

    public rpcEventCancelCheckout(final JSONObject jo) {
        super(jo);
    }
}
