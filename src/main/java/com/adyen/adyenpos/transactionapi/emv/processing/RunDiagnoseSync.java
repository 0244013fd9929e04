/*
 * Reports one LogEvent to the sync service as a diagnoseSync SOAP call. buildRequest copies the
 * event's type, data, time and tender reference and adds facts about this device and app, then the
 * XML reply is parsed. Any failure is logged and yields null, so callers receive either a parsed
 * response or null.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.DiagnoseSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.DiagnoseSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.services.posregistersync.PaymentDevicePlatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RunDiagnoseSync
{
	private static final String logTag = "adyen-lib-" + RunDiagnoseSync.class.getSimpleName();

	public static DiagnoseSyncResponse diagnoseSync(LogEvent logEvent, Context context)
	{
		Log.i(logTag, "run DiagnoseSync started");
		DiagnoseSyncResponse response = null;
		try
		{

			DiagnoseSyncRequest request = buildRequest(logEvent, context);
			Object res = RunSoapRequest.exchangeWithSyncService("diagnoseSync", request.toXml(), context);

			response = DiagnoseSyncResponse.parseXml((String) res);
			if (response == null) Log.i(logTag, "response: " + (response == null ? "NULL" : ""));
		}
		catch (Exception e)
		{
			Log.e(logTag, "ERROR: ", e);
		}
		Log.i(logTag, "run DiagnoseSync completed");

		return response;
	}

	private static DiagnoseSyncRequest buildRequest(LogEvent logEvent, Context context)
	{
		DiagnoseSyncRequest request = new DiagnoseSyncRequest();
		//populate diagnose sync request
		request.setEventType(logEvent.getEventType());
		request.setMessage(logEvent.getData());
		// No time zone is set on the formatter, so the event's millisecond timestamp is rendered
		// in the device's default zone, with millisecond precision.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		request.setEventTime(sdf.format(new Date(logEvent.getTimestamp())));
		request.setPlatform(PaymentDevicePlatform.Android);
		// The Android ID from secure settings is sent as the device id.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		request.setDeviceId(deviceId);
		request.setPosRegisterName(new Preferences(context).getAppConfiguredName());
		request.setAppName(context.getPackageName());
		request.setAppVersion("1.11p24");
		// Severity is ERROR only for EXCEPTION events; every other event type is sent as INFO.
		request.setSeverity(logEvent.getEventType() == com.adyen.services.posregistersync.DiagnoseSyncRequest.EventType.EXCEPTION ? "ERROR" : "INFO");
		request.setOsVersion(android.os.Build.VERSION.RELEASE);
		request.setDeviceModel(android.os.Build.MODEL);
		request.setTransactionId(logEvent.getTenderReference());

		return request;
	}
}
