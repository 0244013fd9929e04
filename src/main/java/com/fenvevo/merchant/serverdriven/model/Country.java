/*
 * Holds the rules for validating phone numbers in one country: the country code and dial prefix,
 * the international dial prefix, the national trunk, a regex for mobile prefixes, and the allowed
 * subscriber number length range. It serves as a CountryValidationRule, and isEmpty tells callers
 * whether enough prefix data is present to use it.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.merchant.validators.CountryValidationRule;

import java.io.Serializable;

/**
 * Represents country validation rules item
 */

public class Country implements CountryValidationRule, Serializable{
    /**
     * Has no setter here, so it keeps whatever value it gets when the object is built.
     */
    private String countryCode;
    private String countryPrefix;
    private String internationalDialPrefix;
    private String mobilePrefixRegex;
    private String nationalTrunk;
    /**
     * Both length bounds are ints and default to 0 when never set.
     */
    private int subscriberNumberLengthMax;
    private int subscriberNumberLengthMin;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryPrefix() {
        return countryPrefix;
    }

    protected void setCountryPrefix(String countryPrefix) {
        this.countryPrefix = countryPrefix;
    }

    /**
     * Returns internationalDialPrefix despite the shorter getter name.
     */
    public String getInternationalPrefix() {
        return internationalDialPrefix;
    }

    protected void setInternationalDialPrefix(String internationalDialPrefix) {
        this.internationalDialPrefix = internationalDialPrefix;
    }

    public String getMobilePrefixRegex() {
        return mobilePrefixRegex;
    }

    protected void setMobilePrefixRegex(String mobilePrefixRegex) {
        this.mobilePrefixRegex = mobilePrefixRegex;
    }

    public String getNationalTrunk() {
        return nationalTrunk;
    }

    protected void setNationalTrunk(String nationalTrunk) {
        this.nationalTrunk = nationalTrunk;
    }

    public int getSubscriberNumberLengthMax() {
        return subscriberNumberLengthMax;
    }

    protected void setSubscriberNumberLengthMax(int subscriberNumberLengthMax) {
        this.subscriberNumberLengthMax = subscriberNumberLengthMax;
    }

    public int getSubscriberNumberLengthMin() {
        return subscriberNumberLengthMin;
    }

    protected void setSubscriberNumberLengthMin(int subscriberNumberLengthMin) {
        this.subscriberNumberLengthMin = subscriberNumberLengthMin;
    }

    /**
     * True when any of the three prefixes is null. For example, countryPrefix and nationalTrunk
     * set but internationalDialPrefix null gives true. Empty strings count as present, and the
     * regex and length fields are not checked.
     */
    @Override
    public boolean isEmpty(){
        return (internationalDialPrefix == null || nationalTrunk == null || countryPrefix == null);
    }
}
