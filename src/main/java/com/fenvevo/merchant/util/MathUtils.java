/*
 * Converts between fractional rates and whole-number percentage strings, for example 0.125 gives
 * "13" because Math.round rounds half up, and "15" gives 0.15. getFactor returns 10 to the given
 * power, for scaling by decimal places.
 */
package com.fenvevo.merchant.util;

public class MathUtils {

    public static String rateToPercentage(final Double rate) {
        Long rounded = Math.round(rate * 100);
        return String.valueOf(rounded.intValue());
    }

    public static Double percentageToRate(final String pct) {
        return Double.valueOf(pct) / 100;
    }

    public static String rateToPercentageWithSymbol(final Double rate) {
        return MathUtils.rateToPercentage(rate) + "%";
    }

    public static double getFactor(final int decimalPlaces) {
        return Math.pow(10, decimalPlaces);
    }
}
