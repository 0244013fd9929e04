package com.fenvevo.adyen;

/**
 * Result of registering the merchant with the library.
 */
public interface AdyenRegistrationListener {

    void onRegistered(AdyenClient adyenClient);

    void onError(AdyenError error);
}
