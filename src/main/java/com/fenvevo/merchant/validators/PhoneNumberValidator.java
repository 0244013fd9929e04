/*
 * Validates and normalises mobile phone numbers with per-country rules holding an international
 * dialling prefix, country calling code, national trunk prefix, mobile prefix regex and subscriber
 * length range. Normalising keeps only digits and '+', then rewrites a leading '+' or trunk prefix
 * so the number starts with international prefix plus country code. Validation normalises, cuts
 * off that full prefix and matches the rest against a regex built from the mobile prefix and
 * length range. The spec's or business country's rule is tried first, then the supported country
 * whose code the number itself carries.
 */
package com.fenvevo.merchant.validators;

import android.text.TextUtils;

import com.fenvevo.merchant.serverdriven.model.PhoneSpec;

import java.util.Locale;

public class PhoneNumberValidator {

    /**
     * Order matters because country detection by prefix returns the first entry that matches. An
     * empty trunk makes normalising prepend the country prefix to any number written without an
     * international prefix.
     */
    enum CountryRule implements CountryValidationRule {

        AT("00", "43", "0", "6", 3, 12),
        BE("00", "32", "0", "4", 8, 8),
        BR("00", "55", "", "[1-9][0-9][6-9]", 7, 8),
        CH("00", "41", "0", "7[4-9]", 7, 7),
        CL("00", "56", "0", "9[4-9]", 7, 7),
        DE("00", "49", "0", "1[5-7]", 8, 9),
        ES("00", "34", "", "6[0-9]|7[1-9]", 7, 7),
        FR("00", "33", "0", "[67]", 8, 8),
        GB("00", "44", "0", "7", 9, 9),
        IE("00", "353", "0", "8[35-9]", 7, 7),
        IT("00", "39", "", "3", 8, 10),
        NL("00", "31", "0", "6", 8, 8),
        PL("00", "48", "", "(50|51|53|57|60|66|69|72|73|78|79|88)", 7, 7),
        PT("00", "351", "", "9", 8, 8),
        RU("00", "7", "8", "9[0-9][0-9]", 7, 7),
        SE("00", "46", "0", "7", 6, 8),
        US("00", "1", "", "[2-9][0-9][0-9][2-9]", 6, 6),
        ;

        private final String mInternationalPrefix;
        private final String mPrefix;
        private final String mNationalTrunk;
        private final String mMobilePrefixRegex;
        private final int mMinLength;
        private final int mMaxLength;

        CountryRule(final String internationalPrefix,
                    final String countryCode,
                    final String nationalTrunk,
                    final String mobilePrefixRegex,
                    final int minSubscriberDigits,
                    final int maxSubscriberDigits) {
            mInternationalPrefix = internationalPrefix;
            mPrefix = countryCode;
            mNationalTrunk = nationalTrunk;
            mMobilePrefixRegex = mobilePrefixRegex;
            mMinLength = minSubscriberDigits;
            mMaxLength = maxSubscriberDigits;
        }

        public final String getCountryCode() {
            return this.name();
        }

        @Override
        public final String getCountryPrefix() {
            return mPrefix;
        }

        @Override
        public final String getInternationalPrefix() {
            return mInternationalPrefix;
        }

        @Override
        public final String getNationalTrunk() {
            return mNationalTrunk;
        }

        @Override
        public final int getSubscriberNumberLengthMax() {
            return mMaxLength;
        }

        @Override
        public final int getSubscriberNumberLengthMin() {
            return mMinLength;
        }

        @Override
        public final String getMobilePrefixRegex() {
            return mMobilePrefixRegex;
        }

        /**
         * An enum rule is never empty; normalisePhoneNumber(String, PhoneSpec, String) uses
         * isEmpty to decide whether a spec's rule applies.
         */
        @Override
        public final boolean isEmpty() {
            return false;
        }

        /**
         * Case-insensitive lookup by enum name, e.g. "gb" finds GB; upper-casing with
         * Locale.ENGLISH keeps the result independent of the device locale. Null or unknown codes
         * give null, which callers treat as no rule.
         */
        static CountryRule forCode(final String code) {
            final String upper = (code != null) ? code.toUpperCase(Locale.ENGLISH)
                    : code;
            for (final CountryRule rule : CountryRule.values()) {
                if (rule.getCountryCode().equals(upper)) {
                    return rule;
                }
            }
            return null;
        }
    }

    /**
     * E.g. "00" and "44" give "0044".
     */
    protected static String getFullCountryPrefix(final CountryValidationRule rule) {
        return rule.getInternationalPrefix() + rule.getCountryPrefix();
    }

    private static String getNationalNumberRegex(final CountryValidationRule rule) {
        // The mobile prefix is wrapped in a group so alternations such as ES's "6[0-9]|7[1-9]"
        // stay under both anchors; without it ^ would bind only to the first branch and $ only to
        // the last.
        String mobilePrefixRegex = String.format("^(%s)", rule.getMobilePrefixRegex());
        // A non-positive bound drops the length limit to one or more digits; e.g. GB gives
        // "^(7)[0-9]{9}$" and SE gives "^(7)[0-9]{6,8}$".
        if (rule.getSubscriberNumberLengthMin() > 0 && rule.getSubscriberNumberLengthMax() > 0) {
            if (rule.getSubscriberNumberLengthMin() == rule.getSubscriberNumberLengthMax()) {
                mobilePrefixRegex = String.format("%s[0-9]{%d}$", mobilePrefixRegex, rule.getSubscriberNumberLengthMin());
            } else {
                mobilePrefixRegex = String.format("%s[0-9]{%d,%d}$", mobilePrefixRegex, rule.getSubscriberNumberLengthMin(), rule.getSubscriberNumberLengthMax());
            }
        } else {
            mobilePrefixRegex = String.format("%s[0-9]+$", mobilePrefixRegex);
        }
        return mobilePrefixRegex;
    }

    private static boolean isPhoneValid(final CharSequence phoneNumber, final String businessCountryCode) {
        // First check if it's valid using the given fallback country code
        return isValidMobilePhoneNumberForCountry(phoneNumber.toString(), businessCountryCode)
                || isValidMobilePhoneNumberForSupportedCountry(phoneNumber.toString());
    }

    public static boolean isPhoneValid(final CharSequence phoneNumber,
                                       final PhoneSpec spec,
                                       final String businessCountryCode) {
        boolean isValid = false;
        // Empty or null input is invalid; otherwise the business country (no spec) or the spec's
        // local rule is tried, with the country detected from the number's own prefix as fallback.
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (spec == null) {
                isValid = isPhoneValid(phoneNumber, businessCountryCode);
            } else {
                isValid = isValidMobilePhoneNumberForSpec(phoneNumber.toString(), spec)
                        || isValidMobilePhoneNumberForSupportedCountry(phoneNumber.toString());
            }
        }
        return isValid;
    }

    public static String normalisePhoneNumber(final String phoneNumber, PhoneSpec spec, final String merchantCountryCode) {
        if (spec != null && !spec.getLocalCountry().isEmpty()) {
            return normalisePhoneNumberWithRule(phoneNumber, spec.getLocalCountry());
        } else {
            return normalisePhoneNumber(phoneNumber, merchantCountryCode);
        }
    }

    public static String normalisePhoneNumber(final String phoneNumber, final String merchantCountryCode) {
        // Foreign numbers are normalised by the country found from their own prefix, others by the
        // merchant country; when no rule is found the number comes back unchanged, punctuation
        // included.
        if (isForeignNumber(phoneNumber, merchantCountryCode)) {
            return normalisePhoneNumber(phoneNumber);
        } else {
            return normalisePhoneNumberWithRule(phoneNumber, CountryRule.forCode(merchantCountryCode));
        }
    }

    public static boolean isForeignNumber(final String phoneNumber, final String merchantCountryCode) {
        // based on the ability to parse the number using the rules of a country
        final CountryRule merchantCountry = CountryRule.forCode(merchantCountryCode);
        // An unknown merchant country makes every number foreign; otherwise only numbers written
        // with '+' or the international prefix but carrying another code are, e.g. for GB "+33..."
        // is foreign while "0700..." and "+44..." are not.
        return (merchantCountry == null)
                || (startsWithInternationalDialPrefix(phoneNumber, merchantCountry) && !startsWithPrefixForCountry(phoneNumber, merchantCountry));
    }

    private static boolean isValidMobilePhoneNumberForSupportedCountry(final String phoneNumber) {
        CountryRule rule = getCountryRuleForPhoneNumber(phoneNumber);
        // Lets an international-form number validate under the country its own code names, even
        // when that differs from the business or spec country.
        return (rule == null) ? false : isValidMobilePhoneNumberForCountry(phoneNumber, rule.getCountryCode());
    }

    protected static boolean isValidMobilePhoneNumberForCountry(final String phoneNumber, final String countryCode) {
        // Length is counted on the raw text, spaces and punctuation included; the null check
        // short-circuits before the rule is used.
        return isLongEnoughForMobilePhone(phoneNumber)
                && (CountryRule.forCode(countryCode) != null)
                && isValidMobilePhoneNumberForRule(phoneNumber, CountryRule.forCode(countryCode));
    }

    private static boolean isValidMobilePhoneNumberForRule(final String phoneNumber, final CountryValidationRule countryRule) {
        final String strippedPhoneNumber = phoneNumber.replaceAll("[^0-9+]", "");

        // Invalid if phoneNumber doesn't contain the country prefix, unless there is no Trunk
        if (isValidCountryPrefix(strippedPhoneNumber, countryRule)) {
            String numberForValidation = normalisePhoneNumberWithRule(strippedPhoneNumber, countryRule);

            final String fullCountryPrefix = getFullCountryPrefix(countryRule);
            // Worked example for GB: "07000 000000" strips to "07000000000", the trunk "0" becomes
            // "0044" giving "00447000000000", and cutting "0044" leaves "7000000000", which
            // matches "^(7)[0-9]{9}$".
            if (numberForValidation.startsWith(fullCountryPrefix)) {
                numberForValidation = numberForValidation.substring(fullCountryPrefix.length());
            }

            return numberForValidation.matches(getNationalNumberRegex(countryRule));
        }
        return false;
    }

    /**
     * E.g. for GB a bare "447000000000" fails, having neither "0044", "+44" nor the trunk "0" at
     * its start.
     */
    private static boolean isValidCountryPrefix(final String strippedPhoneNumber, final CountryValidationRule countryRule) {
        return countryRule.getNationalTrunk().isEmpty()
                || strippedPhoneNumber.startsWith(String.format("%s%s", countryRule.getInternationalPrefix(), countryRule.getCountryPrefix()))
                || strippedPhoneNumber.startsWith(String.format("+%s", countryRule.getCountryPrefix()))
                || strippedPhoneNumber.startsWith(countryRule.getNationalTrunk());
    }

    private static boolean isLongEnoughForMobilePhone(final String phoneNumber) {
        return (phoneNumber != null) && (phoneNumber.length() > 4);
    }

    private static boolean isValidMobilePhoneNumberForSpec(final String phoneNumber,
                                                           final PhoneSpec spec) {
        final boolean isValid = isLongEnoughForMobilePhone(phoneNumber)
                && isValidMobilePhoneNumberForRule(phoneNumber, spec.getLocalCountry());
        return isValid;
    }

    private static boolean startsWithPrefixForCountry(final String phoneNumber, final CountryRule country) {
        // For a number starting with '+' or the international prefix, normalising inserts no
        // country code, so this tests whether the written code is this country's, e.g. "+44..."
        // becomes "0044..." and matches GB.
        return (startsWithInternationalDialPrefix(phoneNumber, country)
                && normalisePhoneNumberWithRule(phoneNumber, country).startsWith(getFullCountryPrefix(country)));
    }

    private static boolean startsWithInternationalDialPrefix(final String phoneNumber, final CountryRule country) {
        if ((phoneNumber == null) || (country == null)) {
            return false;
        }
        final String strippedPhoneNumber = phoneNumber.replaceAll("[^0-9+]", "");

        return strippedPhoneNumber.startsWith("+")
                || strippedPhoneNumber.startsWith(country.getInternationalPrefix());
    }

    private static CountryRule getCountryRuleForPhoneNumber(final String phoneNumber) {
        // First match in declaration order wins; null when no rule's prefix matches, which
        // includes every number written in national form.
        for (final CountryRule rule : CountryRule.values()) {
            if (startsWithPrefixForCountry(phoneNumber, rule)) {
                return rule;
            }
        }
        return null;
    }

    protected static String normalisePhoneNumber(final String phoneNumber) {
        return normalisePhoneNumberWithRule(phoneNumber, getCountryRuleForPhoneNumber(phoneNumber));
    }

    private static String normalisePhoneNumberWithRule(String phoneNumber, final CountryValidationRule countryRule) {
        // A null rule leaves the number untouched, without stripping.
        if (countryRule != null) {
            // Leaves only digits and initial +
            phoneNumber = phoneNumber.replaceAll("[^0-9+]", "");

            final String intPrefix = countryRule.getInternationalPrefix();
            if (phoneNumber.startsWith("+")) {
                // "." matches the first character, which is the '+', so it is swapped for the
                // international prefix, e.g. "+44" becomes "0044".
                phoneNumber = phoneNumber.replaceFirst(".", intPrefix);
            }

            final String fullCountryPrefix = getFullCountryPrefix(countryRule);
            final String nationalTrunk = countryRule.getNationalTrunk();
            // Only national-form numbers get the trunk swapped; an empty trunk matches any start,
            // so replaceFirst("", ...) prepends the full prefix, e.g. for ES "600000000" becomes
            // "0034600000000".
            if (!(phoneNumber.startsWith(fullCountryPrefix)
                    || phoneNumber.startsWith(intPrefix))
                    && (phoneNumber.startsWith(nationalTrunk))) {
                phoneNumber = phoneNumber.replaceFirst(nationalTrunk, fullCountryPrefix);
            }

            // Collapses a trunk written after the country code, e.g. GB "+44 (0)7000 000000"
            // becomes "004407000000000" and then "00447000000000"; with an empty trunk this prefix
            // equals the full prefix and the replacement changes nothing.
            final String oldPrefix = fullCountryPrefix + nationalTrunk;
            if (phoneNumber.startsWith(oldPrefix)) {
                phoneNumber = phoneNumber.replaceFirst(oldPrefix, fullCountryPrefix);
            }
        }
        return phoneNumber;
    }
}
