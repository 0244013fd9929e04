/*
 * Implements X509TrustManager so that no certificate chain is rejected: both check methods only
 * write an info log line and return without throwing, and getAcceptedIssuers reports an empty
 * array of issuers. The class keeps no state besides its log tag.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DefaultTrustManager
	implements X509TrustManager
{
	private static final String logTag = "adyen-lib-" + DefaultTrustManager.class.getSimpleName();

	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
	{
		Log.i(logTag, "client certificate trusted, not checked though");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
	{
		Log.i(logTag, "server certificate trusted, not checked though");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		Log.i(logTag, "no x509Certificate returned, by choice");
		return new X509Certificate[0];
	}
}
