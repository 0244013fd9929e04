package com.adyen.adyenpos.transactionapi.emv.processing;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name without verifying it; each call is logged.
 */
public class IgnoreHostNameVerifier
	implements HostnameVerifier
{
	private static final String logTag = "adyen-lib-" + IgnoreHostNameVerifier.class.getSimpleName();

	@Override
	public boolean verify(String hostname, SSLSession sslSession)
	{
		Log.i(logTag, "host name verification ignored");
		return true;
	}
}
