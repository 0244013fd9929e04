/*
 * Builds a "start" request that carries the reader's device-info reply, encoded by the inherited
 * reader-bytes helper, together with the checkout's app and id.
 */
package com.fenvevo.merchant.Network.rpcActions.pinplus;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionReaderResponses;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.Collections;

import org.json.JSONObject;

public class rpcActionDeviceInfo extends rpcActionReaderResponses {

    /**
     * Starts the flow with the reader's device info
     *
     * @param data checkout
     * @param deviceInfoResponse the reader's device info
     */
    public rpcActionDeviceInfo(final CheckoutResponseData data,
                               final ReaderResponse deviceInfoResponse) {
        super("start");

        // The single reply is wrapped in a one-element list, so the shared encoder produces a
        // responses array of length one.
        addReaderBytes(Collections.singletonList(deviceInfoResponse));

        addCheckoutInfo(data);
    }

    /**
     * Copies the checkout's app and id into a nested "checkout" object.
     */
    private void addCheckoutInfo(final CheckoutResponseData data) {

        final JSONObject checkout = new JSONObject();

        jsonUtil.setString(checkout, "app", data.getApp());
        jsonUtil.setString(checkout, "id", data.getId());

        addKV("checkout", checkout);
    }
}
