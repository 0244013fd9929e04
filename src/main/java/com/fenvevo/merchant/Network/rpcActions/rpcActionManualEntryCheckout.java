/*
 * Starts a checkout from manually entered card details: the base adds the checkout app and id,
 * then the details go in as "card_detail". The base takes the endpoint first, so this calls
 * "start" on "manual_entry".
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;

public class rpcActionManualEntryCheckout extends rpcActionTxGwCheckout {
    private static final String sCommand = "start";

    public rpcActionManualEntryCheckout(String cardDetails, CheckoutResponseData checkoutResponseData) {
        super("manual_entry", sCommand, checkoutResponseData);
        addKV("card_detail", cardDetails);
    }

    @Override
    public Class getEventClass() {
        return rpcEventCheckout.class;
    }
}
