/*
 * Immutable event carrying a single result string, which getResult returns unchanged.
 */
package com.fenvevo.merchant.events;

public class CheckoutScreensReceivedEvent {
    private final String mResult;

    public CheckoutScreensReceivedEvent(final String result) {
        mResult = result;
    }

    public String getResult() {
        return mResult;
    }
}
