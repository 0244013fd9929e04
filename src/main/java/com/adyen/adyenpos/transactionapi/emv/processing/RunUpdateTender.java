/*
 * Sends an update of one tender to the default payment device. updateTender builds the request
 * from the stored merchant code and terminal id together with the transaction's modify state,
 * process flag and attendant result, then sends it as XML. It logs the modify state with the
 * result code, or a failure line. Exceptions during the exchange are logged and turn into a null
 * return, which callers must handle. Signature data is attached only for a verified signature, and
 * an amount only for an amount adjustment.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Base64;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.UpdateTenderRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.UpdateTenderResponse;
import com.adyen.library.util.LogTransaction;
import com.adyen.services.posregister.ModifyStates;

import java.util.HashMap;

/**
 * Send an update of the current transaction to the payment device.
 * 
 *
 */
public class RunUpdateTender
{
	private static final String logTag = "adyen-lib-" + RunUpdateTender.class.getSimpleName();

    /**
     * Update the current process.
     * 
     * @param data		Data to update.
     * @param cxtApp    Application context.
     * @return          Response of the update, or null when it failed.
     */
    public static UpdateTenderResponse updateTender(TransactionData data, Context cxtApp) {
        LogTransaction.logInfo(logTag, "run UpdateTender (TransactionData) started", data.getTenderReference());
        UpdateTenderResponse result = null;
        UpdateTenderRequest request = buildRequest(data, cxtApp);
        // create SOAP envelope that includes the request data
        result = sendRequest(request, data, cxtApp);
        // A null result means the exchange or the parse failed. The cause has already been logged
        // in sendRequest.
        if (result != null) {
            LogTransaction.logInfo(logTag, String.format("update tender request: %s processed with result: %s", request.getModifyState(), result.getResultCode()), data.getTenderReference());
        } else {
            LogTransaction.logInfo(logTag, "update tender failed", data.getTenderReference());
        }
        LogTransaction.logInfo(logTag, "run UpdateTender (TransactionData) completed", data.getTenderReference());
        return result;
    }

    private static UpdateTenderResponse sendRequest(UpdateTenderRequest request, TransactionData data, Context cxtApp) {
        LogTransaction.logInfo(logTag, "run UpdateTender (UpdateTenderRequest) started", data.getTenderReference());
        UpdateTenderResponse result = null;
        try {
            // The reply is cast to a String. A reply of another type raises ClassCastException,
            // which ends in the catch and a null result.
            Object response = RunSoapRequest.exchangeWithDefaultDevice("updateTender", request.toXml(), cxtApp);
            result = UpdateTenderResponse.fromXml((String) response);
        } catch (Exception e) {
        	LogTransaction.logError(logTag, "ERROR: ", e, data.getTenderReference());
        }
        LogTransaction.logInfo(logTag, "run UpdateTender (UpdateTenderRequest) completed", data.getTenderReference());
        return result;
    }

    private static UpdateTenderRequest buildRequest(TransactionData data, Context cxtApp) {
        Preferences prefs = new Preferences(cxtApp);
        UpdateTenderRequest result = new UpdateTenderRequest();
        result.setMerchantAccount(prefs.getDeviceMerchantCode());
        result.setTerminalId(new DevicePreferences(cxtApp).getTerminalId());
        result.setTenderReference(data.getTenderReference());
        result.setModifyState(data.getModifyState());
        result.setProcess(data.isProcess());
        result.setAttendantActionResultCode(data.getAttendantActionResult());
        
        // Signature bytes are attached only for SignatureVerified when data exists. Encoding with
        // Base64.DEFAULT inserts line breaks into the text, and the mime type is always sent as
        // image/jpeg, whatever the bytes are.
        if (ModifyStates.SignatureVerified.equals(data.getModifyState()) && data.getSignatureData() != null) {
            // The map is created only when absent, so any entries already on the request are kept.
            if (result.getAdditionalData() == null) {
                result.setAdditionalData(new HashMap<String, String>());
            }
            result.getAdditionalData().put("signature.data", Base64.encodeToString(data.getSignatureData(), Base64.DEFAULT));
        	result.getAdditionalData().put("signature.mimetype", "image/jpeg");
        }
        // The adjusted amount is set only for AdjustAmount. For every other state the amount stays
        // unset on the request.
        if (result.getModifyState() == ModifyStates.AdjustAmount) {
            result.setAmount(data.getAdjustedAmount());
        }
        
        return result;
    }
}
