/*
 * Holds static string helpers: normalising words such as constant-style names to capitalised
 * words, stripping whitespace, and null-tolerant comparison, defaulting and substring search. The
 * class cannot be instantiated.
 */
package com.fenvevo.merchant.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Matches one or two capitalised ASCII words, such as "Visa" or "MasterCard"; text like this
     * is returned unchanged by convertToCamelCase.
     */
    private static final Pattern CAMEL_CASE_PATTERN = Pattern.compile("^[A-Z][a-z]+([A-Z][a-z]+)?$");

    private StringUtils() {
        //no instance
    }

    public static String convertToCamelCase(@NonNull String text) {
        if (!isCamelCase(text)) {
            // Without an underscore only the first letter is kept upper case, so "VISA" becomes
            // "Visa" and "masterCard" becomes "Mastercard".
            if (!text.contains("_")) {
                text = upperCaseFirstLetter(text);
            } else {
                // Each underscore-separated word is capitalised and joined, so "AMERICAN_EXPRESS"
                // becomes "AmericanExpress".
                String[] words = text.toLowerCase(Locale.ROOT).split("_");
                StringBuilder builder = new StringBuilder();
                for (String word : words) {
                    builder.append(upperCaseFirstLetter(word));
                }
                text = builder.toString();
            }
        }
        return text;
    }

    private static String upperCaseFirstLetter(@NonNull String word) {
        // The word must be non-empty: an empty string, or a leading or doubled underscore, makes
        // substring(0, 1) throw.
        return word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1).toLowerCase(Locale.ROOT);
    }

    private static boolean isCamelCase(@NonNull String text) {
        return CAMEL_CASE_PATTERN.matcher(text).matches();
    }

    /**
     * Removes white spaces from the input String
     *
     * @param str The string to remove spaces from
     * @return The string without spaces
     */
    @NonNull
    public static String removeWhiteSpaces(@NonNull String str) {
        // \s matches spaces, tabs and line breaks, so all of them are removed.
        return str.replaceAll("\\s", "");
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls count as equal; a null and a non-null string do not.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String emptyToNull(final String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        } else {
            return input;
        }
    }

    @NonNull
    public static String getSafeString(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }


    @NonNull
    public static String getAltString(String main, final String alt) {
        // The fallback applies when main is null or empty; if alt is also null, the result is "".
        if (main == null || main.isEmpty()) {
            main = alt;
        }
        return StringUtils.getSafeString(main);
    }

    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str != null && searchStr != null) {
            int len = searchStr.length();
            // Start positions are tried from the last possible one down to 0. A search string
            // longer than str makes max negative, so it returns false, and an empty search string
            // always matches.
            int max = str.length() - len;

            for (int i = max; i >= 0; --i) {
                if (str.regionMatches(true, i, searchStr, 0, len)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

}
