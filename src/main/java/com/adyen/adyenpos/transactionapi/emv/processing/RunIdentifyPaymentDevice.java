/*
 * Asks a payment device to identify itself and records what it reports. The request carries the
 * stored merchant account plus, optionally, device options. sendIdentifyRequest talks SOAP first
 * and switches to a JSON call when the device answers with a fault saying SOAP is not supported,
 * storing the chosen protocol in DevicePreferences. A successful reply updates the DeviceInfo and
 * the stored device preferences, while a failed one gets a fault string or an error status. The
 * static updateTrigger is set only for the duration of one send and becomes the JSON body of the
 * fallback call.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.PaymentDeviceOption;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class runs a identifyPaymentDevice transactionapi. The response from identifyPaymentDevice
 * is returned can be checked with method getStatus from IdentifyPaymentDeviceResponse.
 */

public class RunIdentifyPaymentDevice
{
	private static final String logTag = "adyen-lib-" + RunIdentifyPaymentDevice.class.getSimpleName();
	/**
	 * Holds {"runUpdate": true} only while an identify with updateAvailable is being sent, and
	 * null otherwise, so a plain identify sends no JSON body.
	 */
	private static JSONObject updateTrigger = null;

	/**
	 * Sends an identifyPaymentDevice request to the payment device (POS terminal) and returns the response.
	 *
	 * @param devInfo the info specifying which device to identify
	 * @param context the Context from which this request originates
	 * @return the IdentifyPaymentDeviceResponse object for the request
	 */
	public static IdentifyPaymentDeviceResponse identifyPaymentDevice(DeviceInfo devInfo, Context context, boolean checkAvailability)
	{
		// No device options are sent and no version record is stored here, unlike
		// identifyPaymentDeviceWithOptions.
		IdentifyPaymentDeviceRequest identDevRequest = buildRequest(context);
		IdentifyPaymentDeviceResponse identDevResponse = sendIdentifyRequest(identDevRequest, devInfo, context, checkAvailability);

		return identDevResponse;
	}

	/**
	 * Same exchange as identifyPaymentDevice, but it can request immediate synchronisation and
	 * update installation, and it stores the reported terminal API version.
	 */
	public static IdentifyPaymentDeviceResponse identifyPaymentDeviceWithOptions(DeviceInfo devInfo, Context context,
																				 boolean synchroniseNow, boolean updateAvailable, boolean checkAvailability)
	{
		IdentifyPaymentDeviceRequest identDevRequest = buildRequest(context);
		IdentifyPaymentDeviceResponse identDevResponse;

		// Options are set only when at least one flag is true; with both false the request is
		// identical to the plain identify request.
		if (synchroniseNow || updateAvailable)
		{
			// need at least one type of options
			List<PaymentDeviceOption> optionList = new ArrayList<PaymentDeviceOption>();
			if (synchroniseNow)
			{
				optionList.add(PaymentDeviceOption.SynchroniseNow);
			}
			if (updateAvailable)
			{
				Log.i(logTag, "We have update available");
				optionList.add(PaymentDeviceOption.InstallUpdateWhenAvailable);
				// Set before sending so that a JSON fallback in sendIdentifyRequest carries the
				// runUpdate flag to the device.
				updateTrigger = new JSONObject();
				try
				{
					updateTrigger.put("runUpdate", true);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				Log.i(logTag, "update trigger JSON: " + updateTrigger);
			}

			identDevRequest.setPaymentDeviceOptions(optionList);
		}

		identDevResponse = sendIdentifyRequest(identDevRequest, devInfo, context, checkAvailability);
		// Cleared as soon as the send returns, so later identify calls do not carry the update
		// flag.
		updateTrigger = null;

		// A version record is stored only when the device reported its API version; brand and type
		// are joined without a separator, e.g. brand "X" and type "Y" give "XY".
		if (identDevResponse != null && identDevResponse.getTerminalApiVersion() != null)
		{
			ApplicationVersionPaymentDevice ver = new ApplicationVersionPaymentDevice(identDevResponse.getTerminalApiVersion());
			ver.setBrandModel(String.format("%s%s", identDevResponse.getTerminalBrand(), identDevResponse.getTerminalType()));
			ver.setLabel(identDevResponse.getTerminalId());
			SyncActionDAO.getInstance().insertDeviceVersion(ver);
		}

		return identDevResponse;
	}

	private static IdentifyPaymentDeviceResponse sendIdentifyRequest(IdentifyPaymentDeviceRequest identDevRequest, DeviceInfo devInfo, Context context, boolean checkAvailability)
	{
		Log.i(logTag, "run IdentifyPaymentDevice started");
		// Starts as an empty response so applyErrorResponse has an object to fill if the exchange
		// throws.
		IdentifyPaymentDeviceResponse identDevResponse = new IdentifyPaymentDeviceResponse();
		DevicePreferences devPrefs = new DevicePreferences(context);
		String contentPayload = null;

		try
		{
			// connection type 1: the device is only asked over SOAP
			boolean soapOnly = devInfo.getConnectionType() == 1;
			// For an unregistered SOAP-only device the thread sleeps 5000 ms first, per the log
			// message to let the terminal restart; the JSON flag is cleared so the reply is parsed
			// as XML.
			if (soapOnly)
			{
				if (!devInfo.isRegistered())
				{
					Log.i(logTag, "Sleep for 5 seconds until terminal restarts");
					Thread.sleep(5000l);
				}

				devPrefs.setUseJson(false);
			}

			// For connection types other than 1 this SOAP reply is also the probe that decides
			// between SOAP and JSON.
			Object res = RunSoapRequest.exchangeWithDevice("identifyPaymentDevice", identDevRequest.toXml(context), devInfo, context, checkAvailability);

			contentPayload = (String) res;

			if (!soapOnly)
			{
				identDevResponse = IdentifyPaymentDeviceResponse.parseXml(contentPayload);

				// Only a fault string containing exactly "Soap not supported. Use JSON" switches
				// to the JSON identify call; any other reply, fault or not, keeps the device on
				// SOAP.
				if (!Text.isEmpty(identDevResponse.faultString)
					&& identDevResponse.faultString.indexOf("Soap not supported. Use JSON") >= 0)
				{
					res = RunJsonRequest.sendJsonRequest("identify", updateTrigger, devInfo, context, checkAvailability);
					// Persisted before parsing so the isUseJson check below picks the JSON parser.
					devPrefs.setUseJson(true);

					contentPayload = (String) res;
				}
				else
				{
					devPrefs.setUseJson(false);
				}
			}

			// The parser is chosen from preferences, not a local flag; for SOAP-only devices the
			// flag was just set to false, so the XML parser is used.
			if (devPrefs.isUseJson())
			{
				identDevResponse = IdentifyPaymentDeviceResponse.parseJson(contentPayload);
			}
			else
			{
				identDevResponse = IdentifyPaymentDeviceResponse.parseXml(contentPayload);
			}

			// A missing status counts as failure, so preferences are saved only from a reply that
			// carries a status.
			if (identDevResponse == null || identDevResponse.getStatus() == null)
			{
				applyErrorResponse(identDevResponse, contentPayload, null);
			}
			else
			{
				savePreferences(devInfo, identDevResponse, context);
			}
		}
		catch (Exception e)
		{
			LogDiagnose.logError(logTag, "ERROR: ", e, true);
			// contentPayload holds whatever text arrived before the failure, so a fault in it is
			// still preferred over the exception message.
			applyErrorResponse(identDevResponse, contentPayload, e.getMessage());
		}

		Log.i(logTag, "run IdentifyPaymentDevice completed");

		return identDevResponse;
	}


	private static IdentifyPaymentDeviceRequest buildRequest(Context context)
	{
		DevicePreferences devicePrefs = new DevicePreferences(context);
		IdentifyPaymentDeviceRequest request = new IdentifyPaymentDeviceRequest();
		Preferences prefs = new Preferences(context);

		request.setMerchantAccount(prefs.getDeviceMerchantCode());

		return request;
	}

	/**
	 * Looks for a SOAP fault string, then an HTML message, in the payload. If one is found it
	 * becomes faultString and the status is left as it is. Only when neither exists is the
	 * stripped exception message set and the status forced to Error.
	 */
	private static void applyErrorResponse(IdentifyPaymentDeviceResponse result, String contentPayload, String errorFallbackMessage)
	{
		String errorMessage = Util.getFaultString(contentPayload);
		if (TextUtils.isEmpty(errorMessage))
		{
			errorMessage = Util.extractHtmlMessage(contentPayload);
		}

		if (errorMessage != null)
		{
			result.faultString = errorMessage;
		}
		else
		{
			result.setErrorMessage(Util.stripExceptionPrefix(errorFallbackMessage));
			result.setStatus(com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.Error);
		}
	}

	/**
	 * This helper method is to save the Values of response to the Preferences.
	 */
	private static void savePreferences(DeviceInfo devInfo, IdentifyPaymentDeviceResponse idPyDevResp, Context context)
	{
		// DeviceInfo gets these three values unconditionally, even when they are empty, while each
		// preference below is overwritten only by a non-empty value, so stored values survive
		// partial replies.
		devInfo.setTerminalId(idPyDevResp.getTerminalId());
		devInfo.setApiVersion(idPyDevResp.getTerminalApiVersion());
		devInfo.setOsVersion(idPyDevResp.getTerminalOsVersion());

		DevicePreferences devicePrefs = new DevicePreferences(context);

		if (!Text.isEmpty(idPyDevResp.getTerminalConfiguredName()))
		{
			devicePrefs.setTerminalConfiguredName(idPyDevResp.getTerminalConfiguredName());
		}
		if (!Text.isEmpty(idPyDevResp.getTerminalMacAddress()))
		{
			devicePrefs.setTerminalMacAddress(idPyDevResp.getTerminalMacAddress());
		}
		if (!Text.isEmpty(idPyDevResp.getTerminalId()))
		{
			devicePrefs.setTerminalId(idPyDevResp.getTerminalId());
		}
		if (!Text.isEmpty(idPyDevResp.getTerminalBrand()))
		{
			devicePrefs.setTerminalBrand(idPyDevResp.getTerminalBrand());
		}
		if (!Text.isEmpty(idPyDevResp.getTerminalType()))
		{
			devicePrefs.setTerminalType(idPyDevResp.getTerminalType());
		}
		if (!Text.isEmpty(idPyDevResp.getTerminalSerialNumber()))
		{
			devicePrefs.setTerminalSerialNumber(idPyDevResp.getTerminalSerialNumber());
		}
		if (!Text.isEmpty(idPyDevResp.getTerminalApiVersion()))
		{
			devicePrefs.setTerminalApiVersion(idPyDevResp.getTerminalApiVersion());
		}
		if (!Text.isEmpty(idPyDevResp.getTerminalFirmwareVersion()))
		{
			devicePrefs.setTerminalFirmwareVersion(idPyDevResp.getTerminalFirmwareVersion());
		}
		// Zero means not reported, so a zero height or width keeps the stored value.
		if (idPyDevResp.getDisplayHeight() != 0)
		{
			devicePrefs.setDisplayHeight(idPyDevResp.getDisplayHeight());
		}

		if (idPyDevResp.getDisplayWidth() != 0)
		{
			devicePrefs.setDisplayWidth(idPyDevResp.getDisplayWidth());

			// A newly reported width resets both display offsets to 0; a height alone leaves the
			// offsets unchanged.
			devicePrefs.setDisplayOffsetX(0);
			devicePrefs.setDisplayOffsetY(0);
		}

		if (!Text.isEmpty(idPyDevResp.getTerminalOsVersion()))
		{
			devicePrefs.setTerminalOsVersion(idPyDevResp.getTerminalOsVersion());
		}
		if (!Text.isEmpty(idPyDevResp.getTerminalHardwareVersion()))
		{
			devicePrefs.setTerminalHardwareVersion(idPyDevResp.getTerminalHardwareVersion());
		}

		if (idPyDevResp.getAdditionalData() != null)
		{
			if (idPyDevResp.getAdditionalData().containsKey("UnconfirmedBatches"))
			{
				// Parsed as an int, so a non-numeric value throws NumberFormatException; the
				// caller's catch turns that into an error response after the fields above are
				// already saved.
				devicePrefs.setUnconfirmedBatches(Integer.parseInt(idPyDevResp.getAdditionalData().get("UnconfirmedBatches")));
			}

			if (idPyDevResp.getAdditionalData().containsKey("SoapVersion"))
			{
				devicePrefs.setSoapVersion(idPyDevResp.getAdditionalData().get("SoapVersion"));
			}

			// The remaining keys are stored as raw strings under fixed preference keys, without
			// parsing.
			if (idPyDevResp.getAdditionalData().containsKey("UpdateAvailable"))
			{
				devicePrefs.putString("DEVICE_UPDATE_AVAILABLE_KEY", idPyDevResp.getAdditionalData().get("UpdateAvailable"));
			}

			if (idPyDevResp.getAdditionalData().containsKey("PrinterWidthInPixels"))
			{
				devicePrefs.putString("DEVICE_PRINTER_WIDTH_KEY", idPyDevResp.getAdditionalData().get("PrinterWidthInPixels"));
			}

			if (idPyDevResp.getAdditionalData().containsKey("DeviceAllowedMerchantAccounts"))
			{
				devicePrefs.putString("DEVICE_TERMINAL_MERCHANT_ACCOUNTS", idPyDevResp.getAdditionalData().get("DeviceAllowedMerchantAccounts"));
			}

		}
	}
}
