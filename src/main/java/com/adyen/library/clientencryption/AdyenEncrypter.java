package com.adyen.library.clientencryption;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts card data on the phone for the provider: a fresh AES-256 key encrypts the data
 * (AES/GCM), the provider's RSA public key encrypts that AES key (OAEP). The public key is the
 * Base64 form of its X.509 encoding. The result is "wrappedKey:iv:cipherText", each part Base64.
 */
public class AdyenEncrypter {

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final PublicKey publicKey;

	public AdyenEncrypter(String publicKey) throws EncrypterException {
		try {
			byte[] encoded = Base64.decode(publicKey, Base64.DEFAULT);
			this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (Exception e) {
			throw new EncrypterException("Invalid public key", e);
		}
	}

	public String encrypt(String data) throws EncrypterException {
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(256);
			SecretKey aesKey = keyGenerator.generateKey();

			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(TAG_BITS, iv));
			byte[] cipherText = aes.doFinal(data.getBytes("UTF-8"));

			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] wrappedKey = rsa.doFinal(aesKey.getEncoded());

			return Base64.encodeToString(wrappedKey, Base64.NO_WRAP) + ":" + Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
					+ Base64.encodeToString(cipherText, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new EncrypterException("Encryption failed", e);
		}
	}
}
