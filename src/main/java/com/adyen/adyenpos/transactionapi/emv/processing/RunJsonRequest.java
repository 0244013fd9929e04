/*
 * Sends a JSON request to a payment device and returns the reply text. sendJsonRequest picks the
 * endpoint from the connection type and takes the user name for registered devices. exchangeJson
 * then adds basic-auth and token headers and posts the body. Only connection type 2 is posted,
 * over the Bluetooth handler with a 60000 ms timeout; for any other type exchangeJson returns null
 * without sending.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RunJsonRequest
{
	private static final String logTag = "adyen-lib-" + RunJsonRequest.class.getSimpleName();

	public static Object sendJsonRequest(String serviceName, JSONObject json,
											DeviceInfo devInfo, Context context, boolean checkAvailability) throws Exception
	{
		// A null DeviceInfo is reported as NoDefaultDeviceException rather than failing later with
		// a NullPointerException.
		if (devInfo == null)
		{
			throw new NoDefaultDeviceException();
		}
		DevicePreferences devPrefs = new DevicePreferences(context);
		String username = null;
		// Only registered devices get a user name, which switches on the authorization headers in
		// exchangeJson.
		if (devInfo.isRegistered())
		{
			Preferences prefs = new Preferences(context);
			username = prefs.getDeviceUrlUserName();
		}

		String devUrl;
		if (devInfo.getConnectionType() == 2)
		{
			devPrefs.setTerminalMacAddress(devInfo.getDeviceId());
			devUrl = String.format("http://bluetooth-remote/json/%s/posreg/", "1");
		}
		else
		{
			devUrl = devInfo.getJsonUrl("1"); // "1" = protocol version
		}

		Log.i(logTag, "exchanging " + serviceName + " with device " + devInfo.toString());

		// The password is passed as null, so basic auth is built with an empty password.
		Object response = exchangeJson(devUrl + serviceName, json, username,
										null, context, devInfo, checkAvailability);
		return response;
	}

	/**
	 * Posts the request to the device over the Bluetooth connection and returns
	 * the response text.
	 *
	 * @return the response from the device, or null when the device is not
	 * connected over Bluetooth.
	 */
	private static String exchangeJson(String endpoint, JSONObject requestJson, String username,
										String password, Context context, DeviceInfo devInfo, boolean checkAvailability)
		throws Exception
	{
		Log.i(logTag, String.format("exchange started, using lib:%s", "1.11p24"));

		Map<String, String> headers = new HashMap<String, String>();
		Preferences prefs = new Preferences(context);
		String jaasToken;

		jaasToken = prefs.getToken();

		// With a user name but no token, basic auth uses user and password; with a token, the
		// password part is empty and the token goes in its own jaastoken header.
		if (!Text.isEmpty(username))
		{
			Log.i(logTag, "we have a username");
			if (Text.isEmpty(jaasToken))
			{
				Log.i(logTag, "we dont have a token");
				headers.put("authorization",
							buildBasicAuthHeader(username, password != null ? password : ""));
			}
			else
			{
				Log.i(logTag, "we have a token for user '" + username + "'");
				headers.put("authorization", buildBasicAuthHeader(username, ""));
				headers.put("jaastoken", jaasToken);
			}
		}
		else
		{
			Log.i(logTag, "no username - no basic auth");
		}

		// The token header is added whenever availability is checked, even without a user name; it
		// holds the same token read above, which may be empty.
		if (checkAvailability)
		{
			headers.put("jaastoken", jaasToken);
		}

		Log.i(logTag, String.format("url:[%s]", endpoint));

		String responseStr = null;
		if (devInfo != null && devInfo.getConnectionType() == 2)
		{
			try
			{
				// Send bytes via bluetooth
				byte[] postData = requestJson != null
					? new UrlPostClient().requestBytes(BtConnection.getHandler(), endpoint, headers, requestJson.toString().getBytes(), 60000)
					: new UrlPostClient().requestBytes(BtConnection.getHandler(), endpoint, headers, new byte[0], 60000);

				// The reply bytes are decoded as UTF-8.
				responseStr = new String(postData, "UTF8");
				Log.i(logTag, "MIURA JSON RESPONSE: " + responseStr);
			}
			catch (Exception e)
			{
				// The failure is logged and rethrown, so the caller sees the original exception.
				LogDiagnose.logError(logTag, "FAILED", e, true);
				throw e;
			}
		}

		return responseStr;
	}

	protected static String buildBasicAuthHeader(String username, String password)
	{
		// Encodes "user:password" in Base64 without line breaks, e.g. user "u" with an empty
		// password encodes "u:" as "dTo=", giving "Basic dTo=".
		return "Basic " + new String(Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP));
	}
}
