package com.adyen.library.callbacks;

public interface PinDigitEnteredListener {

    /**
     * @param pinDigitCount the number of PIN digits entered so far
     */
    void onPinDigitEntered(int pinDigitCount);
}
