package com.fenvevo.adyen;

/**
 * Progress of a running payment. The names are also the states Animation shows.
 */
public enum PaymentProgressState {
    STARTED,
    REQUEST_PRESENT_CARD,
    REQUEST_INSERT_CARD,
    REQUEST_SWIPE_CARD,
    CARD_INSERTED,
    REQUEST_ENTER_PIN,
    PIN_ENTERED,
    CONTACTLESS_BEEP_OK,
    CONTACTLESS_BEEP_FAILED
}
