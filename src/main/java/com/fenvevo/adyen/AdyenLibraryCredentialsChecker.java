package com.fenvevo.adyen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Remembers which credentials were last registered, as an MD5 hex digest in private shared
 * preferences, so a repeated registration with the same credentials can be skipped.
 */
class AdyenLibraryCredentialsChecker
{
    private static final String ADYEN_PREFERENCES_NAME = "com.fenvevo.adyen_preferences";
    private static final String ADYEN_USER_HASH = "adyen_user_hash";

    private final SharedPreferences preferences;

    public AdyenLibraryCredentialsChecker(Context context)
    {
        preferences = context.getSharedPreferences(ADYEN_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isCurrentUser(AdyenCredentials credentials)
    {
        String adyenUserHash = getAdyenUserHash();
        // A missing stored hash never matches, and neither does a null computed hash.
        return adyenUserHash != null && (adyenUserHash.equals(constructHash(credentials)));
    }

    public void updateCurrentUser(AdyenCredentials credentials)
    {
        setAdyenUserHash(constructHash(credentials));
    }

    public void clearCachedUserData()
    {
        setAdyenUserHash(null);
    }

    private String getAdyenUserHash()
    {
        return preferences.getString(ADYEN_USER_HASH, null);
    }

    private void setAdyenUserHash(String hash)
    {
        preferences.edit().putString(ADYEN_USER_HASH, hash).apply();
    }

    /**
     * Returns null only if MD5 is unavailable. updateCurrentUser then stores null, the same value
     * clearCachedUserData writes.
     */
    private String constructHash(AdyenCredentials credentials)
    {
        String hash = null;
        String source = credentials.getUser() + credentials.getPassword() + credentials.getMerchantCode();
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try
            {
                md.update(source.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new AssertionError(e);
            }
            hash = bytesToHex(md.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return hash;
    }

    private String bytesToHex(byte[] bytes)
    {
        StringBuilder hash = new StringBuilder();
        for (byte aByte : bytes)
        {
            // Masking maps a negative byte into 0–255, e.g. -1 becomes 255, "ff". The value 10
            // gives "a", which is padded to "0a", so the 16 digest bytes always give 32
            // characters.
            String hex = Integer.toHexString(aByte & 0xFF);
            while (hex.length() < 2)
            {
                hex = "0" + hex;
            }
            hash.append(hex);
        }
        return hash.toString();
    }
}
