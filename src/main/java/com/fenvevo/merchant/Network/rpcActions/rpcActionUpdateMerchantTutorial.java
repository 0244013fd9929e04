/*
 * Sends "merchantTutorialUpdate" to the "payment" endpoint, with every key in the given Params
 * added as a top-level parameter with its value. Replies are read as rpcEventCheckoutResponse.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckoutResponse;
import com.fenvevo.merchant.serverdriven.model.Params;

public class rpcActionUpdateMerchantTutorial extends rpcAction {

    private static final String sCommand = "merchantTutorialUpdate";

    public rpcActionUpdateMerchantTutorial(Params tutorial) {
        super(sCommand, "payment");
        for (String key : tutorial.getKeys()) {
            addKV(key, tutorial.get(key));
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventCheckoutResponse.class;
    }}
