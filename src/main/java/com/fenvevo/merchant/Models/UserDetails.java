/*
 * Describes an account profile as nested read-only models: business details and address, country
 * and currency, feature settings, Adyen credentials, support and signup data, checkout preferences
 * and description fields. Fields have no setters. The @SerializedName annotations show that Gson
 * is expected to fill them from JSON, with those keys overriding the field names. Several getters
 * replace a null field with a default and store it (FeatureSetting.UNAVAILABLE for each feature,
 * Collections.emptyList() for lists), so callers never get null from them. The nested-object
 * getters return whatever was stored, null included.
 */
package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;
import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.merchant.serverdriven.model.Field;

import java.util.Collections;
import java.util.List;

public class UserDetails {

    public static class SupportPhone {

        String formatted;
        String unformatted;

        public String getFormatted() {
            return formatted;
        }

        public String getUnformatted() {
            return unformatted;
        }
    }

    public static class Currency {
        String code;
        String description;

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }

    public static class Country {
        String isoCode;
        String enName;
        Currency currency;

        public String getIsoCode() {
            return isoCode;
        }

        public String getEnName() {
            return enName;
        }

        public Currency getCurrency() {
            return currency;
        }
    }
    public static class User {
        /**
         * Returned as stored, with no default when absent.
         */
        AdyenCredentials credentialsAdyen;

        public AdyenCredentials getAdyenCredentials() {
            return credentialsAdyen;
        }
    }

    public static class Business {

        String merchantCode;
        String businessName;
        Country country;
        /**
         * Gson reads this from the key address_line_1 rather than from the field name.
         */
        @SerializedName("address_line_1")
        String addressLine1;
        @SerializedName("address_line_2")
        String addressLine2;
        String city;
        String postCode;

        public String getMerchantCode() {return merchantCode;}

        public String getBusinessName() {
            return businessName;
        }

        public Country getCountry() {
            return country;
        }

        public String getAddressLine1() {
            return addressLine1;
        }

        public String getAddressLine2() {
            return addressLine2;
        }

        public String getCity() {
            return city;
        }

        public String getPostCode() {
            return postCode;
        }
    }


    public static class Signup {
        /**
         * Primitive, so it is false unless a value was assigned.
         */
        boolean enforced;
        String url;
        String label;


        public boolean isEnforced() {
            return enforced;
        }

        public String getUrl() {
            return url;
        }

        public String getLabel() {
            return label;
        }
    }

    public static class Data {
        SupportPhone supportPhone;
        Signup signup;
        List<BrandingLogo> brandingLogos;

        public SupportPhone getSupportPhone() {
            return supportPhone;
        }

        public Signup getSignup() {
            return signup;
        }

        /**
         * Stores an immutable empty list on the first call when the field is null; adding to the
         * returned list then throws UnsupportedOperationException.
         */
        public List<BrandingLogo> getBrandingLogos() {
            if (brandingLogos == null) {
                brandingLogos = Collections.emptyList();
            }
            return brandingLogos;
        }
    }

    public static class Settings {
        boolean includeVat;
        FeatureSetting mobilePayment;
        FeatureSetting readerPayment;
        FeatureSetting cashPayment;
        FeatureSetting advancedMode;
        FeatureSetting manualEntry;
        FeatureSetting barcodeScanner;
        FeatureSetting referral;
        FeatureSetting tipping;
        List<Double> tipRates;
        /**
         * Boxed and returned without a default, so callers must handle null.
         */
        Integer checkoutPreferenceId;

        /**
         * Both flags are primitive and stay false when never set.
         */
        boolean printersUnavailable;

        boolean employeesEnabled;

        public boolean isIncludeVat() {
            return includeVat;
        }

        public FeatureSetting getMobilePayment() {
            // A missing setting falls back to FeatureSetting.UNAVAILABLE and is written back, so
            // later calls return that stored value. Each feature getter below follows the same
            // rule.
            if (mobilePayment == null) {
                mobilePayment = FeatureSetting.UNAVAILABLE;
            }
            return mobilePayment;
        }

        public FeatureSetting getReaderPayment() {
            if (readerPayment == null) {
                readerPayment = FeatureSetting.UNAVAILABLE;
            }
            return readerPayment;
        }

        public FeatureSetting getCashPayment() {
            if (cashPayment == null) {
                cashPayment = FeatureSetting.UNAVAILABLE;
            }
            return cashPayment;
        }

        public FeatureSetting getAdvancedMode() {
            if (advancedMode == null) {
                advancedMode = FeatureSetting.UNAVAILABLE;
            }
            return advancedMode;
        }

        public FeatureSetting getManualEntry() {
            if (manualEntry == null) {
                manualEntry = FeatureSetting.UNAVAILABLE;
            }
            return manualEntry;
        }

        public FeatureSetting getBarcodeScanner() {
            if (barcodeScanner == null) {
                barcodeScanner = FeatureSetting.UNAVAILABLE;
            }
            return barcodeScanner;
        }

        public FeatureSetting getReferral() {
            if (referral == null) {
                referral = FeatureSetting.UNAVAILABLE;
            }
            return referral;
        }

        public FeatureSetting getTipping() {
            if (tipping == null) {
                tipping = FeatureSetting.UNAVAILABLE;
            }
            return tipping;
        }

        /**
         * Same default as the other list getters: a null tip-rate list becomes an immutable empty
         * list.
         */
        public List<Double> getTipRates() {
            if (tipRates == null) {
                tipRates = Collections.emptyList();
            }
            return tipRates;
        }
        
        public Integer getCheckoutPreferenceId() {
            return checkoutPreferenceId;
        }

        public boolean isPrintersUnavailable() {
            return printersUnavailable;
        }

        public boolean isEmployeesEnabled() {
            return employeesEnabled;
        }
    }

    /**
     * Only the list getters apply defaults; business, settings, user and data may be null.
     */
    List<CheckoutPreference> checkoutPreferences;

    public List<CheckoutPreference> getCheckoutPreferences() {
        if (checkoutPreferences == null) {
            checkoutPreferences = Collections.emptyList();
        }
        return checkoutPreferences;
    }

    Business business;

    public Business getBusiness() {
        return business;
    }

    Settings settings;

    public Settings getSettings() {
        return settings;
    }

    User user;

    public User getUser() {
        return user;
    }

    Data data;

    public Data getData() {
        return data;
    }

    List<Field> description;
    public List<Field> getDescription() {
        // Unlike the other list getters, returns Collections.emptyList() without storing it, so
        // the field itself stays null.
        return description == null ? Collections.emptyList() : description;
    }
}
