/*
 * Builds an OkHttpClient whose TLS connections use one BKS keystore, bundled as a raw resource,
 * both as the set of trusted certificates and as the client's own key material. The constructor
 * asks getSocketFactory for a socket factory, and getSocketFactory loads the keystore through
 * readKeyStore. PASS unlocks both the keystore file and the keys inside it.
 */
package com.fenvevo.merchant.Network;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.fenvevo.merchant.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLPinningOkHttpClient extends OkHttpClient {

    /**
     * Both readKeyStore and the key manager use this value, so the keystore and its key entries
     * must share one password.
     */
    public static char[] PASS = "KEYSTORE_PASSWORD".toCharArray();

    public SSLPinningOkHttpClient(Context ctx) throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        setFollowSslRedirects(true);

        setSslSocketFactory(getSocketFactory(ctx));
    }

    private static SSLSocketFactory getSocketFactory(Context ctx) throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = readKeyStore(ctx);
        SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialised with the bundled keystore instead of the platform default, so only servers
        // whose chain leads to a certificate in it are accepted.
        trustManagerFactory.init(keyStore);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same keystore supplies client keys, which are presented when a server asks for
        // client authentication.
        keyManagerFactory.init(keyStore, PASS);

        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

        return sslContext.getSocketFactory();
    }

    private static KeyStore readKeyStore(Context ctx) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("BKS");
        InputStream in = ctx.getResources().openRawResource(R.raw.sumup);
        try {
            ks.load(in, PASS);
        } finally {
            // Closed in finally so the resource stream is released even when load fails on a wrong
            // password or a bad format.
            in.close();
        }

        return ks;
    }
}
