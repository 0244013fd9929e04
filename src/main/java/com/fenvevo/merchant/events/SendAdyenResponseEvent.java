/*
 * Payment event carrying an Adyen response and a signature JSON object, along with the progress
 * handler passed to PaymentEvent. The signature is marked nullable, so subscribers must handle a
 * missing one.
 */
package com.fenvevo.merchant.events;

import android.support.annotation.Nullable;

import com.fenvevo.adyen.AdyenResponse;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

import org.json.JSONObject;

public class SendAdyenResponseEvent extends PaymentEvent {
    private final AdyenResponse mAdyenResponse;
    private final JSONObject mSignature;

    public SendAdyenResponseEvent(AdyenResponse adyenResponse, @Nullable JSONObject signature, RpcEventProgressHelper.RpcEventHandler handler) {
        super(handler);
        mAdyenResponse = adyenResponse;
        mSignature = signature;
    }

    public AdyenResponse getAdyenResponse() {
        return mAdyenResponse;
    }

    public JSONObject getSignature() {
        return mSignature;
    }
}
