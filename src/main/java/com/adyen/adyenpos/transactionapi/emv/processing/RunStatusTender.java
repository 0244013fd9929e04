/*
 * Asks the payment device for the state of one tender and keeps asking until it gets a usable
 * answer. execute builds a single request from the merchant code, the terminal id and the tender
 * reference. It then sends that request on up to four passes, checking the library connection
 * before each send. Each reply is handed to storeResponseData, which saves any batch or
 * transaction data it carries through SyncActionDAO. Errors are logged rather than thrown, so the
 * caller gets null when every send failed, or the last reply, which may still be in the ERROR
 * state.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.services.posregister.TenderStates;

import java.io.IOException;
import java.util.Map;

/**
 * Retrieve information on the state of the current transaction.
 */
public class RunStatusTender
{
    /**
     * The tag resolves to "adyen-lib-RunStatusTender" and marks every log line written by this
     * class.
     */
    private static final String logTag = "adyen-lib-" + RunStatusTender.class.getSimpleName();

    /**
     * Function call to retrieve the current state of a transaction.
     *
     * @param data      Transaction to check.
     * @param cxtApp    Application context.
     * @return          Response for the state request. 
     */
    public static StatusTenderResponse execute(TransactionData data, Context cxtApp)
    {
        LogTransaction.logInfo(logTag, "run StatusTender (TransactionData) started", data.getTenderReference());
        StatusTenderResponse response = null;
        // The request is built once, before the loop, so every retry sends the same tender
        // reference and reads the preferences only once.
        StatusTenderRequest request = buildRequest(data, cxtApp);
        int iCount = 0;
        // iCount runs 0, 1, 2 and 3, so there are at most four sends. The loop stops early as soon
        // as a reply arrives whose state is not ERROR. A null reply (a failed exchange) or an
        // ERROR reply both lead to another pass.
        while (iCount <= 3 && (response == null || response.getState() == TenderStates.ERROR)) {
            try {
                AdyenLibraryInterface libReal = LibraryReal.getLib();
                // On the first pass response is still null, so only isConnected decides whether to
                // act. On later passes, a refusal reason of a timeout or of no connection also
                // triggers this step. Both reasons are matched case-insensitively.
                if (! libReal.isConnected() ||
                        (response != null && ("Got timeout".equalsIgnoreCase(response.getRefusalReason()) ||
                                "No connection available".equalsIgnoreCase(response.getRefusalReason())))) {

                    // Only reconnect explicitly when eager connection is disabled; otherwise wait before retrying
                    if (!libReal.isEagerConnectionEnabled()) {
                        // With eager connection disabled, the device is connected here, right
                        // before the send.
                        libReal.connectDevice();
                    } else {
                        try {
                            // With eager connection enabled, the code only waits three seconds and
                            // then sends. An interruption is logged, and the send still follows.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            LogTransaction.logError(logTag, "", e, data.getTenderReference());
                        }
                    }
                }
            } catch (IOException e) {
                // Connection and registration failures are only logged. The request is still sent
                // on this pass and still counts toward the four attempts.
                LogTransaction.logError(logTag, "", e, data.getTenderReference());
            } catch (NoDefaultDeviceException e) {
                LogTransaction.logError(logTag, "", e, data.getTenderReference());
            } catch (NotYetRegisteredException e) {
                LogTransaction.logError(logTag, "", e, data.getTenderReference());
            }
            // create SOAP envelope that includes the request data
            response = sendRequest(request, data, cxtApp);
            iCount++;
        }
        LogTransaction.logInfo(logTag, "run StatusTender (TransactionData) completed", data.getTenderReference());
        return response;
    }

    private static StatusTenderResponse sendRequest(StatusTenderRequest request, TransactionData data, Context cxtApp) {
        StatusTenderResponse result = null;
        
        try {
            // Any exception, including a failed cast or parse of the reply, is caught below, and
            // null is returned. execute treats a null return as a reason to retry.
            Object response = RunSoapRequest.exchangeWithDefaultDevice("statusTender", request.toXml(), cxtApp);
            // Data is stored from every parsed reply, even one in the ERROR state that execute
            // will retry. A retry can therefore store the same additional data more than once.
            result = StatusTenderResponse.fromXml((String) response);
            // store data
            storeResponseData(result, data, cxtApp);
        } catch (Exception e) {
        	LogTransaction.logError(logTag, "ERROR: ", e, data.getTenderReference());
        }
        return result;
    }

    /**
     * The merchant account comes from Preferences, while the terminal id comes from
     * DevicePreferences.
     */
    private static StatusTenderRequest buildRequest(TransactionData data, Context cxtApp) {
        Preferences prefs = new Preferences(cxtApp);
        StatusTenderRequest result = new StatusTenderRequest();
        result.setMerchantAccount(prefs.getDeviceMerchantCode());
        result.setTerminalId(new DevicePreferences(cxtApp).getTerminalId());
        result.setTenderReference(data.getTenderReference());
        return result;
    }

    /**
     * Two independent stores are attempted: a transaction needs all three keys (batchId,
     * transactionId and transactionData), and a batch needs batchId and syncToProcessorData. A
     * failure in the first store is logged and does not stop the second.
     */
    private static void storeResponseData(StatusTenderResponse response, TransactionData data, Context context) {
        if (response != null && response.getAdditionalData() != null) {
            DevicePreferences devicePrefs = new DevicePreferences(context);
            Map<String, String> additionalData = response.getAdditionalData();
            if (additionalData.containsKey("batchId") && additionalData.containsKey("transactionId") && additionalData.containsKey("transactionData")) {
                try {
                    SyncActionDAO.getInstance().insertTransaction(devicePrefs.getTerminalId(), additionalData.get("transactionId"), additionalData.get("batchId"), additionalData.get("transactionData"));
                } catch(Exception e) {
                	LogTransaction.logError(logTag, String.format("could not store transaction[%s/%s/%s]", devicePrefs.getTerminalId(), additionalData.get("batchId"), additionalData.get("transactionId")), e, data.getTenderReference());
                }
            }

            if (additionalData.containsKey("batchId") && additionalData.containsKey("syncToProcessorData")) {
                try {
                    SyncActionDAO.getInstance().insertBatch(devicePrefs.getTerminalId(), additionalData.get("batchId"), additionalData.get("syncToProcessorData"));
                } catch(Exception e) {
                	LogTransaction.logError(logTag, String.format("could not store batch[%s/%s]", devicePrefs.getTerminalId(), additionalData.get("batchId")), e, data.getTenderReference());
                }
            }
        }
    }
}
