/*
 * Maps each constant to a fixed camel-case string key, read back through getValue; the constant
 * names are the upper-snake-case form of those keys, for example CARD_BIN for cardBin.
 */
package com.adyen.adyenpos.util;

public enum AdditionalDataKeysEnum {

    ALIAS("alias"),
    APPLICATION_LABEL("applicationLabel"),
    CARD_ALIAS("cardAlias"),
    CARD_BIN("cardBin"),
    CARD_HOLDER_NAME("cardHolderName"),
    CARD_HOLDER_VERIFICATION_METHOD_RESULTS("cardHolderVerificationMethodResults"),
    CARD_ISSUER_COUNTRY_ID("cardIssuerCountryId"),
    CARD_ISSUE_NUMBER("cardIssueNumber"),
    CARD_TYPE("cardType"),
    LOYALTY_DATA("loyaltyData"),
    MID("mid"),
    POS_AUTH_AMOUNT_CURRENCY("posAuthAmountCurrency"),
    POS_AUTH_AMOUNT_VALUE("posAuthAmountValue"),
    POS_ENTRY_MODE("posEntryMode"),
    START_MONTH("startMonth"),
    START_YEAR("startYear"),
    TID("tid");

    /**
     * Each constant stores its key once, when the enum is initialised; nothing reassigns it
     * afterwards.
     */
    private AdditionalDataKeysEnum(String additionalDataKey) {
        value = additionalDataKey;
    }

    public String getValue() {
        return value;
    }

    private String value;
}
