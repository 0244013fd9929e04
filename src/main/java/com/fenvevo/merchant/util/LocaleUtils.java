package com.fenvevo.merchant.util;

import android.net.Uri;

import java.util.Locale;

public class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * Appends the current Locale and its language to the passed url string as query parameters.
     * The Locale parameter is the same that is used by Android in the Locale.toString() method.
     *
     * @param url the url to append the Locale information to.
     * @return a String containing the url with the Locale parameters appended
     * to it as query parameters.
     */
    public static String getUrlWithLanguageAndLocaleParameters(String url) {
        Uri uri = getUriWithLocaleParameter(url);

        // Example: "help?a=1" becomes "help?a=1&locale=en_GB&lang=en", with locale added before
        // lang.
        return uri.buildUpon()
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .build().toString();
    }

    public static String getUrlWithLocaleParameter(String url) {
        return getUriWithLocaleParameter(url).toString();
    }

    private static Uri getUriWithLocaleParameter(String url) {
        Uri uri = Uri.parse(url);
        return uri.buildUpon()
                .appendQueryParameter("locale", Locale.getDefault().toString())
                .build();
    }

    /**
     * Provides the current locale with the first "_" replaced by "-", e.g. "en-GB", "en-US".
     *
     * @return dashed locale format of current locale (e.g. "en-GB").
     */
    public static String getDashedLocale() {
        // Only the first underscore is replaced, so "de_DE_POSIX" becomes "de-DE_POSIX".
        return Locale.getDefault().toString().replaceFirst("_", "-");
    }

    /**
     * @return the dashed locale in lower case
     */
    public static String getLowerCaseLocale() {
        return getDashedLocale().toLowerCase();
    }
}
