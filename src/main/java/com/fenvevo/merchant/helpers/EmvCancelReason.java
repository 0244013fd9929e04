package com.fenvevo.merchant.helpers;

import java.util.Locale;

/**
 * Why a card payment was cancelled; toString() is the "reason" sent with the cancel request.
 */
public enum EmvCancelReason {
    CANCELLATION_BY_USER,
    CANCELLATION_BACK_BUTTON_PRESSED,
    CANCELLATION_APP_IN_BACKGROUND,
    READER_NOT_RESPOND,
    READER_UNPLUGGED,
    UNKNOWN;

    /**
     * Lower-case name, as the other enums go over the wire.
     */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
