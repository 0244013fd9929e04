package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.payment.MotoPaymentRequest;
import com.adyen.adyenpos.payment.MotoPaymentResponse;
import com.adyen.adyenpos.transactionapi.MotoTransactionData;
import com.adyen.library.clientencryption.AdyenEncrypter;
import com.adyen.library.clientencryption.EncrypterException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.payment.Card;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class runs a Moto payment transactionapi. The response from MotoPayment
 * can be checked with method getStatus from MotoPaymentResponse.
 */
public class RunMotoPayment
{

	private static final String logTag =
		"adyen-lib-" + RunMotoPayment.class.getSimpleName();

	/**
	 * Sends a {@link MotoPaymentRequest} based on the data from
	 * {@link MotoTransactionData} and returns the {@link MotoPaymentResponse}.
	 *
	 * @param data the data necessary to accomplish this request
	 * @return response of the request as {@link MotoPaymentResponse} object,
	 * or null if the card could not be encrypted or the exchange failed
	 */
	public static MotoPaymentResponse sendMotoPayment(MotoTransactionData data, Context context)
	{
		LogDiagnose.logInfo(logTag, "run MotoPayment (MotoPaymentData) started", false);

		MotoPaymentRequest motoPaymentRequest = buildRequest(data, context);
		MotoPaymentResponse response = motoPaymentRequest == null ? null : sendPaymentRequest(motoPaymentRequest, data, context);

		LogDiagnose.logInfo(logTag, "run MotoPayment (MotoPaymentData) completed", false);

		return response;
	}

	/**
	 * Performs an authorise transactionapi.
	 *
	 * @param mpReq the {@link MotoPaymentRequest} with the authorize request
	 *              data
	 * @return the {@link MotoPaymentResponse} with the result of the authorize
	 * transactionapi
	 */
	private static MotoPaymentResponse sendPaymentRequest(MotoPaymentRequest mpReq, MotoTransactionData data, Context context)
	{
		MotoPaymentResponse response = null;
		try
		{
			Object res = RunSoapRequest.exchangeWithPaymentService("authorise", mpReq.toSoapXml(), context);
			response = MotoPaymentResponse.parse((String) res);
		}
		catch (Exception e)
		{
			LogDiagnose.logError(logTag, "ERROR: ", e , false);
		}
		return response;
	}

	/**
	 * Method which builds the {@link MotoPaymentRequest} from the
	 * {@link MotoTransactionData}.
	 *
	 * @param data {@link MotoTransactionData} holding the required information to build
	 *             the request
	 * @return the prepared {@link MotoPaymentRequest}
	 */
	private static MotoPaymentRequest buildRequest(MotoTransactionData data, Context context)
	{
		Preferences prefs = new Preferences(context);

		MotoPaymentRequest request = new MotoPaymentRequest();

		// populate the request
		request.setMerchantAccount(prefs.getDeviceMerchantCode());
		request.setMerchantReference(data.getReference());
		request.setShopperEmail(data.getShopperEmail());
		request.setShopperReference(data.getShopperReference());
		request.setAmount(data.getAmount());
		request.setAdditionalData(data.getAdditionalData());

		// encrypted card data
		Card card = data.getCard();

		SimpleDateFormat tdf =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		tdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		JSONObject encData = new JSONObject();
		try
		{
			encData.put("generationtime", tdf.format(new Date()));
			encData.put("number", card.getNumber());
			encData.put("holderName", card.getHolderName());
			encData.put("cvc", card.getCvc());
			encData.put("expiryMonth", card.getExpiryMonth());
			encData.put("expiryYear", card.getExpiryYear());

			AdyenEncrypter enc = new AdyenEncrypter(prefs.getClientSideEncryptionKey());
			request.setEncryptedCard(enc.encrypt(encData.toString()));
		}
		catch (JSONException ex)
		{
			Log.e(logTag, "", ex);
			return null;
		}
		catch (EncrypterException ex)
		{
			Log.e(logTag, "", ex);
			return null;
		}
		return request;
	}
}
