/*
 * Stores the app's settings and credentials in the Android SharedPreferences file "adyenprefs".
 * The generic getters return "", 0 or false for a missing key, so the named getters cannot tell an
 * unset value from an empty one. Every setter commits its own editor at once. setToken also stamps
 * the time in TOKEN_TIME.
 */
package com.adyen.adyenpos.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.adyen.util.Text;

import java.util.UUID;

public class Preferences {

    private SharedPreferences prefs;

    public Preferences(Context ctx) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        prefs = ctx.getSharedPreferences("adyenprefs", 0);
    }

    public void ensureAppConfiguredName() {
        // Writes a random UUID only when no name is stored, so repeated calls keep the first
        // generated name.
        if (Text.isEmpty(getAppConfiguredName())) {
            String caName = UUID.randomUUID().toString();
            setAppConfiguredName(caName);
        }
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public boolean getBoolean(String key) { return prefs.getBoolean(key, false); }

    public void setString(String key, String value) {
        // commit() writes synchronously before returning; each setter commits separately, so a
        // two-key update such as setToken is two writes.
        prefs.edit().putString(key, value).commit();
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void setBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).commit(); }

    public String getToken() {
        String token = this.getString("TOKEN");
        return token;
    }

    public long getTokenTime() {
        // Milliseconds since the epoch from setToken, or 0 when no token was ever set or it was
        // cleared.
        long tokenTime = this.getLong("TOKEN_TIME");
        return tokenTime;
    }

    public String getClientSideEncryptionKey() {
        String encryptionOptions = this.getString("CLIENT_SIDE_ENCRYPTION_KEY");
        return encryptionOptions;
    }

    public String getDeviceMerchantCode() {
        String merchantCode = this.getString("DEVICE_MERCHANT_CODE_KEY");
        return merchantCode;
    }

    public String getAppConfiguredName() {
        String configuredName = this.getString("APP_CONFIGURED_NAME");
        return configuredName;
    }

    public String getDeviceUrlUserName() {
        String userName = this.getString("DEVICE_URL_USER_NAME_KEY");
        return userName;
    }

    public boolean isPrintPspReference() {
        // False when the key was never written.
        boolean b = this.getBoolean("PRINT_PSP_REFERENCE");
        return b;
    }

    public void setToken(String token) {
        this.setString("TOKEN", token);
        // A non-empty token records the current time; an empty token resets TOKEN_TIME to 0, the
        // same value a missing key returns.
        if (!Text.isEmpty(token)) {
            this.setLong("TOKEN_TIME", System.currentTimeMillis());
        }
        else {
            this.setLong("TOKEN_TIME", 0);
        }
    }

    public void setClientSideEncryptionKey(String enryptionKey) {
        this.setString("CLIENT_SIDE_ENCRYPTION_KEY", enryptionKey);
    }

    public void setDeviceMerchantCode(String merchantCode) {
        this.setString("DEVICE_MERCHANT_CODE_KEY", merchantCode);
    }

    public void setAppConfiguredName(String configuredName) {
        this.setString("APP_CONFIGURED_NAME", configuredName);
    }

    public void setDeviceUrlUserName(String userName) {
        this.setString("DEVICE_URL_USER_NAME_KEY", userName);
    }

    public void setAssociatedMerchants(String associatedMerchants) {
        // No named getter reads this key here; getString("ASSOCIATED_MERCHANTS_KEY") returns it.
        this.setString("ASSOCIATED_MERCHANTS_KEY", associatedMerchants);
    }

    public void setPrintPspReference(boolean printPspRef) {
        this.setBoolean("PRINT_PSP_REFERENCE", printPspRef);
    }
}
