/*
 * Posts SOAP XML and returns the raw reply string, either to a terminal over HTTP(S) or a
 * Bluetooth bridge, or to backend services whose URLs come from Constants. Every public exchange
 * method leads to doExchange. doExchange checks the SOAP method name against the service class,
 * builds auth headers from preferences, and then sends the request. A reply other than 200 is
 * returned as its error body, except 401, which throws NotAuthorizedException.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.library.DeviceInfo;
import com.adyen.library.ServerMode;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAuthorizedException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PaymentService;
import com.adyen.services.payment.PosService;
import com.adyen.services.posregister.PosRegisterService;
import com.adyen.services.posregistersync.PosRegisterSyncService;
import com.adyen.services.posregistration.PosRegistrationService;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Execute core soap calles to the pos servie endpoints used for various services to implement business logic.
 */
public class RunSoapRequest
{

	private static final String logTag = "adyen-lib-" + RunSoapRequest.class.getSimpleName();


	/**
	 * Exchange with default devie
	 */
	public static Object exchangeWithDefaultDevice(final String soapMethodName, final String request, final Context context) throws Exception
	{
		// A missing default device leads to NoDefaultDeviceException in exchangeWithDevice.
		return exchangeWithDevice(soapMethodName, request, LibraryReal.getLib().getDefaultDeviceInfo(), context, false);
	}

	public static Object exchangeWithDevice(final String soapMethodName, final String request, final DeviceInfo deviceInfo, final Context context, final boolean useJaasToken)
			throws Exception
	{
		if (deviceInfo == null)
		{
			throw new NoDefaultDeviceException();
		}

		DevicePreferences prefs = new DevicePreferences(context);
		String apiVersion = prefs.getApiVersion();
		// The username is sent only for a registered device; for an unregistered one doExchange
		// adds no basic auth header.
		String userName = deviceInfo.isRegistered() ? new Preferences(context).getDeviceUrlUserName() : null;
		String url;
		if (Text.isEmpty(apiVersion))
		{
			apiVersion = "v10";
		}

		// connection type 2: bluetooth
		if (deviceInfo.getConnectionType() == 2)
		{
			// The device id is stored before the Bluetooth URL is built. An apiVersion of v10
			// gives a path ending in PosRegister/v10.
			prefs.setDeviceId(deviceInfo.getDeviceId());
			url = String.format("http://bluetooth-remote/posregister/services/PosRegister/%s", apiVersion);
		}
		else
		{
			url = deviceInfo.getServiceUrl(apiVersion);
		}

		Log.i(logTag, "exchanging " + soapMethodName + " with device " + deviceInfo.toString());

		return doExchange(url, userName, null, PosRegisterService.class, soapMethodName, request, context, deviceInfo, useJaasToken);
	}

	public static Object exchangeWithSyncService(final String soapMethodName, final String request, final Context context) throws Exception
	{
		return exchangeWithService(Constants.getRegisterSyncUrl(), null, PosRegisterSyncService.class, soapMethodName, request, context);
	}

	public static Object exchangeWithRegistrationService(final String soapMethodName, final String request, final Context context, final String password) throws Exception
	{
		return exchangeWithService(Constants.getRegistrationUrl(), password, PosRegistrationService.class, soapMethodName, request, context);
	}

	public static Object exchangeWithPosService(final String soapMethodName, final String request, final Context context) throws Exception
	{
		return exchangeWithService(Constants.getPosUrl(), null, PosService.class, soapMethodName, request, context);
	}

	public static Object exchangeWithPaymentService(final String soapMethodName, final String request, final Context context) throws Exception
	{
		return exchangeWithService(Constants.getPaymentUrl(), null, PaymentService.class, soapMethodName, request, context);
	}

	private static String exchangeWithService(final String url, final String password, final Class<?> serviceClass, final String soapMethodName, final String request, final Context context)
			throws Exception
	{

		Preferences prefs = new Preferences(context);
		// Every backend call uses the stored username; only registration passes a password, and
		// the others send an empty one.
		return doExchange(url, prefs.getDeviceUrlUserName(), password, serviceClass, soapMethodName, request, context, null, false);

	}

	private static String doExchange(final String url, final String userName, final String password, final Class<?> serviceClass, final String soapMethodName, final String request,
			final Context context, final DeviceInfo deviceInfo, final boolean useJaasToken) throws Exception
	{

		Log.i(logTag, String.format("exchange started, using lib:%s", "1.11p24"));

		Method methodToUse = null;
		Method[] methods = serviceClass.getMethods();
		// The service class only validates the name; the first public method with that name is
		// logged but never invoked. A name with no match returns null instead of throwing.
		for (Method method : methods)
		{
			if (method.getName().equals(soapMethodName))
			{
				methodToUse = method;
				break;
			}
		}

		if (methodToUse == null)
		{
			return null;
		}
		Log.i(logTag, "method selected: " + methodToUse.getName());

		URL urlObj = null;
		if (!Text.isEmpty(url))
		{
			urlObj = new URL(url);
		}

		Map<String, String> additionalHeaders = new HashMap<String, String>();
		Preferences prefs = new Preferences(context);
		String token = prefs.getToken();

		// Without a token, basic auth carries the given password, or "" if it is null; with a
		// token, basic auth carries an empty password and the token goes in a jaastoken header.
		if (!Text.isEmpty(userName))
		{
			Log.i(logTag, "we have a username");
			if (Text.isEmpty(token))
			{
				Log.i(logTag, "we dont have a token");
				// no token, use basic auth
				additionalHeaders.put("authorization", basicAuthHeader(userName, password == null ? "" : password));
			}
			else
			{
				Log.i(logTag, "we have a token for user '" + userName + "'");
				// token, use both headers bu send an empty password
				additionalHeaders.put("authorization", basicAuthHeader(userName, ""));
				additionalHeaders.put("jaastoken", token);
			}
		}
		else
		{
			Log.i(logTag, "no username - no basic auth");
		}
		
		// This adds the token even when there is no username, overwriting any jaastoken already
		// set.
		if(useJaasToken){
			additionalHeaders.put("jaastoken", token);
		}

		Log.i(logTag, String.format("url:[%s]", url));

		String stringResponse = null;

		// Backend services have a null deviceInfo, so they always take this HttpURLConnection
		// path; only Bluetooth devices take the other branch.
		if (deviceInfo == null || deviceInfo.getConnectionType() != 2)
		{
			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

			// SSL stuff
			if (urlConnection instanceof HttpsURLConnection)
			{
				HttpsURLConnection urlConnectionHttps = (HttpsURLConnection) urlConnection;
				SSLContext sc;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					sc = SSLContext.getInstance("TLS");
				}
				else
				{
					sc = SSLContext.getInstance("SSL");
				}
				// Backend calls outside DEV mode initialise with default key and trust managers.
				// Device connections and DEV mode install this package's IgnoreHostNameVerifier
				// and DefaultTrustManager.
				if (deviceInfo == null && LibraryReal.getLib().getServerMode() != ServerMode.DEV)
				{
					sc.init(null, null, null);
				}
				else
				{
					urlConnectionHttps.setHostnameVerifier(new IgnoreHostNameVerifier());
					sc.init(new KeyManager[0], new TrustManager[] { new DefaultTrustManager() }, new SecureRandom());
				}
				urlConnectionHttps.setSSLSocketFactory(sc.getSocketFactory());
				Log.i(logTag, "HTTPS connection setup");
			}
			else
			{
				Log.i(logTag, "HTTP connection setup");
			}

			for (Map.Entry<String, String> header : additionalHeaders.entrySet())
			{
				urlConnection.setRequestProperty(header.getKey(), header.getValue());
			}
			// The SOAPAction header is set to the endpoint URL itself.
			urlConnection.setRequestProperty("SOAPAction", url);
			urlConnection.setRequestProperty("content-type", "text/xml");
			// Content-Length counts encoded bytes, not characters, so it matches what is written
			// below even for non-ASCII text.
			byte[] requestBytes = request.getBytes();
			urlConnection.setRequestProperty("Content-Length", "" + requestBytes.length);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(60 * 1000);

			InputStream is = null;
			OutputStream os = null;

			try
			{
				os = urlConnection.getOutputStream();
				os.write(requestBytes);
				os.flush();

				if (urlConnection.getResponseCode() == 200)
				{
					is = urlConnection.getInputStream();

					stringResponse = readStream(is);
					XmlUtil.formatXml(stringResponse);
				}
				else if (urlConnection.getResponseCode() == 401)
				{
					throw new NotAuthorizedException();
				}
				else
				{

					Log.i(logTag, "response code: " + urlConnection.getResponseCode());

					// The error body is returned as the result rather than thrown, so callers
					// parse it, fail, and then pull fault text from it. With no error stream an
					// IOException carries the status code.
					InputStream errorStream = urlConnection.getErrorStream();
					if (errorStream == null)
					{
						throw new IOException("HTTP error " + urlConnection.getResponseCode());
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
					String line;
					StringBuilder response = new StringBuilder();

					while ((line = reader.readLine()) != null)
					{
						Log.i(logTag, "response: " + line);
						response.append(line);
					}
					reader.close();
					stringResponse = response.toString();
				}

			}
			finally
			{
				// Each stream and the connection are closed separately, and failures are only
				// logged, so cleanup does not replace the result or the exception in flight.
				if (os != null)
					try
					{
						os.close();
					}
					catch (Exception e)
					{
						LogDiagnose.logError(logTag, "error closing output stream", e, false);
					}

				if (is != null)
					try
					{
						is.close();
					}
					catch (Exception e)
					{
						LogDiagnose.logError(logTag, "error closing input  stream", e, false);
					}

				try
				{
					urlConnection.disconnect();
				}
				catch (Exception e)
				{
					LogDiagnose.logError(logTag, "error disconnect connection", e, false);
				}
			}
		}
		else
		{
			try
			{
				// The Bluetooth path sends the auth headers on the BtConnection handler with a 60
				// s timeout and decodes the reply as UTF-8. Failures are logged as diagnose errors
				// and rethrown.
				byte[] responseBytes = new UrlPostClient().requestBytes(BtConnection.getHandler(), url, additionalHeaders, request.getBytes(), 60 * 1000);
				stringResponse = new String(responseBytes, "UTF8");
				XmlUtil.formatXml(stringResponse);
			}
			catch (final Exception e)
			{
				LogDiagnose.logError(logTag, "FAILED", e, true);
				throw e;
			}
		}

		return stringResponse;
	}


	protected static String basicAuthHeader(final String userName, final String password)
	{
		// Joins user and password with a colon and Base64-encodes the bytes; a null token case
		// still yields "user:" with an empty password.
		return "Basic " + new String(Base64.encode((userName + ":" + password).getBytes(), 2));
	}

	public static String readStream(final InputStream is) throws IOException
	{
		// Returns "" for a null stream; otherwise reads UTF-8 text in 8192-char chunks and closes
		// the given stream itself.
		String result = "";
		if (is != null)
		{
			Writer writer = new StringWriter();

			char[] buffer = new char[8192];
			try
			{
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int i;
				// 8KB buffer
				while ((i = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, i);
				}
			}
			finally
			{
				is.close();
			}

			result = writer.toString();
		}

		return result;
	}

}
