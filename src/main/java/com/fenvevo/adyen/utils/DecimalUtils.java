/*
 * Derives the decimal-place count and the whole-cent value of BigDecimal amounts.
 */
package com.fenvevo.adyen.utils;

import java.math.BigDecimal;

public class DecimalUtils {

    public static int getNumberOfDecimalPlaces(BigDecimal bigDecimal) {
        // Stripping first makes 12.50 give "12.5" and so 1.
        String string = bigDecimal.stripTrailingZeros().toPlainString();
        int index = string.indexOf(".");
        return index < 0 ? 0 : string.length() - index - 1;
    }

    public static long toCents(BigDecimal amount) {
        // longValue truncates, so 12.345 gives 1234.
        return amount.movePointRight(2).longValue();
    }
}
