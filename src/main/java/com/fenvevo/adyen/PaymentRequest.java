/*
 * Immutable payment request that checks all its input in the constructor and throws
 * IllegalArgumentException on the first failing rule. Any instance that exists holds a non-null
 * amount of at least 1.00 with at most two decimal places, a non-null currency and a non-empty
 * alphanumeric identifier. The getters return those stored values unchanged.
 */
package com.fenvevo.adyen;

import com.fenvevo.adyen.utils.DecimalUtils;

import java.math.BigDecimal;
import java.util.Currency;

public class PaymentRequest {
    /**
     * Used with String.matches, which needs the whole string to match. So "ABC123" passes, while
     * "ABC-123" and "AB 12" are rejected, and only ASCII letters and digits are accepted.
     */
    private static final String ALPHANUMERIC_EXPRESSION = "[A-Za-z0-9]+";
    private final BigDecimal mPaymentAmount;
    private final Currency mPaymentCurrency;
    private final String mPaymentIdentifier;

    public PaymentRequest(final BigDecimal paymentAmount,
                          final Currency paymentCurrency,
                          final String paymentIdentifier) {
        if (paymentAmount == null) {
            throw new IllegalArgumentException("Amount can not be null");
        }

        // The checks run in a fixed order that decides the message. For example, -5 fails here as
        // negative, while 0.50 passes this check and fails later at the 1.00 minimum.
        if (paymentAmount.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Amount can not be negative");
        }

        if (DecimalUtils.getNumberOfDecimalPlaces(paymentAmount) > 2) {
            throw new IllegalArgumentException(
                    "Amount can not have more than 2 decimal places");
        }

        // compareTo ignores scale, so 1, 1.0 and 1.00 all pass this check, while 0.99 is rejected.
        if (paymentAmount.compareTo(BigDecimal.ONE) < 0) {
            throw new IllegalArgumentException("Amount must be at least 1.00");
        }

        if (paymentCurrency == null) {
            throw new IllegalArgumentException("Currency can not be null");
        }

        if (paymentIdentifier == null || paymentIdentifier.length() == 0) {
            throw new IllegalArgumentException("Identifier can not be null or empty");
        }

        if (!paymentIdentifier.matches(ALPHANUMERIC_EXPRESSION)) {
            throw new IllegalArgumentException("Identifier must be alphanumeric");
        }

        mPaymentAmount = paymentAmount;
        mPaymentCurrency = paymentCurrency;
        mPaymentIdentifier = paymentIdentifier;
    }

    public BigDecimal getPaymentAmount() {
        return mPaymentAmount;
    }

    public Currency getPaymentCurrency() {
        return mPaymentCurrency;
    }

    public String getPaymentIdentifier() {
        return mPaymentIdentifier;
    }

    @Override
    public String toString() {
        return "PaymentRequest{"
                + "mPaymentAmount=" + mPaymentAmount
                + ", mPaymentCurrency=" + mPaymentCurrency
                + ", mPaymentIdentifier='" + mPaymentIdentifier + '\''
                + '}';
    }

}
