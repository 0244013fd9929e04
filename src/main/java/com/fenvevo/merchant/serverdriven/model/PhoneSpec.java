/*
 * Holds phone-number rules per country: a local country and a list of country specs.
 * getValidationRuleForCountry finds a spec by country code, ignoring case, and caches each result
 * in a lazily created map, including a null for a code with no match.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneSpec implements Serializable {

    private Country localCountry;
    private List<Country> countries = Collections.emptyList();

    /* this one is lazily initialized */
    private Map<String, Country> map;

    public Country getLocalCountry() {
        // A missing local country or country code is only logged, and the possibly null value is
        // still returned.
        if (localCountry == null || TextUtils.isEmpty(localCountry.getCountryCode())) {
            Log.e("Local country spec is null or otherwise invalid!");
        }

        return localCountry;
    }

    public List<Country> getCountries() {
        return countries;
    }

    protected void setLocalCountry(Country localCountry) {
        this.localCountry = localCountry;
    }

    protected void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    public Country getValidationRuleForCountry(String countryCode) {
        if (map == null) {
            this.map = new HashMap<>();
        }
        // containsKey is used instead of a null check, so a code already found to have no spec is
        // not searched again. Cache keys are exact strings, so "de" and "DE" get separate entries
        // that both point to the same spec.
        if (!map.containsKey(countryCode)) {
            map.put(countryCode, findRuleFor(countryCode));
        }

        return map.get(countryCode);
    }

    private Country findRuleFor(String country) {

        for (Country spec: countries) {
            if (spec.getCountryCode().equalsIgnoreCase(country)) {
                return spec;
            }
        }

        return null;
    }
}
