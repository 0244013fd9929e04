package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;

import org.json.JSONObject;

/**
 * TxGW checkout action
 */
public abstract class rpcActionTxGwCheckout extends rpcAction {

    /**
     * Create a new action which starts the payment on the gateway.
     * @param endpoint - Endpoint for the rpc action (optional)
     * @param command - rpc command to call
     * @param checkoutResponseData - the basic data about checkout
     */
    public rpcActionTxGwCheckout(String endpoint, String command, CheckoutResponseData checkoutResponseData) {
        // endpoint may be null, as the Adyen and ecom start actions pass it. How a null endpoint
        // is handled is left to rpcAction.
        super(command, endpoint);

        addCheckoutResponseData(checkoutResponseData);
    }

    /**
     * Adds checkoutResponseData to the action
     * @param checkoutResponseData - Object with checkoutResponseData
     */
    private void addCheckoutResponseData(CheckoutResponseData checkoutResponseData){
        // Only app and id are sent, nested under "checkout". A null checkoutResponseData throws
        // NullPointerException here.
        JSONObject checkoutJson = new JSONObject();

        addKV(checkoutJson, "app", checkoutResponseData.getApp());
        addKV(checkoutJson, "id", checkoutResponseData.getId());

        addKV("checkout", checkoutJson);
    }
}
