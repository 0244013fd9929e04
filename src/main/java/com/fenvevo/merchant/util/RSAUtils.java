/*
 * Builds an RSA public key from a base64 X.509 string, with PEM BEGIN/END lines allowed, and
 * encrypts text with it. Encryption uses RSA/ECB with PKCS#1 v1.5 padding, and the result is
 * base64 on a single line. Each stage returns null on missing input or a caught security error
 * rather than throwing, so a null at the end can come from any step.
 */
package com.fenvevo.merchant.util;

import android.text.TextUtils;
import android.util.Base64;

import com.fenvevo.android.logging.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    private static PublicKey getKey(final byte[] keyBytes) {
        PublicKey key = null;

        if (keyBytes != null) {
            try {
                X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
                KeyFactory keyFact = KeyFactory.getInstance("RSA");
                // A key spec that is not a valid X.509 RSA public key is logged and gives null.
                key = keyFact.generatePublic(x509EncodedKeySpec);
            } catch (GeneralSecurityException e) {
                Log.e("While getting Key", e);
            }
        }
        return key;
    }

    public static PublicKey getKey(final String key) {
        return getKey(keyBytes(key));
    }

    private static byte[] keyBytes(final String key) {
        byte[] bytes = null;
        if (!TextUtils.isEmpty(key)) {
            //Strip ---- BEGIN / END text ----- and decode from base64
            bytes = Base64.decode(key.replaceAll("-----[^-]+-----", ""), Base64.DEFAULT);
        }
        return bytes;
    }

    private static byte[] encrypt(final PublicKey key, final String text) {
        byte[] encryptedBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/Pkcs1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 limits the input to the key size in bytes minus 11, for example 245
            // bytes for a 2048-bit key. Longer text fails with a GeneralSecurityException and
            // gives null; getBytes uses the platform default charset.
            encryptedBytes = cipher.doFinal(text.getBytes());
        } catch (GeneralSecurityException e) {
            Log.e("While getting Cipher", e);
        }
        return encryptedBytes;
    }

    public static String encryptAndBase64(final PublicKey key, final String text) {
        String base64Encoded = null;

        // A null key or empty text returns null without trying to encrypt.
        if (key != null && !TextUtils.isEmpty(text)) {
            byte[] bytes = encrypt(key, text);

            if (bytes != null) {
                // NO_WRAP keeps the output on one line, without the line breaks the DEFAULT flag
                // would insert.
                base64Encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        }
        return base64Encoded;
    }
}
