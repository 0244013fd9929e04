/*
 * Formats and parses amounts in a fixed backend form: US locale, no grouping, and either exactly
 * two or exactly five fraction digits, held in two shared static NumberFormat instances. For
 * example, formatAmount(1234.5) gives "1234.50" and formatAmountToHighPrecision(1234.5) gives
 * "1234.50000".
 */
package com.fenvevo.merchant.util;

import java.text.NumberFormat;
import java.util.Locale;

public class BackendMoneyFormatUtils {

    private final static NumberFormat sNumberFormat;
    private final static NumberFormat s5DigitNumberFormat;
    private static final int BACKEND_DECIMAL_PLACES = 2;

    static {
        sNumberFormat = NumberFormat.getInstance(Locale.US);
        sNumberFormat.setMinimumFractionDigits(BACKEND_DECIMAL_PLACES);
        sNumberFormat.setMaximumFractionDigits(BACKEND_DECIMAL_PLACES);
        sNumberFormat.setGroupingUsed(false);

        s5DigitNumberFormat = NumberFormat.getInstance(Locale.US);
        s5DigitNumberFormat.setMinimumFractionDigits(BACKEND_DECIMAL_PLACES + 3);
        s5DigitNumberFormat.setMaximumFractionDigits(BACKEND_DECIMAL_PLACES + 3);
        s5DigitNumberFormat.setGroupingUsed(false);
    }

    public static NumberFormat getStandardNF() {
        return sNumberFormat;
    }

    public static NumberFormat getStandard5DigitNF() {
        return s5DigitNumberFormat;
    }

    public static String formatAmount(double amount) {
        return getStandardNF().format(amount);
    }

    public static String formatAmountToHighPrecision(double amount) {
        return getStandard5DigitNF().format(amount);
    }

    /**
     * Parses a String amount to a double value.
     * @return 0.00 if the value is no valid amount.
     */
    public static double asDouble(String amount) {
        // A null amount, or text the format cannot parse, throws inside the try and leaves this
        // 0.00 default; an empty string is mapped to "0" first.
        double value = 0.00;
        try {
            if (amount.isEmpty()) {
                amount = "0";
            }
            value = getStandardNF().parse(amount).doubleValue();
        } catch (Exception ignored) {
        }
        return value;
    }

    public static Double toDouble(Integer amountInCents) {
        // Divides the integer amount by the factor MathUtils gives for the two backend decimal
        // places; a null Integer fails on unboxing.
        return Double.valueOf(amountInCents) / MathUtils.getFactor(BACKEND_DECIMAL_PLACES);
    }
}
