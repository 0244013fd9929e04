/*
 * Runs one card-terminal payment tender from creation to a final state and reports its progress to
 * the caller. processTransaction listens for a local "cancelTranaction" broadcast while
 * runStateLoop runs. runStateLoop creates the tender, then repeatedly handles the current
 * TenderStates value, polls the tender status, copies each answer into the shared TransactionData
 * and notifies the TransactionListener on every state change. State handlers call merchant
 * callbacks, mostly on background tasks, and send tender updates; a failed update broadcasts the
 * cancel, which cancelTransaction retries against the terminal. Receipts from the status are
 * stored per tender, and custom cardholder receipt text is merged through static section lists.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.CreateTenderResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.StatusTenderResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.UpdateTenderResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.ProcessingState;
import com.adyen.library.R;
import com.adyen.library.ReceiptType;
import com.adyen.library.TransactionListener;
import com.adyen.library.callbacks.AdditionalDataRequest;
import com.adyen.library.callbacks.AdditionalDataResponse;
import com.adyen.library.callbacks.DynamiCurrencyConversionRequest;
import com.adyen.library.callbacks.PrintReceiptRequest;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.callbacks.SignatureRequest;
import com.adyen.library.callbacks.SignatureResponse;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.MessageResolver;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.AttendantActionResultCodes;
import com.adyen.services.posregister.ModifyStates;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregister.UpdateResultCodes;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so appContext and the receipt section lists are shared by all calls.
 * appContext is overwritten by each processTransaction call and read later by receipt code that
 * may run on background tasks.
 */
public class RunProcessTransaction {

    /**
     * Default sleep in milliseconds between status polls. runStateLoop copies it into
     * defaultPollInterval; the sleep is skipped for devices whose version level 2 is 30 or higher,
     * and for the poll that first sees a final state.
     */
    private static final long POLLING_INTERVAL = 200;
    private static final String LOG_TAG = "adyen-lib-" + RunProcessTransaction.class.getSimpleName();
    /**
     * Whitelist of the 17 additional-data keys that filterForwardedData passes to the merchant's
     * additional-data callback; any other key the terminal sends is withheld from that request.
     */
    private static final String[] forwardedAdditionalDataKeys = new String[]{"posAuthAmountValue", "posAuthAmountCurrency", "cardIssuerCountryId", "cardHolderName", "cardBin", "cardType", "cardAlias", "alias", "loyaltyData", "cardHolderVerificationMethodResults", "applicationLabel", "cardIssueNumber", "mid", "tid", "startMonth", "startYear", "posEntryMode"};
    /**
     * Set on each processTransaction call and read by storeReceipts and parseReceiptLine to reach
     * preferences; parseReceiptLine dereferences it directly, so it must be set before any receipt
     * merge runs.
     */
    private static Context appContext;

    /**
     * Section buckets filled by addLineToSection and merged into the cardholder receipt by
     * mergeReceiptLines. They are null until mergeReceiptLines first runs and are reset at the
     * start of each of its calls.
     */
    private static List<ReceiptLine> receiptLinesBeforeHeader = null;
    private static List<ReceiptLine> receiptLinesAfterHeader = null;
    private static List<ReceiptLine> receiptLinesBeforeContent = null;
    private static List<ReceiptLine> receiptLinesAfterContent = null;
    private static List<ReceiptLine> receiptLinesBeforeFooter = null;
    private static List<ReceiptLine> receiptLinesAfterFooter = null;

    /**
     * Entry point for one transaction; returns the state the loop ended in. The cancel receiver is
     * registered before the loop starts, so a cancel broadcast sent while the tender is created or
     * polled is picked up. It is removed in the finally block, so a later transaction's cancel
     * does not act on this transaction's data.
     */
    public static StateMessageResult processTransaction(final TransactionData transactionData, final CallbackListenerHolder callbackListenerHolder, final Context context, final TransactionListener transactionListener) {
        LogTransaction.logInfo(LOG_TAG, "processing transaction started", transactionData.getTenderReference());
        appContext = context;
        // Reacts to the "cancelTranaction" action, which this class sends on a failed tender
        // update and from the INITIAL case when a cancel was requested early. The work runs on a
        // background task because cancelTransaction blocks: it may sleep and retries up to ten
        // times.
        BroadcastReceiver runCancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context innerContext, Intent intent) {
                Util.executeTask(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (transactionListener != null) {
                            LogTransaction.logInfo(LOG_TAG, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.CANCELLING, innerContext.getString(R.string.transaction_state_cancelling)), transactionData.getTenderReference());
                            transactionListener.onProgress(TransactionListener.ProcessStatus.CANCELLING, innerContext.getString(R.string.transaction_state_cancelling));
                        }
                        // A cancel update needs a tender reference to address the tender; without
                        // one, for example before the tender was created, only the log entry is
                        // written. BtConnection.cancelConnect is called before the cancel attempts
                        // begin.
                        if (transactionData != null && !Text.isEmpty(transactionData.getTenderReference())) {
                            BtConnection.cancelConnect();
                            cancelTransaction(transactionData, innerContext);
                        } else {
                            LogTransaction.logInfo(LOG_TAG, "cancel transaction resquested by tender referece is empty or null", transactionData.getTenderReference());
                        }
                        return null;
                    }
                });
            }
        };
        // The action string must match the broadcasts in this class exactly, spelling included;
        // any other string would leave those broadcasts unheard.
        LocalBroadcastManager.getInstance(context).registerReceiver(runCancelReceiver, new IntentFilter("cancelTranaction"));
        StateMessageResult stateMessageResult;
        try {
            stateMessageResult = runStateLoop(transactionData, callbackListenerHolder, context, transactionListener);
        } finally {
            // Unregistering in finally removes the receiver even when the loop throws, so it never
            // outlives this transaction.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(runCancelReceiver);
        }
        // Only the error message is set here; the result is returned unchanged, so callers see the
        // same state either way.
        if (!Util.isFinalState(stateMessageResult.getTenderStates())) {
            transactionData.setErrorMessage("ERROR - Unknown Tender State[" + stateMessageResult + "]");
        }
        LogTransaction.logInfo(LOG_TAG, "processing transaction finished", transactionData.getTenderReference());
        return stateMessageResult;
    }

    /**
     * Polls until a case returns or a status inquiry yields null. In each iteration the handler
     * for the last polled state runs, a state change made by that handler is notified,
     * RunStatusTender is polled, the response is copied into transactionData, and the next state
     * is built from it and notified. Only the first iteration has a state, INITIAL, that did not
     * come from a status response, so every later case can rely on statusTenderResponse being
     * non-null.
     */
    private static StateMessageResult runStateLoop(final TransactionData transactionData, final CallbackListenerHolder callbackListenerHolder, final Context context, final TransactionListener transactionListener) {

        // state variables
        StateMessageResult stateMessageResult = new StateMessageResult(TenderStates.INITIAL, context.getString(R.string.transaction_state_initial));
        // State seen before the current poll; used for the signature timeout check and the second
        // change notice.
        TenderStates oldTenderState;
        // State before the handler ran; it is compared with stateMessageResult after the switch,
        // so a handler's own state change is reported once.
        TenderStates newTenderState = TenderStates.INITIAL;
        // Set on the first APPROVED visit of a device with version level 2 of 30 or higher. It
        // stops the final-state save below from repeating, and it turns a later null status into
        // an APPROVED result instead of ERROR.
        boolean approvedAndWaitingForCardRemoval = false;
        // Counts APPROVED visits. Visits 1 to 5 keep waiting for card removal and the sixth
        // returns, so while the state stays APPROVED and no CardRemoved status arrives, the loop
        // polls five more times after approval is first handled.
        int approvedCount = 0;
        // Numbers the stored receipts of this tender; storeReceipts logs a warning once the number
        // passes 2.
        int printReceiptCount = 0;
        // Checksum of the last stored merchant receipt; -1 means none yet, so the first receipt is
        // stored unless Util.receiptChecksum returns -1 for it.
        long receiptChecksum = -1L;
        // Read once per call from the stored terminal API version. Its version level 2 decides
        // whether polling sleeps and whether APPROVED waits for card removal.
        final ApplicationVersionPaymentDevice paymentDeviceVersion = new ApplicationVersionPaymentDevice(new DevicePreferences(context).getTerminalApiVersion());
        // Latest status answer; null only before the first poll.
        StatusTenderResponse statusTenderResponse = null;
        // The single signature callback task of this transaction. Once assigned it is never
        // cleared, so CHECK_SIGNATURE starts at most one listener task, and the loop later checks
        // its status to decide on a timeout notice.
        AsyncTask<Void, Void, Void> signatureListenerTask = null;
        // Set to 1000 once APPROVED is handled.
        long defaultPollInterval = POLLING_INTERVAL;

        // log state
        LogTransaction.logInfo(LOG_TAG, String.format("transactionListener.onStateChanged from [%s] to[%s]", null, stateMessageResult), transactionData.getTenderReference());

        // update UI with initial state
        transactionListener.onStateChanged(stateMessageResult.getTenderStates(), MessageResolver.getTransactionStateMessage(stateMessageResult.getTenderStates(), context), null);

        // INITIAL was reported just above because notifyStateChange only fires on a change away
        // from an earlier state and never announces the starting state. The loop ends only by a
        // return in the INITIAL, APPROVED or DECLINED/CANCELLED/ERROR cases, or by the break after
        // a null status. States without a case, such as TENDER_CREATED, go straight to
        // notification and polling.
        while (true) {

            // devices with version level 2 of 30 or higher are polled without sleeping
            boolean isGrayConnection = paymentDeviceVersion.getVersionLevel2() >= 30;

            // execute state handling
            switch (stateMessageResult.getTenderStates()) {

                case INITIAL:
                    // create tender
                    StateMessageResult newStateMessageResult = handleInitialState(transactionData, context);
                    // handleInitialState never returns null, so this branch is always taken. An
                    // ERROR result returns at once, without any status poll.
                    if (newStateMessageResult != null) {
                        // Keeps INITIAL here, so the notifyStateChange after the switch reports
                        // the move to TENDER_CREATED.
                        newTenderState = stateMessageResult.getTenderStates();
                        if (newStateMessageResult.getTenderStates() == TenderStates.ERROR) {
                            return newStateMessageResult;
                        }
                        stateMessageResult = newStateMessageResult;
                        try {
                            // A cancel requested through the library before the tender existed had
                            // no tender reference to act on. Rebroadcasting it now, with the
                            // reference stored by handleInitialState, lets the receiver send the
                            // cancel update.
                            AdyenLibraryInterface libInterface = LibraryReal.getLib();
                            if (libInterface.isCancelTransactionRequested()) {
                                Intent intent = new Intent("cancelTranaction");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                        } catch (NotYetRegisteredException e) {
                            // The exception only skips the rebroadcast; the tender stays created
                            // and polling continues.
                            LogTransaction.logError(LOG_TAG, "", e, transactionData.getTenderReference());
                        }

                    }
                    break;

                case ADDITIONAL_DATA_AVAILABLE:
                    //Update tender. Ask additional data to merchant if listener is registered
                    if (callbackListenerHolder.additionalDataListener != null) {
                        // Without a registered listener the tender is still updated below, with
                        // JustProcess unless an adjusted amount was set earlier.
                        AdditionalDataRequest additionalDataRequest = new AdditionalDataRequest();
                        // Only whitelisted keys reach the merchant; a null map becomes an empty
                        // one.
                        additionalDataRequest.setAdditionalData(filterForwardedData(statusTenderResponse.getAdditionalData()));
                        if (transactionData.getAmount() != null) {
                            additionalDataRequest.setAmount(transactionData.getAmount());
                        }
                        LogTransaction.logInfo(LOG_TAG, "Callback additionalDataListener.onAdditionalDataRequested: " + additionalDataRequest, transactionData.getTenderReference());
                        AdditionalDataResponse additionalDataResponse = callbackListenerHolder.additionalDataListener.onAdditionalDataRequested(additionalDataRequest);
                        if (additionalDataResponse != null) {
                            LogTransaction.logInfo(LOG_TAG, "Callback AdditionalDataResponse: " + additionalDataResponse, transactionData.getTenderReference());
                        }

                        // An adjustment needs the key "adjusted.amount.value". The currency is
                        // taken as given and is null when "adjusted.amount.currency" is absent.
                        // The amount stays on transactionData, which makes
                        // handleAdditionalDataState send AdjustAmount.
                        if ((additionalDataResponse != null) && (additionalDataResponse.getAdditionalData() != null) && (additionalDataResponse.getAdditionalData().containsKey("adjusted.amount.value"))) {
                            long amount = Long.valueOf(additionalDataResponse.getAdditionalData().get("adjusted.amount.value"));
                            String currency = additionalDataResponse.getAdditionalData().get("adjusted.amount.currency");
                            transactionData.setAdjustedAmount(new Amount(amount, currency));

                        }
                    }

                    // update the tender, adjusting the amount when one was given; a failed update
                    // broadcasts the cancel itself
                    newStateMessageResult = handleAdditionalDataState(transactionData, context);
                    break;

                case PRINT_RECEIPT:
                    //Print receipt. Tell merchant we printed the receipt..

                    if (statusTenderResponse == null || (statusTenderResponse.getMerchantReceipt() == null && statusTenderResponse.getCardholderReceipt() == null)) {
                        // With no receipt there is nothing to store or print, so the modify state
                        // is set to Cancel and the case ends without sending a tender update.
                        transactionData.setModifyState(ModifyStates.Cancel);
                        break;
                    }

                    // Only the merchant receipt is compared. When the terminal repeats a receipt
                    // that was already handled, the case records ReceiptPrinted and ends without
                    // storing it, calling back or updating the tender again.
                    long newChecksum = Util.receiptChecksum(statusTenderResponse.getMerchantReceipt());
                    if (receiptChecksum == newChecksum) {
                        transactionData.setModifyState(ModifyStates.ReceiptPrinted);
                        break;
                    }

                    receiptChecksum = newChecksum;

                    // Counts only receipts that differ from the previous one, so repeated polls of
                    // the same receipt do not raise the stored number.
                    printReceiptCount++;
                    //Store receipts
                    storeReceipts(statusTenderResponse.getTenderReference(), printReceiptCount, statusTenderResponse.getMerchantReceipt(), statusTenderResponse.getCardholderReceipt(), transactionData);

                    //Wait one second
                    try {
                        // The sleep runs on the polling thread, so the next status poll is delayed
                        // by one second on top of the poll interval.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // handle receipt printing
                    if (!transactionData.getTenderOptions().contains(TenderOptions.ReceiptHandler)) {
                        // Without the ReceiptHandler option the receipt is stored, but the
                        // merchant is not asked to print it and no tender update is sent from
                        // here.
                        break;
                    }

                    // The print callback runs synchronously on the polling thread, so polling
                    // waits for it. Only a Printed status counts as success; any other status, a
                    // null response or a missing listener sets Cancel, which the update below
                    // sends to the terminal.
                    if (callbackListenerHolder.printReceiptListener != null) {

                        PrintReceiptRequest printReceiptRequest = new PrintReceiptRequest();
                        printReceiptRequest.setAdditionalData(statusTenderResponse.getAdditionalData());
                        printReceiptRequest.setCardholderReceipt(statusTenderResponse.getCardholderReceipt());
                        printReceiptRequest.setMerchantReceipt(statusTenderResponse.getMerchantReceipt());
                        printReceiptRequest.setStatusTenderResponse(statusTenderResponse);

                        // The merchant names are copied only when additional data exists;
                        // otherwise they stay unset on the request.
                        if (statusTenderResponse.getAdditionalData() != null) {
                            printReceiptRequest.setMerchantName1(statusTenderResponse.getAdditionalData().get("signature.merchant.name1"));
                            printReceiptRequest.setMerchantName2(statusTenderResponse.getAdditionalData().get("signature.merchant.name2"));
                        }
                        LogTransaction.logInfo(LOG_TAG, "Callback printReceiptListener.onPrintReceiptRequested: " + printReceiptRequest.toString(), transactionData.getTenderReference());
                        PrintReceiptResponse printReceiptResponse = callbackListenerHolder.printReceiptListener.onPrintReceiptRequested(printReceiptRequest);

                        if (printReceiptResponse != null) {
                            LogTransaction.logInfo(LOG_TAG, "Callback PrintReceiptResponse: " + printReceiptResponse.toString(), transactionData.getTenderReference());
                            if (printReceiptResponse.getStatus() == com.adyen.services.posregister.PrintReceiptResponse.Status.Printed) {
                                transactionData.setModifyState(ModifyStates.ReceiptPrinted);
                            } else {
                                // Printing failed so send cancel
                                transactionData.setModifyState(ModifyStates.Cancel);
                            }
                        } else {
                            transactionData.setModifyState(ModifyStates.Cancel);
                        }

                    } else {
                        transactionData.setModifyState(ModifyStates.Cancel);
                    }

                    // Sends the modify state chosen above. On success the state stays
                    // PRINT_RECEIPT; on any failure null comes back and a cancel has already been
                    // broadcast.
                    newStateMessageResult = handlePrintReceiptState(transactionData, context);
                    if (newStateMessageResult != null) {
                        newTenderState = stateMessageResult.getTenderStates();
                        stateMessageResult = newStateMessageResult;
                    }
                    break;

                case CHECK_SIGNATURE:

                    // The listener task is started at most once per transaction; later polls in
                    // CHECK_SIGNATURE skip this block while the task runs and after it finishes.
                    // Without a listener the case does nothing and the terminal's own state drives
                    // the flow.
                    if (callbackListenerHolder.signatureListener != null && signatureListenerTask == null) {
                        // True only when the amount, its currency and both merchant names are
                        // present; the updated amount is optional and may be null.
                        if (hasSignatureData(statusTenderResponse, transactionData.getTenderReference())) {

                            final SignatureRequest signatureRequest = new SignatureRequest();
                            signatureRequest.setAmount(statusTenderResponse.getAdditionalData().get("signature.amount.value"));
                            signatureRequest.setUpdatedAmount(statusTenderResponse.getAdditionalData().get("signature.updated.amount.value"));
                            signatureRequest.setCurrency(statusTenderResponse.getAdditionalData().get("signature.amount.currency"));
                            signatureRequest.setMerchantName1(statusTenderResponse.getAdditionalData().get("signature.merchant.name1"));
                            signatureRequest.setMerchantName2(statusTenderResponse.getAdditionalData().get("signature.merchant.name2"));

                            // The listener may wait for a person to sign, so it runs off the
                            // polling thread while polling continues. The update sent by
                            // handleCheckSignatureState is seen by a later poll; its return value
                            // does not reach this loop's state.
                            signatureListenerTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // get signature
                                    LogTransaction.logInfo(LOG_TAG, "Callback signatureListener.onSignatureRequested: " + signatureRequest.describe(), transactionData.getTenderReference());
                                    SignatureResponse signatureResponse = callbackListenerHolder.signatureListener.onSignatureRequested(signatureRequest);
                                    if (signatureResponse != null) {
                                        LogTransaction.logInfo(LOG_TAG, "Callback SignatureResponse: " + signatureResponse.toString(), transactionData.getTenderReference());
                                        // Approval records the attendant decision and keeps the
                                        // signature bytes; a declined or null response is recorded
                                        // as Declined. Both outcomes then send SignatureVerified,
                                        // and the attendant result carries the decision.
                                        if (signatureResponse.isApproved()) {
                                            transactionData.setAttendantActionResult(AttendantActionResultCodes.Approved);
                                            if (signatureResponse.getSignatureData() != null) {
                                                // truncate signatureresponse for logging
                                                LogTransaction.logInfo(LOG_TAG, String.format("SignatureData: %s", Util.truncateForLog(new String(signatureResponse.getSignatureData()))), transactionData.getTenderReference());
                                                transactionData.setSignatureData(signatureResponse.getSignatureData());
                                            }
                                        } else {
                                            transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                        }
                                    } else {
                                        transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                    }
                                    handleCheckSignatureState(transactionData, context);
                                    return null;
                                }
                            };
                            Util.executeTask(signatureListenerTask);

                        } else {

                            // handle check signature from terminal
                            try {
                                // With a device status other than 1 the signature is declined at
                                // once on the polling thread. signatureListenerTask stays null on
                                // this path, so the decline is sent again on every poll while the
                                // terminal stays in CHECK_SIGNATURE.
                                int terminalStatus = LibraryReal.getLib().getDefaultDeviceInfo().getDeviceStatus();
                                if (terminalStatus != 1) {
                                    LogTransaction.logWarning(LOG_TAG, "could not obtain required additional data for signature input", transactionData.getTenderReference());
                                    transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                    newStateMessageResult = handleCheckSignatureState(transactionData, context);
                                    if (newStateMessageResult != null) {
                                        newTenderState = stateMessageResult.getTenderStates();
                                        stateMessageResult = newStateMessageResult;
                                    }
                                } else {

                                    // This request carries no amount or merchant names, only the
                                    // signature image when the terminal supplied one.
                                    final SignatureRequest signatureRequest = new SignatureRequest();
                                    signatureListenerTask = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // get signature
                                            LogTransaction.logInfo(LOG_TAG, "Callback signatureListener.onSignatureRequested: " + signatureRequest.describe(), transactionData.getTenderReference());

                                            // extract signature image if it is present
                                            if ((transactionData.getTerminalAdditionalData() != null) && (transactionData.getTerminalAdditionalData().get("signature.data") != null)) {
                                                // The image comes from the terminal additional data
                                                // stored by updateTransactionData on the latest
                                                // poll, as Base64 text without line wraps.
                                                String signatureImage64 = transactionData.getTerminalAdditionalData().get("signature.data");
                                                byte[] signatureImageBytes = Base64.decode(signatureImage64, Base64.NO_WRAP);
                                                signatureRequest.setSignatureImage(signatureImageBytes);
                                            }

                                            SignatureResponse signatureResponse = callbackListenerHolder.signatureListener.onSignatureRequested(signatureRequest);
                                            if (signatureResponse != null) {
                                                LogTransaction.logInfo(LOG_TAG, "Callback SignatureResponse: " + signatureResponse.toString(), transactionData.getTenderReference());
                                                if (signatureResponse.isApproved()) {
                                                    transactionData.setAttendantActionResult(AttendantActionResultCodes.Approved);
                                                    if (signatureResponse.getSignatureData() != null) {
                                                        // truncate signatureData for logging
                                                        LogTransaction.logInfo(LOG_TAG, String.format("SignatureData: %s", Util.truncateForLog(new String(signatureResponse.getSignatureData()))), transactionData.getTenderReference());
                                                        transactionData.setSignatureData(signatureResponse.getSignatureData());
                                                    }
                                                } else {
                                                    transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                                }
                                            } else {
                                                transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                            }
                                            handleCheckSignatureState(transactionData, context);
                                            return null;
                                        }
                                    };
                                    Util.executeTask(signatureListenerTask);
                                }
                            } catch (NotYetRegisteredException e) {
                                // Either exception leaves the case without a task or an update;
                                // the next poll in CHECK_SIGNATURE tries again because the task is
                                // still null.
                                e.printStackTrace();
                            } catch (NoDefaultDeviceException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    break;

                // Needs a listener and a "status.info" value. The callback repeats on every poll
                // that reports this state, each time with the count the terminal sent.
                case PIN_DIGIT_ENTERED:
                    // notify the listener that a pin digit was entered
                    if (callbackListenerHolder.pinDigitEnteredListener != null && statusTenderResponse != null && statusTenderResponse.getAdditionalData() != null && statusTenderResponse.getAdditionalData().containsKey("status.info")) {

                        // unpack status.info
                        final String pinDigitCount = statusTenderResponse.getAdditionalData().get("status.info");

                        // validate information
                        if (!Text.isEmpty(pinDigitCount)) {
                            // pass the pin digit count to the listener
                            Util.executeTask(new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // The count is parsed inside the task, so a non-numeric value
                                    // is caught and logged instead of stopping the loop.
                                    try {
                                        LogTransaction.logInfo(LOG_TAG, String.format("Callback pinDigitEnteredListener.onPinDigitEntered: %s", pinDigitCount), transactionData.getTenderReference());
                                        callbackListenerHolder.pinDigitEnteredListener.onPinDigitEntered(Integer.parseInt(pinDigitCount));
                                    } catch (Exception ex) {
                                        LogTransaction.logError(LOG_TAG, "", ex, transactionData.getTenderReference());
                                    }
                                    return null;
                                }
                            });
                        }
                    }
                    break;

                case APPROVED:

                    // The result code is set before either return, so the caller learns how the
                    // tender ended.
                    stateMessageResult.setPosResultCode(statusTenderResponse.getResultCode());

                    // stop for devices below version level 30
                    if (paymentDeviceVersion.getVersionLevel2() < 30) {
                        // Older devices return on the first APPROVED poll; only version level 2 of
                        // 30 or higher keeps polling for card removal.
                        return stateMessageResult;
                    }

                    // Trace: visits 1 to 5 set the waiting flag and poll again, and the sixth
                    // visit returns. A CardRemoved status raises the count to 100, so the very
                    // next APPROVED visit returns.
                    approvedCount++;

                    // wait for card removal at most 5 times
                    if (approvedCount <= 5) {
                        approvedAndWaitingForCardRemoval = true;
                    } else {
                        return stateMessageResult;
                    }

                    // set card removed state when len status = CardRemoved
                    if (statusTenderResponse != null && statusTenderResponse.getAdditionalData() != null && statusTenderResponse.getAdditionalData().containsKey("status.info") && "CardRemoved".equalsIgnoreCase(statusTenderResponse.getAdditionalData().get("status.info"))) {
                        // On the poll that reports CardRemoved, the listener gets the card-removed
                        // notice first and then the generic waiting notice below.
                        LogTransaction.logInfo(LOG_TAG, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.CANCELLING, context.getString(R.string.transaction_state_card_removed)), transactionData.getTenderReference());
                        transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, context.getString(R.string.transaction_state_card_removed));
                        approvedCount = 100; // above 5, so the next APPROVED iteration returns
                    }

                    // log progress waiting for card removal
                    LogTransaction.logInfo(LOG_TAG, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.PROCESSING, context.getString(R.string.transaction_state_approved_waiting_for_card_removal)), transactionData.getTenderReference());
                    transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, context.getString(R.string.transaction_state_approved_waiting_for_card_removal));

                    // increase poll interval
                    defaultPollInterval = 1000;

                    break;
                case DECLINED: // break omitted
                case CANCELLED: // break omitted
                case ERROR: // break omitted
                    // These states come from a status response, so statusTenderResponse is set
                    // here; the loop ends with the terminal's result code attached.
                    stateMessageResult.setPosResultCode(statusTenderResponse.getResultCode());
                    return stateMessageResult;

                // hasDccData requires the two amounts and their currencies; commission fee,
                // exchange rate, markup and source are passed on as found and may be null. The
                // callback returns nothing here; the outcome is seen through the DCC_ACCEPTED and
                // DCC_REJECTED states.
                case ASK_DCC:
                    // dynamic currency conversion
                    if (callbackListenerHolder.dynamicCurrencyConversionListener != null && hasDccData(statusTenderResponse, transactionData.getTenderReference())) {

                        String orgCurrency = statusTenderResponse.getAdditionalData().get("dcc.org.amount.currency");
                        String orgAmount = statusTenderResponse.getAdditionalData().get("dcc.org.amount.value");
                        String feeCurrency = statusTenderResponse.getAdditionalData().get("dcc.converted.amount.currency");
                        String feeAmount = statusTenderResponse.getAdditionalData().get("dcc.converted.amount.value");
                        String commissionfee = statusTenderResponse.getAdditionalData().get("dcc.commissionfee");
                        String exchangerate = statusTenderResponse.getAdditionalData().get("dcc.exchangerate");
                        String markup = statusTenderResponse.getAdditionalData().get("dcc.markup");
                        String source = statusTenderResponse.getAdditionalData().get("dcc.source");

                        final DynamiCurrencyConversionRequest dynamiCurrencyConversionRequest = new DynamiCurrencyConversionRequest();
                        // Both amounts are parsed with Long.parseLong on the polling thread,
                        // before the task starts and outside its try block.
                        dynamiCurrencyConversionRequest.setAmount(new Amount(Long.parseLong(orgAmount), orgCurrency));
                        dynamiCurrencyConversionRequest.setConvertedAmount(new Amount(Long.parseLong(feeAmount), feeCurrency));
                        dynamiCurrencyConversionRequest.setCommissionFee(commissionfee);
                        dynamiCurrencyConversionRequest.setExchangeRate(exchangerate);
                        dynamiCurrencyConversionRequest.setSource(source);
                        dynamiCurrencyConversionRequest.setMarkup(markup);

                        LogTransaction.logInfo(LOG_TAG, String.format("Callback dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested: %s", dynamiCurrencyConversionRequest), transactionData.getTenderReference());

                        // Fired on every poll while the terminal reports ASK_DCC, since nothing
                        // records that the request was already sent.
                        Util.executeTask(new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    callbackListenerHolder.dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested(dynamiCurrencyConversionRequest);
                                } catch (Exception ex) {
                                    LogTransaction.logError(LOG_TAG, "", ex, transactionData.getTenderReference());
                                }
                                return null;
                            }
                        });
                    }
                    break;

                // Each poll that reports DCC_ACCEPTED, or DCC_REJECTED below, calls the listener
                // again; errors from the listener are only logged.
                case DCC_ACCEPTED:
                    // dynamic currency conversion accepted
                    if (callbackListenerHolder.dynamicCurrencyConversionListener != null) {
                        Util.executeTask(new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    callbackListenerHolder.dynamicCurrencyConversionListener.onDccAccepted();
                                } catch (Exception ex) {
                                    LogTransaction.logError(LOG_TAG, "", ex, transactionData.getTenderReference());
                                }
                                return null;
                            }
                        });
                    }
                    break;
                case DCC_REJECTED:
                    // dynamic currency rejected
                    if (callbackListenerHolder.dynamicCurrencyConversionListener != null) {
                        Util.executeTask(new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    callbackListenerHolder.dynamicCurrencyConversionListener.onDccRejected();
                                } catch (Exception ex) {
                                    LogTransaction.logError(LOG_TAG, "", ex, transactionData.getTenderReference());
                                }
                                return null;
                            }
                        });
                    }
                    break;

                // Needs a listener and a non-empty "status.info" value holding the gratuity; like
                // the other notices, it repeats on every poll in this state.
                case GRATUITY_ENTERED:
                    // execute gratuity listener
                    if (callbackListenerHolder.gratuityListener != null && statusTenderResponse != null && statusTenderResponse.getAdditionalData() != null && statusTenderResponse.getAdditionalData().containsKey("status.info")) {

                        // unpack status.info
                        final String gratuityAmountAsString = statusTenderResponse.getAdditionalData().get("status.info");

                        // validate information
                        if (!Text.isEmpty(gratuityAmountAsString)) {

                            // pass the gratuity amount to the listener
                            Util.executeTask(new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try {
                                        // The currency comes from the original transaction amount.
                                        // A non-numeric value or a null amount ends in the catch
                                        // block before anything is stored, so neither the gratuity
                                        // nor the callback happens.
                                        long gratuityAmountAsLong = Long.parseLong(gratuityAmountAsString);
                                        Amount gratuityAmountAsAmount = new Amount(gratuityAmountAsLong, transactionData.getAmount().getCurrency());
                                        transactionData.setGratuityAmount(gratuityAmountAsAmount);
                                        LogTransaction.logInfo(LOG_TAG, String.format("Callback gratuityListener.onGratuityEntered: %s", gratuityAmountAsAmount), transactionData.getTenderReference());
                                        callbackListenerHolder.gratuityListener.onGratuityEntered(gratuityAmountAsAmount);
                                    } catch (Exception ex) {
                                        LogTransaction.logError(LOG_TAG, "", ex, transactionData.getTenderReference());
                                    }
                                    return null;
                                }
                            });

                        }
                    }
                    break;
            }

            // notify state change
            notifyStateChange(transactionData, context, transactionListener, stateMessageResult, newTenderState);

            // inquire current state
            statusTenderResponse = RunStatusTender.execute(transactionData, context);
            // The change notice just above covers changes made by the handler itself; when the
            // handler left the state alone the two values match and only a log line is written. A
            // null status answer ends the loop, and the result after the loop depends on whether
            // approval was already waiting for card removal.
            if (statusTenderResponse == null) {
                break;
            }
            // Copied first, so the final-state save and background callbacks that read terminal
            // data see this poll's values.
            updateTransactionData(transactionData, statusTenderResponse);

            // store the transaction once it has reached a final state, and skip the sleep
            if (!approvedAndWaitingForCardRemoval && (Util.isFinalState(statusTenderResponse.getState()))) {
                // The save runs on the first poll that reports a final state; during card-removal
                // waiting the flag suppresses it, so an approval is saved once. Setting
                // isGrayConnection here only skips this iteration's sleep, because the next
                // iteration computes it again.
                transactionData.setProcessingState(ProcessingState.Processed);
                InitiatedTransaction initiatedTransaction = InitiatedTransaction.fromTransactionData(transactionData, context);
                InitiatedTransactionDAO.getInstance().save(initiatedTransaction);
                isGrayConnection = true;
            }

            // Captured before stateMessageResult is replaced, for the timeout check and the change
            // notice below.
            oldTenderState = stateMessageResult.getTenderStates();

            //Use the refusal reason as message, or the result code name when there is no refusal reason.
            if (!Text.isEmpty(statusTenderResponse.getRefusalReason()) || statusTenderResponse.getResultCode() == null) {
                // Message rule: a refusal reason wins; with no refusal reason but a result code,
                // the code's name is used; with neither, the empty or null refusal reason is kept.
                // Example: no refusal reason and code APPROVED give the message "APPROVED".
                stateMessageResult = new StateMessageResult(statusTenderResponse.getState(), statusTenderResponse.getRefusalReason());
            } else {
                stateMessageResult = new StateMessageResult(statusTenderResponse.getState(), statusTenderResponse.getResultCode().name());
            }

            stateMessageResult.setPosResultCode(statusTenderResponse.getResultCode());

            // notify a signature timeout when the terminal left the signature state while the listener is still running
            if (signatureListenerTask != null && signatureListenerTask.getStatus() != AsyncTask.Status.FINISHED && callbackListenerHolder.signatureListener != null && oldTenderState == TenderStates.CHECK_SIGNATURE && statusTenderResponse.getState() != TenderStates.CHECK_SIGNATURE) {
                // The timeout callback runs on its own task, so it can run while the signature
                // task is still inside onSignatureRequested.
                Util.executeTask(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        LogTransaction.logInfo(LOG_TAG, "signatureListener.onSignatureTimedOut: Terminal timeout on Signature Screen", transactionData.getTenderReference());
                        callbackListenerHolder.signatureListener.onSignatureTimedOut();
                        return null;
                    }
                });
            }

            // execute state transition
            notifyStateChange(transactionData, context, transactionListener, stateMessageResult, oldTenderState);
            // After reporting the change seen by this poll, newTenderState takes the current
            // state, so the next iteration's first notice fires only if its handler changes the
            // state.
            newTenderState = stateMessageResult.getTenderStates();

            // An interrupted sleep is only logged and the loop goes on.
            if (!isGrayConnection) {
                // wait default poll interval seconds
                LogTransaction.logInfo(LOG_TAG, String.format("sleep interval: %s milliseconds", defaultPollInterval), transactionData.getTenderReference());
                try {
                    Thread.sleep(defaultPollInterval);
                } catch (InterruptedException e) {
                    LogTransaction.logError(LOG_TAG, "", e, transactionData.getTenderReference());
                }
            }
            LogTransaction.logInfo(LOG_TAG, "processing of this iteration complete, continuing next loop", transactionData.getTenderReference());

        }

        // report approved when the payment was approved and the inquiry ended while waiting for card removal
        if (approvedAndWaitingForCardRemoval) {
            // Reached only when a status inquiry returns null. After approval on a device that
            // waits for card removal the payment stands, so APPROVED is returned; in any other
            // case the missing status is reported as ERROR.
            stateMessageResult = new StateMessageResult(TenderStates.APPROVED, context.getString(R.string.transaction_state_approved));
        } else {
            stateMessageResult = new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_status_tender));
        }

        return stateMessageResult;
    }

    /**
     * Compares the given earlier state with stateMessageResult. On a difference it sends
     * onProgress with the resolved state text, then onStateChanged with the result's own message,
     * and saves a fresh InitiatedTransaction snapshot. A result code whose name is REFERRAL stores
     * REFERRAL as the tender state in that snapshot.
     */
    private static void notifyStateChange(TransactionData transactionData, Context context, TransactionListener transactionListener, StateMessageResult stateMessageResult, TenderStates oldTenderState) {
        if (oldTenderState != stateMessageResult.getTenderStates()) {
            // execute onChanged when new state was detected
            LogTransaction.logInfo(LOG_TAG, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.PROCESSING, MessageResolver.getTransactionStateMessage(stateMessageResult.getTenderStates(), context)), transactionData.getTenderReference());
            transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, MessageResolver.getTransactionStateMessage(stateMessageResult.getTenderStates(), context));

            LogTransaction.logInfo(LOG_TAG, String.format("transactionListener.onStateChanged from [%s] to[%s]", oldTenderState, stateMessageResult), transactionData.getTenderReference());
            transactionListener.onStateChanged(stateMessageResult.getTenderStates(), stateMessageResult.getMessage(), null);

            InitiatedTransaction initiatedTransaction = InitiatedTransaction.fromTransactionData(transactionData, context);
            if (stateMessageResult.getPosResultCode() != null && TenderStates.REFERRAL.name().equals(stateMessageResult.getPosResultCode().toString())) {
                initiatedTransaction.setTenderState(TenderStates.REFERRAL.name());
            }
            InitiatedTransactionDAO.getInstance().save(initiatedTransaction);
        } else {
            LogTransaction.logInfo(LOG_TAG, "continue in state[" + stateMessageResult.getTenderStates() + "]", transactionData.getTenderReference());
        }
    }

    /**
     * Copies only the whitelisted keys that are present; a key present with a null value is copied
     * as null, and a null input gives an empty map.
     */
    private static Map<String, String> filterForwardedData(Map<String, String> additionalData) {
        Map<String, String> filteredAdditionalData = new HashMap<String, String>();
        if (additionalData != null) {
            for (String key : forwardedAdditionalDataKeys) {
                if (additionalData.containsKey(key)) {
                    filteredAdditionalData.put(key, additionalData.get(key));
                }
            }
        }
        return filteredAdditionalData;
    }

    /**
     * Checks the four required signature fields in order and logs only the first one missing. A
     * null additional-data map is replaced on the response itself with an empty map and reported
     * as missing without a log line.
     */
    private static boolean hasSignatureData(StatusTenderResponse statusTenderResponse, String tenderReference) {
        boolean ret = true;
        if (statusTenderResponse.getAdditionalData() == null) {
            statusTenderResponse.setAdditionalData(new HashMap<String, String>());
            ret = false;
        } else if (statusTenderResponse.getAdditionalData().get("signature.amount.value") == null) {
            ret = false;
            LogTransaction.logInfo(LOG_TAG, "could not get additional data amount", tenderReference);
        } else if (statusTenderResponse.getAdditionalData().get("signature.amount.currency") == null) {
            ret = false;
            LogTransaction.logInfo(LOG_TAG, "could not get additional data currency", tenderReference);
        } else if (statusTenderResponse.getAdditionalData().get("signature.merchant.name1") == null) {
            ret = false;
            LogTransaction.logInfo(LOG_TAG, "could not get additional data merchantname1", tenderReference);
        } else if (statusTenderResponse.getAdditionalData().get("signature.merchant.name2") == null) {
            ret = false;
            LogTransaction.logInfo(LOG_TAG, "could not get additional data merchantname2", tenderReference);
        }
        return ret;
    }

    /**
     * Same pattern for DCC: the original currency and value, then the converted currency and
     * value, are required in that order. The first missing key is logged and false is returned; a
     * null map is replaced on the response with an empty one.
     */
    private static boolean hasDccData(StatusTenderResponse statusTenderResponse, String tenderReference) {
        boolean ret = true;
        if (statusTenderResponse.getAdditionalData() == null) {
            statusTenderResponse.setAdditionalData(new HashMap<String, String>());
            ret = false;
        } else if (statusTenderResponse.getAdditionalData().get("dcc.org.amount.currency") == null) {
            ret = false;
            LogTransaction.logInfo(LOG_TAG, "could not get additional data dcc amount currency", tenderReference);
        } else if (statusTenderResponse.getAdditionalData().get("dcc.org.amount.value") == null) {
            ret = false;
            LogTransaction.logInfo(LOG_TAG, "could not get additional data dcc amount value", tenderReference);
        } else if (statusTenderResponse.getAdditionalData().get("dcc.converted.amount.currency") == null) {
            ret = false;
            LogTransaction.logInfo(LOG_TAG, "could not get additional data dcc converted amount currency", tenderReference);
        } else if (statusTenderResponse.getAdditionalData().get("dcc.converted.amount.value") == null) {
            ret = false;
            LogTransaction.logInfo(LOG_TAG, "could not get additional data dcc converted amount value", tenderReference);
        }
        return ret;
    }

    /**
     * Sends the create-tender request and maps the answer to a result. Created stores the new
     * reference, marks the transaction InProgress, saves it and yields TENDER_CREATED. Error
     * yields ERROR with the server's message, or with a default text when that message is empty.
     * No response or any other status yields ERROR with code CREATE_TENDER_FAILED.
     */
    private static StateMessageResult handleInitialState(TransactionData transactionData, Context context) {
        LogTransaction.logInfo(LOG_TAG, "processing state: INITIAL started", transactionData.getTenderReference());
        StateMessageResult createResult;
        CreateTenderResponse createTenderResponse = RunCreateTender.createTender(transactionData, context);
        if (createTenderResponse != null && com.adyen.services.posregister.CreateTenderResponse.Status.Created == createTenderResponse.getStatus()) {
            LogTransaction.logInfo(LOG_TAG, "tender[" + createTenderResponse.getTenderReference() + "] successfully created", transactionData.getTenderReference());
            // The reference must be stored before the save and before any poll or cancel, since
            // those address the tender by it.
            transactionData.setTenderReference(createTenderResponse.getTenderReference());
            transactionData.setProcessingState(ProcessingState.InProgress);
            InitiatedTransaction initiatedTransaction = InitiatedTransaction.fromTransactionData(transactionData, context);
            InitiatedTransactionDAO.getInstance().save(initiatedTransaction);
            createResult = new StateMessageResult(TenderStates.TENDER_CREATED, context.getString(R.string.transaction_state_initial_tender_created));
            // when it has an error message
        } else if (createTenderResponse != null && com.adyen.services.posregister.CreateTenderResponse.Status.Error == createTenderResponse.getStatus()) {
            // errormessage
            String errorMessage = createTenderResponse.getErrorMessage();
            if (Text.isEmpty(errorMessage)) {
                // The default text is the resource string formatted with the transaction amount.
                errorMessage = String.format(context.getString(R.string.transaction_state_error_create_tender), transactionData.getAmount());
            }
            LogTransaction.logInfo(LOG_TAG, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(createTenderResponse.getErrorCode());
            transactionData.setErrorMessage(errorMessage);
            createResult = new StateMessageResult(TenderStates.ERROR, errorMessage);

            // no response or an unknown status
        } else {
            String errorMessageDebugsetTxt = String.format(context.getString(R.string.transaction_state_error_create_tender), transactionData.getAmount());
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("CREATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            createResult = new StateMessageResult(TenderStates.ERROR, errorMessageDebugsetTxt);
        }
        LogTransaction.logInfo(LOG_TAG, "processing state: INITIAL completed", transactionData.getTenderReference());
        return createResult;
    }

    /**
     * Chooses AdjustAmount when any adjusted amount is set on transactionData and JustProcess
     * otherwise, then sends the update. Only UpdateAccepted gives a non-null result; a null
     * response, UpdateFailed and any other code record UPDATE_TENDER_FAILED and broadcast the
     * cancel, which cancelTransaction turns into a Cancel update.
     */
    private static StateMessageResult handleAdditionalDataState(TransactionData transactionData, Context context) {
        LogTransaction.logInfo(LOG_TAG, "processing state: ADDITIONAL DATA AVAILABLE started", transactionData.getTenderReference());
        StateMessageResult updateResult = null;
        if (transactionData.getAdjustedAmount() != null) {
            transactionData.setModifyState(ModifyStates.AdjustAmount);
        } else {
            transactionData.setModifyState(ModifyStates.JustProcess);
        }
        UpdateTenderResponse updateTenderResponse = RunUpdateTender.updateTender(transactionData, context);

        if (updateTenderResponse == null) {
            // updateTender failed
            String errorMessageDebugsetTxt = "Unable to update tender for  amount " + transactionData.getAmount();
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else if (UpdateResultCodes.UpdateAccepted == updateTenderResponse.getResultCode()) {
            // successfully updated
            LogTransaction.logInfo(LOG_TAG, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            updateResult = new StateMessageResult(TenderStates.ADDITIONAL_DATA_AVAILABLE, updateTenderResponse.getResultCode().name());
        } else if (UpdateResultCodes.UpdateFailed == updateTenderResponse.getResultCode()) {
            // updateTender failed
            String errorMessageDebugsetTxt = "server failed tender update";
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            String errorMessageDebugsetTxt = "ERROR - Unable to update tender for  amount " + transactionData.getAmount();
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            LogTransaction.logInfo(LOG_TAG, "processing state: ADDITIONAL DATA AVAILABLE completed", transactionData.getTenderReference());

        }
        return updateResult;
    }

    /**
     * Sends whatever modify state the caller set on transactionData, ReceiptPrinted or Cancel from
     * the PRINT_RECEIPT case, and treats the answer like handleAdditionalDataState: acceptance
     * keeps PRINT_RECEIPT, and every failure records UPDATE_TENDER_FAILED and broadcasts the
     * cancel.
     */
    private static StateMessageResult handlePrintReceiptState(TransactionData transactionData, Context context) {
        LogTransaction.logInfo(LOG_TAG, "processing state: PRINT RECEIPT started", transactionData.getTenderReference());
        StateMessageResult updateResult = null;
        UpdateTenderResponse updateTenderResponse = RunUpdateTender.updateTender(transactionData, context);

        if (updateTenderResponse == null) {
            // updateTender failed
            String errorMessageDebugsetTxt = "ERROR - Unable to update tender for  amount " + transactionData.getAmount().getValue();
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else if (UpdateResultCodes.UpdateAccepted == updateTenderResponse.getResultCode()) {
            // successfully updated
            LogTransaction.logInfo(LOG_TAG, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            updateResult = new StateMessageResult(TenderStates.PRINT_RECEIPT, updateTenderResponse.getResultCode().name());
        } else if (UpdateResultCodes.UpdateFailed == updateTenderResponse.getResultCode()) {
            // updateTender failed
            String errorMessageDebugsetTxt = "server failed tender update";
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            String errorMessageDebugsetTxt = "ERROR - Unable to update tender for amount " + transactionData.getAmount().getValue();
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        return updateResult;
    }

    /**
     * Always sends SignatureVerified; whether the signature was accepted travels in the attendant
     * action result set by the caller. It runs on the polling thread for the device-status decline
     * and on a background task otherwise, so its cancel broadcast can come from either thread.
     */
    private static StateMessageResult handleCheckSignatureState(TransactionData transactionData, Context context) {
        StateMessageResult updateResult = null;

        transactionData.setModifyState(ModifyStates.SignatureVerified);

        LogTransaction.logInfo(LOG_TAG, "processing state: CHECK SIGNATURE started", transactionData.getTenderReference());
        UpdateTenderResponse updateTenderResponse = RunUpdateTender.updateTender(transactionData, context);

        if (updateTenderResponse == null) {
            // updateTender failed.
            String errorMessageDebugsetTxt = "ERROR - Unable to update tender for  amount " + transactionData.getAmount().getValue();
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (UpdateResultCodes.UpdateAccepted.equals(updateTenderResponse.getResultCode())) {
            // successfully updated.
            LogTransaction.logInfo(LOG_TAG, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            updateResult = new StateMessageResult(TenderStates.CHECK_SIGNATURE, updateTenderResponse.getResultCode().name());
        } else if (UpdateResultCodes.UpdateFailed.equals(updateTenderResponse.getResultCode())) {
            // updateTender failed
            String errorMessageDebugsetTxt = "server failed tender update";
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            String errorMessageDebugsetTxt = "ERROR - Unable to update tender for  and amount " + transactionData.getAmount();
            LogTransaction.logInfo(LOG_TAG, errorMessageDebugsetTxt, transactionData.getTenderReference());
            transactionData.setErrorCode("UPDATE_TENDER_FAILED");
            transactionData.setErrorMessage(errorMessageDebugsetTxt);
            Intent intent = new Intent("cancelTranaction");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        return updateResult;
    }

    /**
     * Copies the fields of one status response into transactionData, skipping empty or null ones
     * so that values from earlier polls are kept. The whole additional-data map replaces the
     * stored terminal data on each poll that has one, and several keys are also copied into their
     * own fields.
     */
    private static void updateTransactionData(TransactionData transactionData, StatusTenderResponse statusTenderResponse) {
        if (!Text.isEmpty(statusTenderResponse.getAuthorisationCode())) {
            transactionData.setAuthCode(statusTenderResponse.getAuthorisationCode());
        }
        if (statusTenderResponse.getResultCode() != null) {
            transactionData.setPosResultCode(statusTenderResponse.getResultCode());
        }
        if (!Text.isEmpty(statusTenderResponse.getRefusalReason())) {
            transactionData.setRefusalReason(statusTenderResponse.getRefusalReason());
        }
        if (statusTenderResponse.getState() != null) {
            transactionData.setFinalTenderState(statusTenderResponse.getState());
        }
        if (!Text.isEmpty(statusTenderResponse.getRequestReference())) {
            transactionData.setRequestReference(statusTenderResponse.getRequestReference());
        }

        // parse additional data
        if (statusTenderResponse.getAdditionalData() != null) {

            // set all additional data
            transactionData.setTerminalAdditionalData(statusTenderResponse.getAdditionalData());

            if (statusTenderResponse.getAdditionalData().containsKey("transactionReferenceNumber")) {
                transactionData.setPspReference(statusTenderResponse.getAdditionalData().get("transactionReferenceNumber"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("tid")) {
                transactionData.setTicketNumber(statusTenderResponse.getAdditionalData().get("tid"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("AID")) {
                transactionData.setAid(statusTenderResponse.getAdditionalData().get("AID"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("applicationPreferredName")) {
                transactionData.setApplicationPreferredName(statusTenderResponse.getAdditionalData().get("applicationPreferredName"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("cardSummary")) {
                transactionData.setCardSummary(statusTenderResponse.getAdditionalData().get("cardSummary"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("expiryMonth")) {
                transactionData.setExpiryMonth(statusTenderResponse.getAdditionalData().get("expiryMonth"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("expiryYear")) {
                transactionData.setExpiryYear(statusTenderResponse.getAdditionalData().get("expiryYear"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("cardHolderName")) {
                transactionData.setCardHolderName(statusTenderResponse.getAdditionalData().get("cardHolderName"));
            }

            // Set authorised amount from posAuthAmountValue and posAuthAmountCurrency
            if (statusTenderResponse.getAdditionalData().containsKey("posAuthAmountCurrency") && statusTenderResponse.getAdditionalData().containsKey("posAuthAmountValue")) {
                // Both keys must be present. A value that is not a whole number is logged and the
                // earlier authorised amount is kept. Example: "1250" with currency "EUR" gives
                // Amount(1250, "EUR").
                String posAuthAmountValue = statusTenderResponse.getAdditionalData().get("posAuthAmountValue");
                String posAuthAmountCurrency = statusTenderResponse.getAdditionalData().get("posAuthAmountCurrency");
                try {
                    long authAmount = Long.parseLong(posAuthAmountValue);
                    transactionData.setAuthorisedAmount(new Amount(authAmount, posAuthAmountCurrency));
                } catch (NumberFormatException e) {
                    LogTransaction.logError(LOG_TAG, String.format("Error parsing: %s", "posAuthAmountValue"), e, transactionData.getTenderReference());
                }
            }
            if (statusTenderResponse.getAdditionalData().containsKey("cardIssuerCountryId")) {
                transactionData.setCancelReason(statusTenderResponse.getAdditionalData().get("cardIssuerCountryId"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("cardBin")) {
                transactionData.setRefundReason(statusTenderResponse.getAdditionalData().get("cardBin"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("cardType")) {
                transactionData.setCardBin(statusTenderResponse.getAdditionalData().get("cardType"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("cardAlias")) {
                transactionData.setCardIssuer(statusTenderResponse.getAdditionalData().get("cardAlias"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("shopperReference")) {
                transactionData.setShopperReference(statusTenderResponse.getAdditionalData().get("shopperReference"));
            }
            if (statusTenderResponse.getAdditionalData().containsKey("shopperEmail")) {
                transactionData.setShopperEmail(statusTenderResponse.getAdditionalData().get("shopperEmail"));
            }
        }

    }

    /**
     * Stores both receipts under the tender reference and receiptNumber on a background task, so
     * the polling loop does not wait for the write. The merchant receipt always gets the PSP
     * footer line. The cardholder receipt gets it only when the preference asks for it, and any
     * custom receipt text is merged into it before it is saved.
     */
    private static void storeReceipts(final String tenderReference, final int receiptNumber, final Receipt merchantReceipt, final Receipt cardholderReceipt, final TransactionData transactionData) {
        Util.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                LogTransaction.logInfo(LOG_TAG, "write receipt started", transactionData.getTenderReference());
                //Warn when storing more than 2 receipts
                if (receiptNumber > 2) {
                    LogTransaction.logWarning(LOG_TAG, "Storing receipt number " + receiptNumber + " for " + tenderReference + ". There should never be more than 2.", transactionData.getTenderReference());
                }
                if (merchantReceipt != null) {
                    merchantReceipt.setFooter(RunProcessTransaction.addPspReceiptLine(merchantReceipt, transactionData));
                    ReceiptDAO.getInstance().saveReceipt(tenderReference, receiptNumber, ReceiptType.MerchantReceipt, merchantReceipt);
                }
                if (cardholderReceipt != null) {
                    // appContext is read inside the task, so it holds whatever context the latest
                    // processTransaction call set.
                    final Preferences prefs = new Preferences(RunProcessTransaction.appContext);
                    Log.i(LOG_TAG, "Print PSP reference: " + prefs.isPrintPspReference());
                    if (prefs.isPrintPspReference()) {
                        cardholderReceipt.setFooter(RunProcessTransaction.addPspReceiptLine(cardholderReceipt, transactionData));
                    }
                    if (!Text.isEmpty(transactionData.getCustomReceiptText())) {
                        //Append the additional header/content/footer sections to the receipt lines
                        final Receipt receipt = RunProcessTransaction.mergeReceiptLines(cardholderReceipt, transactionData.getCustomReceiptText());
                        ReceiptDAO.getInstance().saveReceipt(tenderReference, receiptNumber, ReceiptType.CardHolderReceipt, receipt);

                    } else {
                        ReceiptDAO.getInstance().saveReceipt(tenderReference, receiptNumber, ReceiptType.CardHolderReceipt, cardholderReceipt);
                    }
                }

                LogTransaction.logInfo(LOG_TAG, "write receipt completed", transactionData.getTenderReference());
                return null;
            }
        });
    }

    /**
     * Returns the receipt's own footer list when it exists; otherwise it returns a new list.
     * Either way the PSP line is appended to it.
     */
    private static List<ReceiptLine> addPspReceiptLine(Receipt receipt, TransactionData transactionData) {
        // The line is built with the device message ReceiptLine class but is added to a list of
        // the services ReceiptLine type, so the former must be a subtype of the latter.
        final com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.ReceiptLine line = new com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.ReceiptLine();

        line.setName("PSP");
        // Uses the PSP reference copied from the "transactionReferenceNumber" status key; before
        // that key has arrived the value is null.
        line.setValue(transactionData.getPspReference());
        line.setFormat(ReceiptLine.Format.Normal);
        line.setMustPrint(true);
        // Position 3 lasts only on receipts that are not renumbered; mergeReceiptLines renumbers
        // every footer line from 0.
        line.setPosition(3);

        // An existing footer is changed in place, so two calls on the same receipt add two PSP
        // lines.
        List<ReceiptLine> footerLines = receipt.getFooter();

        // a missing footer is replaced by a new list
        if (footerLines == null) {
            footerLines = new ArrayList<>();

        }

        //Add the footer line to the receipt
        footerLines.add(line);

        return footerLines;
    }

    /**
     * Merges the lines held in receiptString into the given receipt, mutating and returning the
     * same object. Before-lines go in front of their section, after-lines behind it, and each
     * section is then renumbered from 0. Relies on processTransaction having set appContext.
     */
    public static Receipt mergeReceiptLines(Receipt receipt, String base64Data) {
        //Decode the base64 string
        String receiptString = null;
        // A '|' anywhere means the text is already plain receipt lines, for example "BH|Welcome",
        // and it is used as is; only text without one is Base64-decoded.
        if (base64Data.indexOf("|") < 0) {
            //It's base64 encoded so decode it
            final byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
            try {
                receiptString = new String(data, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        //Create lists to hold the ReceiptLines
        List<ReceiptLine> headerLines = receipt.getHeader();
        if (headerLines == null) {
            headerLines = new ArrayList<>();
        }

        List<ReceiptLine> contentLines = receipt.getContent();
        if (contentLines == null) {
            contentLines = new ArrayList<>();
        }

        List<ReceiptLine> footerLines = receipt.getFooter();
        if (footerLines == null) {
            footerLines = new ArrayList<>();
        }

        //Read the individual lines from the decoded string or the original data
        String[] base64Lines;
        // receiptString stays null for plain input, so the raw text is split instead; the pattern
        // matches a single newline character.
        if (receiptString != null) {
            base64Lines = receiptString.split("\\\n");
        } else {
            base64Lines = base64Data.split("\\\n");
        }


        receiptLinesBeforeHeader = new ArrayList<>();
        receiptLinesAfterHeader = new ArrayList<>();
        receiptLinesBeforeContent = new ArrayList<>();
        receiptLinesAfterContent = new ArrayList<>();
        receiptLinesBeforeFooter = new ArrayList<>();
        receiptLinesAfterFooter = new ArrayList<>();
        // Each line is parsed and filed into at most one of the six lists; a line made only of
        // separators, such as "|", splits into no parts and is dropped.
        for (String line : base64Lines) {
            //For each line in the base64 string parse the sections and lines
            parseReceiptLine(line);
        }

        //Merge the before and after sections
        headerLines.addAll(0, receiptLinesBeforeHeader);
        // Before-lines are inserted at index 0 in their given order and after-lines are appended.
        // Example: header [H1, H2] with BH [x] and AH [y] becomes [x, H1, H2, y], numbered 0 to 3.
        headerLines.addAll(headerLines.size(), receiptLinesAfterHeader);
        contentLines.addAll(0, receiptLinesBeforeContent);
        contentLines.addAll(contentLines.size(), receiptLinesAfterContent);
        footerLines.addAll(0, receiptLinesBeforeFooter);
        footerLines.addAll(footerLines.size(), receiptLinesAfterFooter);

        //Set the merged lines to where they belong
        receipt.setHeader(numberReceiptLines(headerLines));
        // numberReceiptLines overwrites every position, including the 3 given to a PSP footer
        // line.
        receipt.setContent(numberReceiptLines(contentLines));
        receipt.setFooter(numberReceiptLines(footerLines));

        return receipt;
    }

    /**
     * Splits one text line on '|' and files a ReceiptLine by its field count. Four fields are
     * section, name, value and flags; three or fewer are read with or without a leading section
     * code. In the flags, 'C' joins name and value into one normal-format name and 'B' sets
     * Emphasis. When both appear the later check wins: 'B' for four-field and unsectioned
     * three-field lines, 'C' for sectioned three-field lines. split drops trailing empty fields,
     * so "AF|" counts as one field.
     */
    private static void parseReceiptLine(String receiptLine) {
        final ReceiptLine receiptLineData = new ReceiptLine();
        final String[] lineParts = receiptLine.split("\\|");
        // Only these count as a section prefix in lines with fewer than four parts. Any other
        // first field is used as a section only in four-part lines.
        final String[] validSectionNames = {"BH", "AH", "BC", "AC", "BF", "AF"};
        final List<String> validSectionsList = new ArrayList<>();
        validSectionsList.addAll(Arrays.asList(validSectionNames));

        if (lineParts.length == 4) {
            //If a line has 4 parts the first part is the line's section,
            //second and third the key -> value
            //fourth the line format
            String lineSection = lineParts[0];
            // Example: "AH|Table|12|B" gives an emphasised Table/12 line after the header, and
            // "AH|Thank|you|C" gives a normal line named "Thank you" with an empty value. Any
            // first field is taken as the section; unknown ones end up before the content.
            if (lineParts[3].contains("C")) {
                //Override line
                receiptLineData.setFormat(ReceiptLine.Format.Normal);
                //And combine the text together
                receiptLineData.setName(lineParts[1] + " " + lineParts[2]);
                receiptLineData.setValue("");
            }

            if (lineParts[3].contains("B")) {
                //Bold text "B" should override the line with bold key-value
                receiptLineData.setFormat(ReceiptLine.Format.Emphasis);
                receiptLineData.setName(lineParts[1]);
                receiptLineData.setValue(lineParts[2]);
            }

            if (!lineParts[3].contains("B") && !lineParts[3].contains("C")) {
                //Without "B" or "C" the line gets the standard key-value
                receiptLineData.setFormat(ReceiptLine.Format.Normal);
                receiptLineData.setName(lineParts[1]);
                receiptLineData.setValue(lineParts[2]);
            }
            addLineToSection(receiptLineData, lineSection);
        } else if (lineParts.length == 3) {
            // Example: "BF|Total|B" gives an emphasised line named Total whose value is the flag
            // field itself, "B".
            if (validSectionsList.contains(lineParts[0])) {
                //If the line has 3 parts it can be in a section or without
                //We are adding the line to a section
                if (lineParts[2].contains("B")) {
                    receiptLineData.setFormat(ReceiptLine.Format.Emphasis);
                    receiptLineData.setName(lineParts[1]);
                    receiptLineData.setValue(lineParts[2]);
                }

                if (lineParts[2].contains("C")) {
                    //Override line
                    receiptLineData.setFormat(ReceiptLine.Format.Normal);
                    //And combine the text together
                    receiptLineData.setName(lineParts[1] + " " + lineParts[2]);
                    receiptLineData.setValue("");
                }

                if (!lineParts[2].contains("B") && !lineParts[2].contains("C")) {
                    //Without "B" or "C" the line gets the standard key-value
                    receiptLineData.setFormat(ReceiptLine.Format.Normal);
                    receiptLineData.setName(lineParts[1]);
                    receiptLineData.setValue(lineParts[2]);
                }
                addLineToSection(receiptLineData, lineParts[0]);
            } else {
                //We are not adding the line to a section, so put it in before content

                if (lineParts[2].contains("C")) {
                    //Override line
                    receiptLineData.setFormat(ReceiptLine.Format.Normal);
                    //And combine the text together
                    receiptLineData.setName(lineParts[0] + " " + lineParts[1]);
                    receiptLineData.setValue("");
                }

                // Example: "Table|12|B" gives an emphasised Table/12 line before the content, and
                // "Table|12|C" a normal line named "Table 12" with an empty value.
                if (lineParts[2].contains("B")) {
                    receiptLineData.setFormat(ReceiptLine.Format.Emphasis);
                    receiptLineData.setName(lineParts[0]);
                    receiptLineData.setValue(lineParts[1]);
                }

                if (!lineParts[2].contains("B") && !lineParts[2].contains("C")) {
                    //Without "B" or "C" the line gets the standard key-value
                    receiptLineData.setFormat(ReceiptLine.Format.Normal);
                    receiptLineData.setName(lineParts[0]);
                    receiptLineData.setValue(lineParts[1]);
                }

                String section = "BC";
                addLineToSection(receiptLineData, section);
            }
        } else if (lineParts.length > 0 && lineParts.length < 3) {
            if (validSectionsList.contains(lineParts[0])) {
                // A lone section code such as "AF" adds a line made of spaces to that section.
                if (lineParts.length == 1) {
                    //There is only a section key but we need to display nothing on the line
                    receiptLineData.setName("   ");
                    receiptLineData.setValue("   ");
                    receiptLineData.setFormat(ReceiptLine.Format.Normal);
                } else {
                    //Should we format the line in emphasized text
                    if (lineParts[1].contains("B")) {
                        // The 'B' test runs on the text itself, so any text containing an
                        // uppercase B, such as "AF|Bye", is emphasised; the value is three spaces.
                        receiptLineData.setFormat(ReceiptLine.Format.Emphasis);
                    } else {
                        receiptLineData.setFormat(ReceiptLine.Format.Normal);
                    }
                    receiptLineData.setName(lineParts.length > 1 ? lineParts[1] : " ");
                    receiptLineData.setValue("   ");
                }

                addLineToSection(receiptLineData, lineParts[0]);
            } else if (lineParts.length > 0) {
                //The value wasn't in a section so put the lines in before content
                receiptLineData.setName(lineParts[0]);
                // Example: "Table|12" gives a normal line before the content; an empty input line
                // gives a line with an empty name and a one-space value there.
                receiptLineData.setValue(lineParts.length > 1 ? lineParts[1] : " ");
                //Should we format the line in emphasized text
                if (lineParts.length > 1 && lineParts[1].contains("B")) {
                    receiptLineData.setFormat(ReceiptLine.Format.Emphasis);
                } else {
                    receiptLineData.setFormat(ReceiptLine.Format.Normal);
                }

                String section = "BC";
                addLineToSection(receiptLineData, section);
            }
        }
        // Read for every line from the "printer" preferences; with no stored width the value is 0
        // and dashes are left as they are.
        int printerCharsPerLine = appContext.getSharedPreferences("printer", 0).getInt("printercharsperline", 0);
        if (printerCharsPerLine > 0) {
            //Check if this receipt line contains a "---" and make it full length
            if (!Text.isEmpty(receiptLineData.getName()) && receiptLineData.getName().indexOf("---") >= 0) {
                // The name is checked first, and the value is widened only when the name has no
                // "---". Each step appends one dash and strips all spaces, so "---" with a width
                // of 32 gains 28 dashes and ends at 31 characters; text around the dashes stays
                // but loses its spaces.
                for (int i = 3; i < printerCharsPerLine - 1; i++) {
                    String lineName = receiptLineData.getName();
                    lineName = lineName.concat("-");
                    receiptLineData.setName(lineName.replaceAll(" ", ""));
                }
            } else if (!Text.isEmpty(receiptLineData.getValue()) && receiptLineData.getValue().indexOf("---") >= 0) {
                for (int i = 3; i < printerCharsPerLine - 1; i++) {
                    String lineValue = receiptLineData.getValue();
                    lineValue = lineValue.concat("-");
                    receiptLineData.setValue(lineValue.replaceAll(" ", ""));
                }
            }
        }
    }

    /**
     * Files a line into one of the six static lists by its two-letter code. These lists exist only
     * after mergeReceiptLines has created them, and any unknown code, including one from a
     * four-field line, goes before the content.
     */
    private static void addLineToSection(ReceiptLine receiptLineData, String section) {
        if ("BH".equals(section)) {
            receiptLinesBeforeHeader.add(receiptLineData);
        } else if ("AH".equals(section)) {
            receiptLinesAfterHeader.add(receiptLineData);
        } else if ("BC".equals(section)) {
            receiptLinesBeforeContent.add(receiptLineData);
        } else if ("AC".equals(section)) {
            receiptLinesAfterContent.add(receiptLineData);
        } else if ("BF".equals(section)) {
            receiptLinesBeforeFooter.add(receiptLineData);
        } else if ("AF".equals(section)) {
            receiptLinesAfterFooter.add(receiptLineData);
        } else {
            //Lines with an unknown section go in before content
            receiptLinesBeforeContent.add(receiptLineData);
        }

    }

    /**
     * Sets positions 0 to n-1 in list order, in place, and returns the same list.
     */
    private static List<ReceiptLine> numberReceiptLines(List<ReceiptLine> receiptLines) {
        for (int i = 0; i < receiptLines.size(); i++) {
            receiptLines.get(i).setPosition(i);
        }
        return receiptLines;
    }

    /**
     * Makes up to ten cancel attempts and stops early when the library reports no running
     * transaction or when an update returns any response. Before each update a disconnected
     * terminal is reconnected directly or, with eager connection enabled, given three seconds.
     * Library exceptions are logged, and that attempt still sends the Cancel update.
     */
    private static void cancelTransaction(TransactionData transactionData, Context context) {
        LogTransaction.logInfo(LOG_TAG, "cancel transaction started", transactionData.getTenderReference());
        for (int i = 0; i < 10; i++) {
            LogTransaction.logInfo(LOG_TAG, String.format("cancel transaction request, attempt %s", i + 1), transactionData.getTenderReference());
            try {

                AdyenLibraryInterface libInterface = LibraryReal.getLib();
                boolean transactionStillRunning = libInterface.isTransactionRunning();

                // Checked first, so a transaction that has already ended gets no cancel update; on
                // later attempts this also ends the loop once the terminal has finished.
                if (!transactionStillRunning) {
                    break;
                }

                boolean connected = libInterface.isConnected();
                if (!connected) {
                    // With eager connection enabled this attempt does not connect and only waits
                    // three seconds; otherwise connectDevice is called here.
                    boolean connect2POSEagerly = libInterface.isEagerConnectionEnabled();
                    if (!connect2POSEagerly) {
                        libInterface.connectDevice();
                    } else {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            LogTransaction.logError(LOG_TAG, "", e, transactionData.getTenderReference());
                        }

                    }
                }
            } catch (IOException e) {
                LogTransaction.logError(LOG_TAG, "", e, transactionData.getTenderReference());
            } catch (NoDefaultDeviceException e) {
                LogTransaction.logError(LOG_TAG, "", e, transactionData.getTenderReference());
            } catch (NotYetRegisteredException e) {
                LogTransaction.logError(LOG_TAG, "", e, transactionData.getTenderReference());
            }
            // set state, and modify the tender
            transactionData.setModifyState(ModifyStates.Cancel);
            // Cancel is set on every attempt, including after an exception above, so each update
            // sends the same request.
            UpdateTenderResponse updateTenderResponse = RunUpdateTender.updateTender(transactionData, context);
            // Any non-null response, whatever its result code, ends the retries; after ten null
            // responses the method returns without further action.
            if (updateTenderResponse != null) {
                // cancel accepted
                break;
            }

        }

        LogTransaction.logInfo(LOG_TAG, "cancel transaction ended", transactionData.getTenderReference());
    }
}
