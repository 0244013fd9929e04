package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

public class rpcActionTxGwStartAdyenCheckout extends rpcActionTxGwCheckout {

    /**
     * Create a new action which starts the payment on the gateway.
     *
     * @param checkoutResponseData - the basic data about checkout
     */
    public rpcActionTxGwStartAdyenCheckout(CheckoutResponseData checkoutResponseData) {
        // Uses a null endpoint and the "start" command, and the reply is parsed as an EMV server
        // response like the ecom start.
        super(null, "start", checkoutResponseData);
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventEmvServerResponse.class;
    }
}
