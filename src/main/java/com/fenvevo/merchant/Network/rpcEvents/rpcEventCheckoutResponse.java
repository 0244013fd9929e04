package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/**
 * Event parser for server responses to the checkout event.
 * The properties are the same as in the regular events.
 */

public class rpcEventCheckoutResponse extends rpcEvent {
    private static final String TAG = rpcEventCheckoutResponse.class.getSimpleName();

    /**
     * Adds nothing to rpcEvent. The error and result accessors are inherited.
     */
    public rpcEventCheckoutResponse(final JSONObject jo) {
        super(jo);
    }

}
