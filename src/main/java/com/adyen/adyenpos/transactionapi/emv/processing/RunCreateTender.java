package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.CreateTenderRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.CreateTenderResponse;
import com.adyen.library.util.LogTransaction;

/**
 * This class creates a createTender transactionapi and returns the response from createTender.
 */
public class RunCreateTender
{
	private static final String logTag = "adyen-lib-" + RunCreateTender.class.getSimpleName();

	/**
	 * Sends a createTender request to the payment device (POS terminal) and returns the response,
	 * or null if the exchange failed.
	 */
	public static CreateTenderResponse createTender(TransactionData data, Context context)
	{
		LogTransaction.logInfo(logTag, "run CreateTender (TransactionData) started", data.getTenderReference());

		CreateTenderRequest createTenderRequest = buildRequest(data, context);
		CreateTenderResponse response = sendCreateTenderRequest(createTenderRequest, data, context);

		LogTransaction.logInfo(logTag, "run CreateTender (TransactionData) completed", data.getTenderReference());

		return response;
	}

	/**
	 * Send request and return response.
	 *
	 * @param createTenderRequest CreateTender request
	 * @return createTender response
	 */

	private static CreateTenderResponse sendCreateTenderRequest(CreateTenderRequest createTenderRequest, TransactionData data, Context context)
	{
		CreateTenderResponse response = null;
		try
		{
			Object res = RunSoapRequest.exchangeWithDefaultDevice("createTender", createTenderRequest.toXml(), context);
			response = CreateTenderResponse.parseXml((String) res);
		}
		catch (Exception e)
		{
			LogTransaction.logError(logTag, "ERROR: ", e, data.getTenderReference());
		}
		return response;
	}

	/**
	 * Build CreateTender request.
	 *
	 * @param data CreateTender transaction data
	 * @return CreateTender request
	 */
	private static CreateTenderRequest buildRequest(TransactionData data, Context context)
	{
		Preferences preferences = new Preferences(context);
		CreateTenderRequest request = new CreateTenderRequest();

		request.setMerchantAccount(preferences.getDeviceMerchantCode());
		request.setTerminalId((new DevicePreferences(context)).getTerminalId());    // Default deviceID

		request.setReference(data.getMerchantReference());
		request.setAmount(data.getAmount());
		request.setTransactionType(data.getTransactionType());
		request.setTenderOptions(data.getTenderOptions());
		request.setShopperReference(data.getShopperReference());
		request.setAdditionalData(data.getAdditionalData());
		request.setShopperEmail(data.getShopperEmail());
		request.setRecurring(data.getRecurring());

		return request;
	}
}
