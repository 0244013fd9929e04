package com.fenvevo.merchant.validators;

/**
 * Dialling rules of one country, used to check and normalise mobile phone numbers.
 */
public interface CountryValidationRule {

    String getCountryPrefix();

    String getInternationalPrefix();

    String getNationalTrunk();

    int getSubscriberNumberLengthMax();

    int getSubscriberNumberLengthMin();

    String getMobilePrefixRegex();

    boolean isEmpty();
}
