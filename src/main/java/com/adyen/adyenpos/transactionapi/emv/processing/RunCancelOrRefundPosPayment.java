/*
 * Builds a cancel-or-refund modification request from RefundData and the stored merchant account,
 * sends it as SOAP XML to the POS service and parses the reply into a ModificationResponse. When
 * the reply cannot be parsed, carries no note, or the exchange throws, the note is filled with an
 * error text. That text comes first from a SOAP fault, then from an HTML body, and last from the
 * exception message, so a response object is returned even when the exchange fails.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.modificationapi.CancelOrRefundPosModificationRequest;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.payment.PosRequestData;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.util.HashMap;
import java.util.Map;

public class RunCancelOrRefundPosPayment
{
	private static final String logTag = "adyen-lib-" + RunCancelOrRefundPosPayment.class.getSimpleName();

	public static ModificationResponse performCancelOrRefund(Context context, String deviceId, RefundData data)
	{
		CancelOrRefundPosModificationRequest cancelOrRefundPaymentRequest = buildRequest(context, deviceId, data);

		String xmlResponse = null;
		// Created up front so the catch block has an object to fill when the exchange or parsing
		// throws before a parsed response exists.
		ModificationResponse response = new ModificationResponse();
		try
		{
			xmlResponse = (String) RunSoapRequest.exchangeWithPosService(deviceId, cancelOrRefundPaymentRequest.toSoapXml(), context);

			response = ModificationResponse.parse(xmlResponse);

			// A null parse result or a missing note is treated as a failure; the raw XML is then
			// searched for an error text, with no fallback message because no exception occurred.
			if (response == null || response.getNote() == null)
			{
				response = response != null ? response : new ModificationResponse();
				fillResponseError(response, xmlResponse, null);
			}
		}
		catch (Exception e)
		{
			LogDiagnose.logError(logTag, "ERROR: ", e , false);
			// xmlResponse is still null when the exchange itself threw, so the note then comes
			// from the exception message with its prefix stripped.
			fillResponseError(response, xmlResponse, e.getMessage());
		}

		// Logged after success and failure alike, always with the REFUND_SCHEDULED event type.
		LogDiagnose.logEvent(logTag, String.format("run CancelOrRefundPayment[%s] completed", cancelOrRefundPaymentRequest), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

		return response;
	}


	/**
	 * The original reference goes both to the request and to the POS data as originator's
	 * reference, the payment reference becomes the request reference, and the amount is passed
	 * through String.valueOf.
	 */
	private static CancelOrRefundPosModificationRequest buildRequest(Context context, String deviceID, RefundData data)
	{

		Preferences prefs = new Preferences(context);
		CancelOrRefundPosModificationRequest cancelOrRefundPayRequest = new CancelOrRefundPosModificationRequest(deviceID);

		//populate PosRequestData
		PosRequestData posRequestData = new PosRequestData();
		// Additional data is attached only when a reason is given, so a request with an empty
		// reason carries no additionalData map at all.
		if (!Text.isEmpty(data.getReason()))
		{
			Map<String, String> additionalData = new HashMap<String, String>();
			additionalData.put("cancelOrRefundReason", data.getReason());
			cancelOrRefundPayRequest.setAdditionalData(additionalData);
		}

		// Populate the request
		cancelOrRefundPayRequest.setMerchantAccount(prefs.getDeviceMerchantCode());
		cancelOrRefundPayRequest.setOriginalReference(data.getOriginalReference()); // original payment reference
		cancelOrRefundPayRequest.setReference(data.getPaymentReference()); // payment reference

		posRequestData.setOriginatorsTransactionReference(data.getOriginalReference()); // confirm with 'original payment reference'
		posRequestData.setTrxRefNum(data.getOrderReference()); // order reference
		posRequestData.setAmountAuthorised(String.valueOf(data.getAmount())); // sales amount
		posRequestData.setTransactionType("20");

		cancelOrRefundPayRequest.setPosRequestData(posRequestData);

		return cancelOrRefundPayRequest;
	}

	/**
	 * Picks the note text in order of preference: a SOAP fault string from the XML, else a message
	 * extracted from HTML, else the fallback with its exception prefix stripped.
	 */
	private static void fillResponseError(ModificationResponse response, String xml, String fallBackMessage)
	{
		String errorMessage = Util.getFaultString(xml);
		if (TextUtils.isEmpty(errorMessage))
		{
			errorMessage = Util.extractHtmlMessage(xml);
		}
		response.setNote(TextUtils.isEmpty(errorMessage)
			? Util.stripExceptionPrefix(fallBackMessage)
			: errorMessage);
	}
}
