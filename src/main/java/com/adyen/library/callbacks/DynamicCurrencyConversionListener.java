/*
 * Tells the app of a currency conversion offer and then whether it was accepted or rejected.
 */
package com.adyen.library.callbacks;

public interface DynamicCurrencyConversionListener {

    void onDynamiCurrencyConversionRequested(DynamiCurrencyConversionRequest request);

    void onDccAccepted();

    void onDccRejected();
}
