package com.fenvevo.adyen;

import com.adyen.library.callbacks.SignatureRequest;

/**
 * Receives the progress and the outcome of a {@link PaymentTask}.
 */
public interface PaymentListener {

    void onPaymentComplete(AdyenResponse adyenResponse);

    void onPaymentProgressStateChanged(PaymentProgressState paymentProgressState);

    void onSignatureRequested(SignatureResponseHandler signatureResponseHandler,
                              SignatureRequest signatureRequest);

    void onError(AdyenError error);
}
