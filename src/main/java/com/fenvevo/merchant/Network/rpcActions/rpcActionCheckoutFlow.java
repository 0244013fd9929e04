package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckoutResponse;

/**
 * Starts the checkout flow for the current order total.
 */
public class rpcActionCheckoutFlow extends rpcAction {

    // local constants
    private static final String sCommand = "checkoutFlow";

    public rpcActionCheckoutFlow() {
        super(sCommand, "payment");

        // check if we need to add affiliate key, etc to the call
        if (mUserModel.APIInformation().isApiInformationPopulated()) {
            addAffiliateInfo(false);
        }

        // add order total information
        addKV("transaction_value", OrderModel.Instance().getGrossAmount());
    }

    @Override
    public Class getEventClass() {
        return rpcEventCheckoutResponse.class;
    }
}
