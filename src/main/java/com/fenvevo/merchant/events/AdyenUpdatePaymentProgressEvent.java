/*
 * Event carrying one payment progress state from the poster to its subscribers; the getter returns
 * the value given at construction.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.adyen.PaymentProgressState;

public class AdyenUpdatePaymentProgressEvent {
    private PaymentProgressState mPaymentProgressState;

    public AdyenUpdatePaymentProgressEvent(PaymentProgressState paymentProgressState) {
        mPaymentProgressState = paymentProgressState;
    }

    public PaymentProgressState getPaymentProgressState() {
        return mPaymentProgressState;
    }
}
