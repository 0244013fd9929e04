package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A reader object contains the description of a reader. It also holds information about which card schemes are
 * supported by a specific reader. Additionally there is a description field and an array of version strings
 * which basically state which of the application versions are supported by this specific reader.
 */
public class Reader implements Serializable {

    private String description;
    private String buttonText;
    private Notification notificationUnmatchedCard;
    private List<String> versionAndroid;
    private List<CardScheme> cardSchemes;
    private Directive.Api api;
    private boolean ignoreCardSchemes;


    /**
     * Built once when the class loads. getPinPlusReader itself returns a new instance on each
     * call.
     */
    public static final Reader PIN_PLUS_READER = getPinPlusReader();


    public Directive.Api getApi() {
        return api;
    }

    public List<CardScheme> getCardSchemes() {
        return cardSchemes;
    }

    void setCardSchemes(CardScheme... cardSchemes) {
        // Arrays.asList gives a fixed-size list, so adding to or removing from the result throws.
        this.cardSchemes = Arrays.asList(cardSchemes);
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getVersionAndroid() {
        return versionAndroid;
    }

    /**
     * Finds the matching card scheme for the provided pan. If no match is found
     * <code>null</code> will be returned.
     *
     * @param pan
     *            The card number, normally not more than the first few digits
     *            are enough to detect the match.
     * @return The best matching card scheme descriptor or null.
     */
    public CardScheme getCardScheme(String pan) {
        // Returns null for a null or empty pan, for no schemes, or for no match.
        CardScheme cardScheme = null;
        if (!TextUtils.isEmpty(pan)) {
            List<CardScheme> cardSchemes = getCardSchemes();
            if (cardSchemes != null) {
                // The first scheme in list order whose regex matches wins, so order the list from
                // most to least specific.
                for (CardScheme scheme : cardSchemes) {
                    String regex = scheme.getRegex();
                    if (regex != null) {
                        // Compiled on every call. An invalid regex throws PatternSyntaxException
                        // here.
                        Pattern pattern = Pattern.compile(regex);
                        // find() matches anywhere in the pan, so a regex needs "^" to match only
                        // the leading digits. E.g. "4" matches "5400".
                        if (pattern.matcher(pan).find()) {
                            return scheme;
                        }
                    }
                }
            }
        }
        return cardScheme;
    }

    public Notification getNotificationUnmatchedCard() {
        return notificationUnmatchedCard;
    }

    public boolean isIgnoreCardSchemes() {
        return ignoreCardSchemes;
    }

    public static Reader getPinPlusReader() {
        Reader reader = new Reader();
        reader.versionAndroid = Collections.singletonList("1.0");
        reader.api = Directive.Api.TXGW_PINPLUS_READER;
        // This reader defines no card schemes, so getCardSchemes returns null and getCardScheme
        // always returns null.
        reader.ignoreCardSchemes = true;
        reader.description = "PIN+";
        return reader;
    }

    @Override
    public String toString() {
        return "Reader{" +
                "description=" + description +
                "', notification=" + notificationUnmatchedCard +
                ", version=" + versionAndroid +
                ", ignore card schemes=" + ignoreCardSchemes +
                ", api=" + api +
                '}';
    }
}
