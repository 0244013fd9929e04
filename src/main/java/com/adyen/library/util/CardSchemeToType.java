/*
 * Maps short card-scheme codes to display names, where each display name includes the scheme.
 * getTypeForScheme compares the given code against every constant in declaration order, ignoring
 * case, and returns the first match's name. It returns null for a null, empty or unknown code.
 */
package com.adyen.library.util;

import com.adyen.util.Text;

/**
 * Beware that sadly the Type here includes the Scheme
 */
public enum CardSchemeToType {
    VISA_VISA("VISA", "Visa"),
    VISA_ELECTRON("ELECTRON", "Visa Electron"),
    VISA_DANKORT("VISADANKORT", "Visa Dankort"),
    VISA_V_PAY("VPAY", "Visa Vpay"),
    VISA_PLUS("VISAPLUS", "Visa Plus"),
    MASTERCARD_DEBIT("MCDEBIT", "MasterCard Debit"),
    MASTERCARD_MAESTRO("MAESTRO", "MasterCard Maestro"),
    MASTERCARD_MASESTROUK("MAESTROUK", "MasterCard Maestro UK"),
    MASTERCARD_MASTERCARD("MC", "Master Card"),
    AMERICAN_EXPRESS("AMEX", "American Express"),
    JCB("JCB", "JCB"),
    DINNERS_CLUB("DINERS", "Dinners Club"),
    DANKORT("DANKORT", "DANKORT"),
    DISCOVER("DISCOVER", "DISCOVER"),
    LASER("LASER", "LASER"),
    BCMC("BCMC", "BCMC"),
    CUP("CUP", "China Union Pay"),
    SOLO("SOLO", "SOLO");

    private String schemeName;
    private String typeName;

    /**
     * The first argument is the code that lookups match against; the second is the name they
     * return.
     */
    CardSchemeToType(String cardScheme, String cardType) {
        schemeName = cardScheme;
        typeName = cardType;
    }

    public String getScheme() {
        return schemeName;
    }
    public String getTypeName() {
        return typeName;
    }

    public static String getTypeForScheme(String scheme) {
        for (CardSchemeToType val : CardSchemeToType.values()) {
            // Matching uses exact equality of lower-cased strings, so "mc" returns "Master Card",
            // while "MAESTRO" does not match "MAESTROUK". The scheme codes are all distinct, so at
            // most one constant matches. An empty or null scheme fails this check on every pass,
            // and the method returns null.
            if (!Text.isEmpty(scheme) && scheme.toLowerCase().equals(val.getScheme().toLowerCase())) {
                return val.getTypeName();
            }
        }
        return null;
    }
}
