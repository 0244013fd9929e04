package com.fenvevo.merchant.api;

import java.io.Serializable;
import java.util.Locale;

/**
 * All the supported parameterNames together with their aliases.
 * Names of the parameters are case and symbol (-/_) insensitive.
 * Name matching is performed via {@link #nameMatches(String)}
 */
enum ApiParameter {
    // common
    AFFILIATE_KEY(String.class, "affiliate-key", "affiliateKey"),
    ACCESS_TOKEN(String.class, "access-token", "accessToken"),
    APP_ID(String.class, "app-id", "appId"),

    // payment
    AMOUNT(Double.class, "amount", "productAmount", "productTotal"),
    CURRENCY(String.class, "currency"),
    TITLE(String.class, "title", "productTitle"),
    RECEIPT_EMAIL(String.class, "receipt-email", "receiptEmail", "receiptEmailAddress"),
    RECEIPT_PHONE(String.class, "receipt-mobilephone", "receiptSms", "receiptPhoneNumber"),
    ADDITIONAL_INFO(Serializable.class, "addition-info", "additionalInfo", "additionInfo"),

    // payment results
    CALLBACK_ACTIVITY(String.class, "callback-activity", "responseActivity"),
    CALLBACK_URI_SUCCESS(String.class, "callbacksuccess", "callbackSuccess"),
    CALLBACK_URI_FAILURE(String.class, "callbackfail", "callbackFail"),
    CALLBACK_URI(String.class, "callback"),
    FOREIGN_TRANSACTION_ID(String.class, "foreign-tx-id", "ForeignTransactionId"),
    SKIP_SUCCESS_SCREEN(Boolean.class, "skip-success-screen"),

    // tipping
    TIP_AMOUNT(Double.class, "tip-amount")
    ;

    private final Class<?> mType;
    private final String[] mNames;

    /**
     * @param type  the type of the enum to create
     * @param names the first parameter is the default name, the further ones the aliases.
     *              There needs to be at least one.
     */
    ApiParameter(final Class<?> type, String... names) {
        mType = type;
        mNames = names;
    }

    final Class<?> getType() {
        return mType;
    }

    /**
     * The first name is the key written to the normalised Bundle; an ApiParameter declared with no
     * names would throw ArrayIndexOutOfBoundsException here.
     */
    final String canonicalName() {
        return mNames[0];
    }

    /**
     * Both sides are normalised before comparing, so "receipt_email", "Receipt-Email" and
     * "receiptEmail" all match RECEIPT_EMAIL. A null name throws NullPointerException.
     */
    final boolean nameMatches(final String name) {
        final String normalised = normalise(name);
        for (final String own : mNames) {
            if (normalise(own).equals(normalised)) {
                return true;
            }
        }
        return false;
    }

    private static String normalise(final String value) {
        // Locale.ENGLISH keeps lower-casing independent of the device locale. Hyphens and
        // underscores are removed anywhere in the name, but trim only strips outer whitespace.
        return value.toLowerCase(Locale.ENGLISH).replaceAll("[-_]", "").trim();
    }
}
