/*
 * Describes one card scheme: a regex for matching card numbers, the API to use, a map of
 * disclaimer icon URLs, the signature screen type, a notification and a blocked flag. getIconUrl
 * passes the icon map with the Context to BitmapUtils, which picks the URL for the device's screen
 * configuration.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.content.Context;

import com.fenvevo.merchant.util.BitmapUtils;

import java.io.Serializable;
import java.util.Map;

public class CardScheme implements Serializable {
    private String regex;
    private Directive.Api api;
    private Map<String, String> disclaimerIcon;
    private SignatureData.Type signatureScreenType;
    private Notification notification;
    private boolean blocked;

    public String getRegex() {
        return regex;
    }

    /**
     * Package-private, so only classes in this model package can change the regex.
     */
    void setRegex(String regex) {
        this.regex = regex;
    }

    public Directive.Api getApi() {
        return api;
    }

    /**
     * Returns a URL picked from disclaimerIcon for this Context's screen configuration, rather
     * than the raw map that getDisclaimerIcon returns.
     */
    public String getIconUrl(Context context){
        return BitmapUtils.getImageUrlForScreenConfiguration(context, disclaimerIcon);
    }

    public Map<String, String> getDisclaimerIcon() {
        return disclaimerIcon;
    }

    public Notification getNotification() {
        return notification;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public SignatureData.Type getSignatureScreenType() {
        return signatureScreenType;
    }

    @Override
    public String toString() {
        return "CardScheme{" +
                "regex=" + regex +
                "', api=" + api +
                "', disclaimerIcon=" + disclaimerIcon +
                ", signatureScreenType=" + signatureScreenType +
                ", notification=" + notification +
                ", blocked=" + blocked +
                '}';
    }
}
