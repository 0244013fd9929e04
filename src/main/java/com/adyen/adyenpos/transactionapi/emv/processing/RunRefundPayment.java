/*
 * Sends a refund for an earlier payment to the payment service as SOAP and turns the reply into a
 * ModificationResponse. refundPayment builds the request from stored merchant settings and the
 * RefundData, then posts it through RunSoapRequest.exchangeWithPaymentService. On any failure it
 * keeps the response object and fills its note from the best error text it can find.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.modificationapi.RefundPaymentRequest;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to control the refund payment call.
 */
public class RunRefundPayment
{
	
	private static final String logTag = "adyen-lib-" + RunRefundPayment.class.getSimpleName();

	/**
	 * Never throws: any exception from building the XML, the exchange or parsing leaves a fresh
	 * ModificationResponse whose note carries the error. The diagnose entry is logged on success
	 * and failure alike.
	 */
	public static ModificationResponse refundPayment(final Context context, final RefundData refund)
	{
		RefundPaymentRequest refundPaymentRequest = buildRefundRequest(context, refund);
		ModificationResponse modificationResponse = new ModificationResponse();
		// Declared outside the try so the error path can read a reply that arrived but failed to
		// parse; it stays null if the exchange itself threw.
		String soapResponse = null;
		try
		{
			soapResponse = (String) RunSoapRequest.exchangeWithPaymentService("refund", refundPaymentRequest.toSoapXml(), context);
			modificationResponse = ModificationResponse.parse(soapResponse);
		}
		catch (Exception ex)
		{
			LogDiagnose.logError(logTag, "ERROR: ", ex, false);
			applyErrorToResponse(modificationResponse, soapResponse, ex.getMessage());
		}
		LogDiagnose.logDiagnose(logTag, String.format("run RefundPaymentRequest[%s] completed", refundPaymentRequest), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
		return modificationResponse;
	}

	private static RefundPaymentRequest buildRefundRequest(final Context context, final RefundData refund)
	{
		Preferences prefs = new Preferences(context);
		RefundPaymentRequest refundPaymentRequest = new RefundPaymentRequest();
		// Additional data is attached only for a non-empty reason, so a null or empty reason sends
		// no cancelOrRefundReason entry.
		if (!Text.isEmpty(refund.getReason()))
		{
			Map<String, String> additionalData = new HashMap<String, String>();
			additionalData.put("cancelOrRefundReason", refund.getReason());
			refundPaymentRequest.setAdditionalData(additionalData);
		}
		refundPaymentRequest.setMerchantAccount(prefs.getDeviceMerchantCode());
		refundPaymentRequest.setModificationAmount(new Amount(refund.getAmount(), refund.getCurrency()));
		refundPaymentRequest.setOriginalReference(refund.getOriginalReference());
		return refundPaymentRequest;
	}

	/**
	 * Uses the first non-empty of the SOAP fault string, the HTML message, then the exception
	 * message with its prefix stripped. When soapResult is null because the exchange threw, the
	 * exception message is what ends up in the note.
	 */
	private static void applyErrorToResponse(final ModificationResponse modificationResponse, final String soapResult, final String message)
	{
		String faultString = Util.getFaultString(soapResult);

		if (TextUtils.isEmpty(faultString))
		{
			faultString = Util.extractHtmlMessage(soapResult);
		}

		modificationResponse.setNote(TextUtils.isEmpty(faultString) ? Util.stripExceptionPrefix(message) : faultString);
	}

}
