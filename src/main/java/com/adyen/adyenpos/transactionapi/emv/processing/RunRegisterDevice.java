/*
 * Registers the terminal with the registration service over SOAP, sending merchant, app and
 * terminal details read from preferences. When the result is Failed and the stored token is under
 * a minute old, the method sleeps and calls itself again. Failures never throw: the reply's fault
 * text or the exception message is put in the response message.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceResponse;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

/**
 * Class to control the calling process for registration - Needs to refactored to single responsibility.
 */
public class RunRegisterDevice
{
	private static final String logTag = "adyen-lib-" + RunRegisterDevice.class.getSimpleName();


	/**
	 * Register the device
	 *
	 * @param context Android context
	 */
	public static RegisterDeviceResponse registerDevice(final Context context)
	{
		Log.i(logTag, "run RegisterDevice started");

		RegisterDeviceRequest registerDeviceRequest = buildRegisterDeviceRequest(context);
		RegisterDeviceResponse registerDeviceResponse = new RegisterDeviceResponse();

		String soapResponse = null;
		try
		{
			// The password is null, so doExchange sends basic auth with an empty password when
			// there is a username and no token.
			soapResponse = (String) RunSoapRequest.exchangeWithRegistrationService("registerDevice", registerDeviceRequest.toXml(), context, null);
			registerDeviceResponse = RegisterDeviceResponse.parse(soapResponse);
		}
		catch (Exception ex)
		{
			LogDiagnose.logError(logTag, "ERROR: ", ex, false);
			String faultString = Util.getFaultString(soapResponse);

			if (TextUtils.isEmpty(faultString))
			{
				faultString = Util.extractHtmlMessage(soapResponse);
			}

			// Status is forced to Failed only when no fault text was found; a found fault leaves
			// the status as constructed and only sets the message.
			if (faultString == null)
			{
				registerDeviceResponse.setStatus(com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Failed);
				faultString = Util.stripExceptionPrefix(ex.getMessage());
			}

			registerDeviceResponse.message = faultString;
		}

		if (registerDeviceResponse != null
				&& registerDeviceResponse.getStatus() == com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Failed)
		{
			// within the first minute after token creation, wait half of the remaining time and try again
			Preferences prefs = new Preferences(context);
			long tokenTime = prefs.getTokenTime();
			long timsSinceTokenCreation = System.currentTimeMillis() - tokenTime;
			// Example: a token created 20 s ago leaves 40000 ms, so the method sleeps 20000 ms and
			// retries. If that retry fails at about 40 s, it sleeps about 10000 ms, and so on
			// until the token is a minute old.
			if (timsSinceTokenCreation < 60 * 1000)
			{
				long timeToSleep = (60 * 1000 - timsSinceTokenCreation) / 2;

				Log.i(logTag, String.format("sleeping for %s milliseconds before use token", timeToSleep));
				try
				{
					Thread.sleep(timeToSleep);
					// The retry's result is returned directly, so this call does not log its own
					// completion.
					registerDeviceResponse = registerDevice(context);
					return registerDeviceResponse;
				}
				catch (InterruptedException e)
				{
					LogDiagnose.logError(logTag, "", e, false);
				}
			}
		}

		Log.i(logTag, "run RegisterDevice completed");

		return registerDeviceResponse;
	}

	private static RegisterDeviceRequest buildRegisterDeviceRequest(final Context context)
	{
		// Terminal details come from DevicePreferences, while merchant account and app id come
		// from Preferences.
		DevicePreferences prefs = new DevicePreferences(context);
		RegisterDeviceRequest registerDeviceRequest = new RegisterDeviceRequest();
		registerDeviceRequest.setMerchantAccount(new Preferences(context).getDeviceMerchantCode());
		registerDeviceRequest.setAppId(new Preferences(context).getAppConfiguredName());
		registerDeviceRequest.setMerchantId(prefs.getTerminalId());
		registerDeviceRequest.setTerminalSerialNumber(prefs.getTerminalSerialNumber());
		registerDeviceRequest.setTerminalType(prefs.getTerminalType());
		registerDeviceRequest.setTerminalApiVersion(prefs.getTerminalApiVersion());
		registerDeviceRequest.setTerminalHardwareVersion(prefs.getTerminalHardwareVersion());
		registerDeviceRequest.setTerminalOsVersion(prefs.getTerminalOsVersion());
		registerDeviceRequest.setTerminalBrand(prefs.getTerminalBrand());
		return registerDeviceRequest;
	}

}
