package com.fenvevo.adyen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Remembers which credentials were last registered, as a salted PBKDF2 digest in private shared
 * preferences, so a repeated registration with the same credentials can be skipped.
 */
class AdyenLibraryCredentialsChecker
{
    private static final String ADYEN_PREFERENCES_NAME = "com.fenvevo.adyen_preferences";
    private static final String ADYEN_USER_HASH = "adyen_user_hash";
    private static final int HASH_ITERATIONS = 10000;
    private static final int HASH_LENGTH_BITS = 160;
    private static final int SALT_LENGTH = 16;

    private final SharedPreferences preferences;

    public AdyenLibraryCredentialsChecker(Context context)
    {
        preferences = context.getSharedPreferences(ADYEN_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isCurrentUser(AdyenCredentials credentials)
    {
        String adyenUserHash = getAdyenUserHash();
        // The stored value is the hex salt and the digest, joined by a colon. A missing stored hash
        // never matches, nor does one without a salt, nor a null computed hash.
        int saltEnd = adyenUserHash == null ? -1 : adyenUserHash.indexOf(':');
        return saltEnd > 0 && (adyenUserHash.equals(constructHash(credentials, adyenUserHash.substring(0, saltEnd))));
    }

    public void updateCurrentUser(AdyenCredentials credentials)
    {
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        setAdyenUserHash(constructHash(credentials, bytesToHex(salt)));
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
     * Returns null only if PBKDF2 is unavailable. updateCurrentUser then stores null, the same
     * value clearCachedUserData writes.
     */
    private String constructHash(AdyenCredentials credentials, String salt)
    {
        String hash = null;
        String source = credentials.getUser() + credentials.getPassword() + credentials.getMerchantCode();
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] saltBytes;
            try
            {
                saltBytes = salt.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new AssertionError(e);
            }
            PBEKeySpec spec = new PBEKeySpec(source.toCharArray(), saltBytes, HASH_ITERATIONS, HASH_LENGTH_BITS);
            hash = salt + ":" + bytesToHex(factory.generateSecret(spec).getEncoded());
        }
        catch (GeneralSecurityException e)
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
            // gives "a", which is padded to "0a", so each byte always gives 2 characters.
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
