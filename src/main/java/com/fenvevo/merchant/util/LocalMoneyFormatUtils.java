package com.fenvevo.merchant.util;

import android.os.Build;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.Models.OrderModel;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class LocalMoneyFormatUtils {
    // Cache of currency number formats by ISO currency code.
    public static final HashMap<String, NumberFormat> sCurrencyMap = new HashMap<>();
    private static final int NO_DECIMAL_PLACES = 0;
    private static final int DECIMAL_PLACES = 2;
    public static final String ISO_CODE_CLP = "CLP";
    public static final String ISO_CODE_USD = "USD";
    public static final String ISO_CODE_EURO = "EUR";
    public static final String ISO_CODE_GBP = "GBP";
    public static final String ISO_CODE_BRL = "BRL";
    public static final String ISO_CODE_PLN = "PLN";
    public static final String ISO_CODE_SEK = "SEK";

    /**
     * Get a number format for the given currency code. The number format has no decimals
     * for CLP and 2 decimals for all other currencies. Formats are cached per currency code.
     *
     * @param currencyCode ISO code of the required currency.
     * @return a NumberFormat for the currency.
     * @throws IllegalArgumentException if the currency code is empty or unknown.
     */
    @NonNull
    public static NumberFormat getNF(@NonNull String currencyCode) {
        // A null code throws NullPointerException, and an unknown code makes Currency.getInstance
        // below throw IllegalArgumentException.
        if (currencyCode.isEmpty()) {
            throw new IllegalArgumentException("Currency code can not be empty");
        }

        NumberFormat decimalFormat = sCurrencyMap.get(currencyCode);
        if (decimalFormat == null) {
            Locale locale = Locale.getDefault();

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // On Android 4.3 only the language of the default locale is used
                locale = new Locale(locale.getLanguage());
            }

            decimalFormat = NumberFormat.getCurrencyInstance(locale);
            // No decimals for CLP, two for all other currencies
            int decimalPlaces = (currencyCode.equalsIgnoreCase("CLP")) ? NO_DECIMAL_PLACES : DECIMAL_PLACES;
            decimalFormat.setMinimumFractionDigits(decimalPlaces);
            decimalFormat.setMaximumFractionDigits(decimalPlaces);
            decimalFormat.setCurrency(Currency.getInstance(currencyCode));

            sCurrencyMap.put(currencyCode, decimalFormat);
        }
        return decimalFormat;
    }

    /**
     * Returns a number rounded to the decimal places of the current order currency.
     *
     * @param number double value
     * @return rounded double value
     */
    public static double roundAmount(double number) {
        // Uses the currency of the current order.
        return roundAmount(number, getDecimalPlaces());
    }

    /**
     * Provides the number of decimal places expected in amounts for the current selected currency.
     *
     * @return the number of expected decimal places.
     */
    public static int getDecimalPlaces() {
        // This is 0 for CLP and 2 for all other currencies.
        return getNF(OrderModel.Instance().getCurrency()).getMinimumFractionDigits();
    }

    /**
     * Returns a rounded number with n decimal places.
     *
     * @param number  double value
     * @param decimal decimal places needed
     * @return rounded double value
     */
    public static double roundAmount(double number, int decimal) {
        double scale = MathUtils.getFactor(decimal);
        // If the factor for 2 decimals is 100, then 19.996 becomes Math.round(1999.6) = 2000,
        // giving 20.0.
        return Math.round(number * scale) / scale;
    }

    /**
     * Provides the localized currency symbol (e.g. "€") for the given currency (e.g. "EUR").
     *
     * @param currencyCode ISO 4217 currency code
     * @return String containing the given currency's symbol.
     */
    public static String getCurrencySymbol(@NonNull String currencyCode) {
        String currencySymbol = getNF(currencyCode).getCurrency().getSymbol();
        // Falls back to the ISO code when no symbol is returned.
        return (currencySymbol != null) ? currencySymbol : currencyCode;
    }

    /**
     * Formats a money amount according to the current locale. The localized currency code will be
     * used as the currency symbol (e.g. "€").
     *
     * @param amount       amount of money
     * @param currencyCode ISO 4217 currency code to use in the formatting of the amount (e.g. "EUR").
     * @return String locale-formatted money string
     */
    public static String formatAmount(double amount, @NonNull String currencyCode) {
        String formattedAmount = getNF(currencyCode).format(amount);
        // Any colon in the formatted output is turned into a comma.
        if (formattedAmount.contains(":")) {
            formattedAmount = formattedAmount.replace(":", ",");
        }

        //Replace the generic currency sign or the ISO code with the currency's symbol.
        if (formattedAmount.contains("¤")
                || formattedAmount.contains(currencyCode)) {
            String symbol;
            if (currencyCode.equalsIgnoreCase(ISO_CODE_EURO)) {
                symbol = "€";
            } else if (currencyCode.equalsIgnoreCase(ISO_CODE_GBP)) {
                symbol = "£";
            } else if (currencyCode.equalsIgnoreCase(ISO_CODE_USD)) {
                symbol = "$";
            } else if (currencyCode.equalsIgnoreCase(ISO_CODE_BRL)) {
                symbol = "R$";
            } else if (currencyCode.equalsIgnoreCase(ISO_CODE_PLN)) {
                symbol = "zł";
            } else if (currencyCode.equalsIgnoreCase(ISO_CODE_SEK)) {
                symbol = "kr";
            } else if (currencyCode.equalsIgnoreCase(ISO_CODE_CLP)) {
                symbol = "$";
            } else {
                // Unlisted currencies keep their ISO code as the symbol.
                symbol = currencyCode;
            }

            // Replace the potentially localized currency symbol "¤" with the default symbol.
            if (formattedAmount.contains("¤")) {
                formattedAmount = formattedAmount.replace("¤", symbol);
            } else {
                formattedAmount = formattedAmount.replace(currencyCode, symbol);
            }
        }

        if (currencyCode.equalsIgnoreCase(ISO_CODE_BRL)) {
            // A "BR$" prefix from the locale is normalized to "R$".
            formattedAmount = formattedAmount.replace("BR$", "R$");
        }
        return formattedAmount;
    }

    /**
     * Format a negative amount of money.
     * Warning: use always the normal MINUS SIGN (U+2212) and not the HYPHEN-MINUS SIGN (U+002D).
     *
     * @param amount is always positive. The equivalent positive amount. (not double negative!)
     * @return string representation e.g. for EU: "− 1,00 €"
     */
    public static String formatAsNegativeAmount(double amount, String currencyCode) {
        return String.format("\u2212 %s", formatAmount(amount, currencyCode));
    }
}
