/*
 * Runs one card payment off the UI thread and reports it to a TransactionListener. doInBackground
 * connects to the payment device, checks network and backend reachability, identifies the device,
 * and then runs the transaction through either a JSON or a non-JSON processor. Progress values
 * published from the background arrive on the UI thread in reportProgress, and the final
 * StateMessageResult goes to reportResult, which builds one additional-data map and calls
 * onTransactionComplete. runTransaction sets the transactionData and paymentDeviceResponse fields,
 * and both callbacks read them afterwards. The library's cancel flag is checked at several points,
 * and a set flag ends the task with a CANCELLED result.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunProcessTransaction;
import com.adyen.adyenpos.transactionapi.emv.processing.RunProcessTransactionWJson;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.R;
import com.adyen.library.TransactionFailure;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionListener.CompletedStatus;
import com.adyen.library.TransactionListener.ProcessStatus;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.util.GenericMessageResolver;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest.EventType;
import com.adyen.transport.UrlPostClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TransactionTask extends AsyncTask<Object, Object, Object> {

    private static final String logTag = "adyen-lib-" + TransactionTask.class.getSimpleName();

    private Context context;
    private TransactionListener listener;
    private CallbackListenerHolder listenerHolder;
    private AdyenLibraryInterface library;
    /**
     * Set only by the identify step. It stays null when the task ends before identification, and
     * reportResult then leaves out the terminal keys.
     */
    private IdentifyPaymentDeviceResponse paymentDeviceResponse;
    /**
     * The first element passed to execute. reportProgress and reportResult both read it, so
     * runTransaction must have set it before any progress is published.
     */
    private TransactionData transactionData;

    @Override
    protected Object doInBackground(Object... params) {
        // The cast needs the varargs array's runtime type to be TransactionData[]; a plain
        // Object[] holding a TransactionData would fail the cast.
        return runTransaction((TransactionData[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is always the StateMessageResult returned by runTransaction.
        reportResult((StateMessageResult) result);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Each publishProgress call in runTransaction builds an explicit ProcessStatus[] array, so
        // this cast succeeds.
        reportProgress((ProcessStatus[]) values);
    }

    public TransactionTask(Context context, TransactionListener transactionListener, CallbackListenerHolder listenerHolder, AdyenLibraryInterface library) {
        super();

        this.context = context;
        this.listener = transactionListener;
        this.listenerHolder = listenerHolder;
        this.library = library;
    }

    /**
     * Only params[0] is used. Connection failures and a missing default device return ERROR early,
     * and cancellation returns CANCELLED. Otherwise the result comes from identification or from
     * the chosen transaction processor.
     */
    protected StateMessageResult runTransaction(TransactionData... params) {

        StateMessageResult transactionResult;

        LogDiagnose.logEvent(logTag, "Transaction task started", EventType.BACKGROUND_PROCESS_STARTED, true);

        transactionData = params[0];

        LogTransaction.logInfo(logTag, "transaction started", transactionData.getTenderReference());
        LogDiagnose.logTransactionStarted(logTag, "transaction started", EventType.TRANSACTION_STARTED, true);
        // transactionData is assigned before the first publishProgress, because reportProgress
        // reads its tender reference.
        LogTransaction.logInfo(logTag, String.format("transaction data initial: %s", transactionData.toString()), transactionData.getTenderReference());

        // connecting bluetooth
        publishProgress(new ProcessStatus[]{ProcessStatus.CONNECTING});

        // addAppInfo writes straight into this map, so getAdditionalData must not be null here.
        // reportResult, by contrast, checks it for null.
        addAppInfo(transactionData.getAdditionalData());

        // connect to the device
        try {
            // In eager mode, another path is already connecting. This loop polls once per second
            // and has no timeout: it ends only when the device is connected or a cancel is
            // requested, which returns CANCELLED with the merchant-cancel message.
            if (library.isEagerConnectionEnabled()) {
                // a connection is already in progress, just wait till we are connected or the transaction is cancelled
                while (!library.isConnected()) {
                    if (library.isCancelTransactionRequested()) {
                        return new StateMessageResult(TenderStates.CANCELLED, context.getString(R.string.transaction_state_cancelled_merchant));
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop keeps polling.
                        LogTransaction.logError(logTag, "", e, transactionData.getTenderReference());
                    }
                }
            } else {
                // connect one time
                library.connectDevice();
            }
        } catch (IOException e) {
            return new StateMessageResult(TenderStates.ERROR, "300 " + context.getString(R.string.transaction_state_error_bluetooth));
        } catch (NoDefaultDeviceException e) {
            return new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_no_device_connected));
        }

        // network availability check
        if (!UrlPostClient.isNetworkAvailable(context)) {
            // Only a progress status is published here; the transaction goes on without network.
            // The backend check below works the same way.
            publishProgress(new ProcessStatus[]{ProcessStatus.NONETWORK});
        }

        // check if backend is reachable
        if (!UrlPostClient.checkUrl(Constants.getRegistrationUrl(), false)) {
            publishProgress(new ProcessStatus[]{ProcessStatus.NOROUTE});
        }

        // identifyPaymentDevice PaymentDevice
        publishProgress(new ProcessStatus[]{ProcessStatus.IDENTIFYING});

        // First cancel check, made before the identify request goes to the device.
        if (library.isCancelTransactionRequested()) {
            transactionResult = new StateMessageResult(TenderStates.CANCELLED, context.getString(R.string.transaction_state_cancelled));
        } else {

            try {
                // Identification uses the library's default device. With no default device, the
                // task returns ERROR at once, without the result logging below.
                paymentDeviceResponse = RunIdentifyPaymentDevice.identifyPaymentDevice(library.getDefaultDeviceInfo(), context, true);
            } catch (NoDefaultDeviceException e) {
                return new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_no_device_connected));
            }

            // A null response or any status other than IdentityProvided ends in ERROR. Only
            // IdentityProvided goes on to processing.
            if (paymentDeviceResponse == null) {
                LogTransaction.logInfo(logTag, "identifyPaymentDeviceResponse = null", transactionData.getTenderReference());
                transactionResult = new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_identify));
            } else if ((paymentDeviceResponse.getStatus() != null) && (com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided == paymentDeviceResponse.getStatus())) {

                LogTransaction.logInfo(logTag, "identify payment device established", transactionData.getTenderReference());

                // Second cancel check, made after identification, so no processing starts once a
                // cancel is requested.
                if (library.isCancelTransactionRequested()) {
                    transactionResult = new StateMessageResult(TenderStates.CANCELLED, context.getString(R.string.transaction_state_cancelled));
                } else {

                    publishProgress(new ProcessStatus[]{ProcessStatus.PROCESSING});

                    // The device preference picks the processor. Both processors get the same
                    // listener and listener holder and return the final StateMessageResult.
                    if (new DevicePreferences(context).isUseJson()) {

                        transactionResult = RunProcessTransactionWJson.runTransaction(listenerHolder, transactionData, context, listener);
                    } else {
                        // run the transaction
                        transactionResult = RunProcessTransaction.processTransaction(transactionData, listenerHolder, context, listener);
                    }

                    LogTransaction.logInfo(logTag, String.format("final tender result: %s", transactionResult), transactionData.getTenderReference());
                    LogTransaction.logInfo(logTag, String.format("final transaction data: %s", transactionData), transactionData.getTenderReference());
                }
            } else {
                LogTransaction.logInfo(logTag, "status returned by the identify payment device request was " + paymentDeviceResponse.getStatus(), transactionData.getTenderReference());
                // The fault string, when present, wins. Otherwise the error message is used after
                // Util strips its exception prefix.
                String errorMessage = paymentDeviceResponse.faultString == null ? Util.stripExceptionPrefix(paymentDeviceResponse.getErrorMessage()) : paymentDeviceResponse.faultString;
                transactionResult = new StateMessageResult(TenderStates.ERROR, errorMessage);
            }
        }

        return transactionResult;
    }

    /**
     * Adds device, OS, app and library details under "appinfo." keys, overwriting any existing
     * entries with those keys. The "posregisterconfiguredname" entry gets the Android secure
     * ANDROID_ID, and "cashregisteragent" gets the merchant account.
     */
    private void addAppInfo(Map<String, String> additionalData) {
        additionalData.put("appinfo.model", Build.MODEL);
        additionalData.put("appinfo.os", Build.VERSION.RELEASE);
        additionalData.put("appinfo.appname", library.getAppName());
        additionalData.put("appinfo.appid", new Preferences(context).getAppConfiguredName());
        additionalData.put("appinfo.posregisterconfiguredname", (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        additionalData.put("appinfo.lib", library.getVersion());
        additionalData.put("appinfo.cashregisteragent", transactionData.getMerchantAccount());
    }

    /**
     * Builds the map handed to the listener. Base additional data goes in first, then terminal
     * additional data, which wins on duplicate keys. Then each non-null fixed field overwrites any
     * entry under its key. For example, an additional-data "amount" entry is replaced whenever
     * getAmount() is not null.
     */
    protected void reportResult(StateMessageResult transactionResult) {
        LogDiagnose.logEvent(logTag, "Transaction task completed", EventType.BACKGROUND_PROCESS_COMPLETED, true);

        LogTransaction.logInfo(logTag, String.format("result: %s, transaction data final: %s", transactionResult, transactionData), transactionData.getTenderReference());

        Map<String, String> allAdditionalData = new HashMap<String, String>();
        if (transactionData.getAdditionalData() != null) {
            allAdditionalData.putAll(transactionData.getAdditionalData());
        }
        if (transactionData.getTerminalAdditionalData() != null) {
            allAdditionalData.putAll(transactionData.getTerminalAdditionalData());
        }
        // The value is copied under the short key "CVMResults", and the original key stays in the
        // map.
        if (allAdditionalData.containsKey("cardHolderVerificationMethodResults")) {
            allAdditionalData.put("CVMResults", allAdditionalData.get("cardHolderVerificationMethodResults"));
        }
        putIfNotNull(allAdditionalData, "authCode", transactionData.getAuthCode());

        // Null when the task ended before identification, for example on a connection error or an
        // early cancel.
        if (paymentDeviceResponse != null) {
            putIfNotNull(allAdditionalData, "terminalId", paymentDeviceResponse.getTerminalId());
            putIfNotNull(allAdditionalData, "terminalApiVersion", paymentDeviceResponse.getTerminalApiVersion());
            putIfNotNull(allAdditionalData, "terminalOsVersion", paymentDeviceResponse.getTerminalOsVersion());
        }

        putIfNotNull(allAdditionalData, "pspReference", transactionData.getPspReference());
        putIfNotNull(allAdditionalData, "merchantReference", transactionData.getMerchantReference());
        putIfNotNull(allAdditionalData, "tenderReference", transactionData.getTenderReference());
        putIfNotNull(allAdditionalData, "shopperReference", transactionData.getShopperReference());
        putIfNotNull(allAdditionalData, "shopperEmail", transactionData.getShopperEmail());
        putIfNotNull(allAdditionalData, "cardholderName", transactionData.getCardHolderName());

        if (transactionData.getAmount() != null) {
            putIfNotNull(allAdditionalData, "amount", transactionData.getAmount().toString());
        }

        if (transactionData.getPosResultCode() != null) {
            putIfNotNull(allAdditionalData, "posResultCode", transactionData.getPosResultCode().toString());
        }

        // Code and message come from the resolver, while the completed status is read from the
        // result itself.
        TransactionFailure transactionFailure = GenericMessageResolver.toTransactionFailure(transactionResult);

        int code = transactionFailure.getCode();
        String message = transactionFailure.getMessage();
        CompletedStatus completedStatus = transactionResult.getCompletedStatus();

        // This switch only writes a diagnose event for each of the four tender states. Any other
        // state logs nothing here, but the listener is still called below.
        switch (transactionResult.getTenderStates()) {
            case APPROVED:
                LogDiagnose.logEvent(logTag, String.format("[completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]", completedStatus, message, code, allAdditionalData), EventType.TRANSACTION_COMPLETED_APPROVED, true);
                break;
            case CANCELLED:
                LogDiagnose.logEvent(logTag, String.format("[completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]", completedStatus, message, code, allAdditionalData), EventType.TRANSACTION_COMPLETED_CANCELLED, true);
                break;
            case DECLINED:
                LogDiagnose.logEvent(logTag, String.format("[completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]", completedStatus, message, code, allAdditionalData), EventType.TRANSACTION_COMPLETED_DECLINED, true);
                break;
            case ERROR:
                LogDiagnose.logEvent(logTag, String.format("[completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]", completedStatus, message, code, allAdditionalData), EventType.TRANSACTION_COMPLETED_ERROR, true);
                break;
        }

        LogTransaction.logInfo(logTag, String.format("listener.onTransactionComplete [completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]", completedStatus, message, code, allAdditionalData), transactionData.getTenderReference());

        // Runs on the UI thread, after all logging, as the last step of the task.
        listener.onTransactionComplete(completedStatus, message, code, allAdditionalData);
    }

    /**
     * Skips null keys and null values, so a missing field never adds an entry or replaces one
     * already in the map.
     */
    private void putIfNotNull(Map<String, String> additionalData, String key, String value) {
        if (key != null && value != null) {
            additionalData.put(key, value);
        }
    }

    /**
     * Only values[0] is read. It is mapped to a localized string, then logged and passed to
     * onProgress.
     */
    protected void reportProgress(ProcessStatus... values) {

        switch (values[0]) {
            case CONNECTING:
                LogTransaction.logInfo(logTag, String.format("transactionListener.onProgress [%s, %s]", values[0], context.getString(R.string.transaction_state_connecting)), transactionData.getTenderReference());
                listener.onProgress(values[0], context
                        .getString(R.string.transaction_state_connecting));
                break;
            case IDENTIFYING:
                LogTransaction.logInfo(logTag, String.format("transactionListener.onProgress [%s, %s]", values[0], context.getString(R.string.transaction_state_identify)), transactionData.getTenderReference());
                listener.onProgress(values[0], context
                        .getString(R.string.transaction_state_identify));
                break;
            case PROCESSING:
                LogTransaction.logInfo(logTag, String.format("transactionListener.onProgress [%s, %s]", values[0], context.getString(R.string.transaction_state_processing)), transactionData.getTenderReference());
                listener.onProgress(values[0], context
                        .getString(R.string.transaction_state_processing));
                break;
            case CANCELLING:
                LogTransaction.logInfo(logTag, String.format("transactionListener.onProgress [%s, %s]", values[0], context.getString(R.string.transaction_state_cancelling)), transactionData.getTenderReference());
                listener.onProgress(values[0], context
                        .getString(R.string.transaction_state_cancelling));
                break;
            // Any other status lands here and reaches neither the log nor the listener, including
            // NONETWORK and NOROUTE published by runTransaction.
            default:
                break;
        }
    }
}
