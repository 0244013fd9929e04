/*
 * Registers the app with the registration service over SOAP, sending the merchant code and
 * configured app name from preferences and authenticating with the given password. A 401 reply,
 * which RunSoapRequest raises as NotAuthorizedException, marks the response Failed. Any other
 * failure leaves the status as constructed and sets a label from the reply's fault text.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.registrationapi.RegisterAppRequest;
import com.adyen.adyenpos.registrationapi.RegisterAppResponse;
import com.adyen.library.exceptions.NotAuthorizedException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

/**
 * Class to control the saop call fo registering an app.
 */
public class RunRegisterApp
{
	private static final String logTag = "adyen-lib-" + RunRegisterApp.class.getSimpleName();

	/**
	 * Register an app
	 */
	public static RegisterAppResponse registerApp(final Context context, final String password)
	{
		RegisterAppRequest registerAppRequest = buildRegisterAppRequest(context);
		RegisterAppResponse registerAppResponse = new RegisterAppResponse();
		// Stays null when the exchange throws, so the fault lookups below then have no reply text
		// to search.
		String soapResponse = null;
		try
		{
			soapResponse = (String) RunSoapRequest.exchangeWithRegistrationService("registerApp", registerAppRequest.toSoapXml(), context, password);
			registerAppResponse = RegisterAppResponse.parse(soapResponse);
		}
		catch (NotAuthorizedException ex)
		{
			registerAppResponse.setStatus(com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus.Failed);
			LogDiagnose.logError(logTag, "ERROR LOGIN: ", ex, false);
		}
		catch (Exception ex)
		{
			String faultString = Util.getFaultString(soapResponse);

			if (TextUtils.isEmpty(faultString))
			{
				faultString = Util.extractHtmlMessage(soapResponse);
			}

			// The error is logged only when no fault text was found; a fault reported by the
			// server goes into the label instead.
			if (faultString == null)
			{
				LogDiagnose.logError(logTag, "ERROR LOGIN: ", ex, false);
			}

			if (registerAppResponse != null)
			{
				// Falls back to "unknown error" so the label is never null after a failure.
				registerAppResponse.label = faultString == null ? "unknown error" : faultString;
			}
		}

		Log.i(logTag, "run RegisterApp completed");
		return registerAppResponse;
	}

	private static RegisterAppRequest buildRegisterAppRequest(final Context context)
	{
		Preferences prefs = new Preferences(context);

		RegisterAppRequest registerAppRequest = new RegisterAppRequest();
		registerAppRequest.setDeviceMerchantCode(prefs.getDeviceMerchantCode());
		registerAppRequest.setAppConfiguredName(prefs.getAppConfiguredName());
		return registerAppRequest;
	}

}
