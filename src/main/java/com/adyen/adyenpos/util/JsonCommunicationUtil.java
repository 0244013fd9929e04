/*
 * Drives a card-terminal payment over JSON requests and turns terminal events into progress and
 * state updates for a TransactionListener. startTransaction must run first: it stores the
 * application context in a static field that request building and receipt-text parsing read, sends
 * the start request and keeps the tender reference. fetchEvent asks the terminal for its next
 * event, and createEventCommands builds one handler per event code. The handlers share lastResult,
 * pspReference, printReceiptRequest and two counters on the instance, and each reports through
 * notifyListener, which also persists the transaction. Receipt JSON and merchant-supplied receipt
 * text are turned into ReceiptLine lists, the text passing through six static section lists.
 */
package com.adyen.adyenpos.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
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
import com.adyen.adyenpos.transactionapi.emv.processing.RunJsonRequest;
import com.adyen.library.AdyenLibraryInterface;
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
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.MessageResolver;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.ModifyStates;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;
import com.adyen.services.posregister.TenderStates;
import com.adyen.util.Text;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields carry the state of one run of events, while the context and the receipt-section
 * lists are static and so shared by every instance and every call.
 */
public class JsonCommunicationUtil {

    /**
     * Set by each startTransaction and dereferenced by addAppInfo and parseReceiptTextLine, so it
     * must be assigned before either of those runs.
     */
    private static Context appContext;
    private static final String logTag = "adyen-lib-" + JsonCommunicationUtil.class.getSimpleName();

    /**
     * Scratch lists, one per section code, filled by parseReceiptTextLine through addLineToSection
     * and merged by applyReceiptLines: BH and AH go before and after the header, BC and AC around
     * the content, BF and AF around the footer.
     */
    private static List<ReceiptLine> beforeHeaderLines = new ArrayList<>();
    private static List<ReceiptLine> afterHeaderLines = new ArrayList<>();
    private static List<ReceiptLine> beforeContentLines = new ArrayList<>();
    private static List<ReceiptLine> afterContentLines = new ArrayList<>();
    private static List<ReceiptLine> beforeFooterLines = new ArrayList<>();
    private static List<ReceiptLine> afterFooterLines = new ArrayList<>();

    /**
     * Created anew by createEventCommands and filled by both receipt handlers, so a merchant
     * receipt and a cardholder receipt from separate events can end up in the same request.
     */
    private PrintReceiptRequest printReceiptRequest;
    /**
     * Set by the receipts and transaction-summary handlers and reset to null when their payload
     * lacks it; notifyListener stores it as the tid of the persisted transaction.
     */
    private String pspReference;
    /**
     * Holds the tender reference from the start reply and keeps its earlier value when that reply
     * has a missing or null tenderRef.
     */
    private String tenderRef;
    /**
     * The last state reported. Most handlers replace it, while the DCC, PIN-digit and
     * rejected-signature handlers, among others, report it unchanged. It starts as TENDER_CREATED
     * in startTransaction and is set to null only when the amount update in ADJUST_AMOUNT fails.
     */
    private StateMessageResult lastResult;

    private Thread beepThread;

    /**
     * Numbers the receipts handed to ReceiptDAO. The receipts handler raises it before each save,
     * so its first event saves the merchant receipt as 1 and the cardholder receipt as 2.
     */
    private int receiptCounter = 0;
    /**
     * Running count of PIN digits passed to pinDigitEnteredListener; it is raised on each digit
     * event and lowered on each delete, inside background tasks.
     */
    private int pinDigitCount = 0;

    /**
     * Starts a tender on the terminal and returns the terminal's reply as JSON; it throws when the
     * request fails or the reply is not JSON object text.
     */
    public JSONObject startTransaction(TransactionData data, Context context,
                                       final TransactionListener listener) throws Exception{
        // Must be assigned before buildTransactionRequest, because addAppInfo reads it for the
        // preferences and the device ID.
        appContext = context;
        // Gives the handlers that keep the current state, such as RESTART, a state to keep from
        // the first event on.
        lastResult = new StateMessageResult(TenderStates.TENDER_CREATED, "Tender created");
        JSONObject jsonObject = JsonCommunicationUtil.buildTransactionRequest(data, context);

        // The reply is cast to String and then parsed, so a reply that is not JSON object text
        // throws out of this method.
        String resultMessage = (String) RunJsonRequest.sendJsonRequest(
                JsonCommunicationEvents.START_TRANSACTION.getEventCode(),
                jsonObject,
                LibraryReal.getLib().getDefaultDeviceInfo(),
                context,
                false);

        JSONObject returnedJsonObject = new JSONObject(resultMessage);
        // isNull is true both for a missing key and for JSON null, so either case keeps the
        // tenderRef already held.
        if (!returnedJsonObject.isNull("tenderRef")) {
            tenderRef = returnedJsonObject.getString("tenderRef");
        }

        data.setTenderReference(tenderRef);
        // Reports TENDER_CREATED and persists the transaction with the tender reference just set
        // on data.
        notifyListener(listener, data, context, lastResult);

        return returnedJsonObject;
    }

    /**
     * Polls the terminal once for its next event; the body carries only getEvent=true, and the
     * parsed reply is returned without any check of its fields.
     */
    public JSONObject fetchEvent(Context context) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("getEvent", "true");

        String resultMessage = (String) RunJsonRequest.sendJsonRequest(
                "getevent",
                jsonObject,
                LibraryReal.getLib().getDefaultDeviceInfo(),
                context,
                false);

        JSONObject nextEventJsonResponse = new JSONObject(resultMessage);
        return nextEventJsonResponse;
    }

    /**
     * Builds the handler table for terminal events, keyed by each JsonCommunicationEvents code.
     * The commands close over holder, data, context, listener and transactionData and write the
     * instance fields, so pspReference, lastResult and the counters only line up when they run on
     * the instance that sent the start request. Each command returns the state it reported, which
     * can be the unchanged previous state or, after a failed amount update, null.
     */
    public Map<String, JsonCommunicationCommands> createEventCommands(
            final CallbackListenerHolder holder,
            final TransactionData data,
            final Context context,
            final TransactionListener listener,
            final String transactionData)
            throws Exception {

        Map<String, JsonCommunicationCommands> results = new HashMap<>();
        // A fresh request per handler table, shared by the merchant-receipt handler and the
        // receipts handler.
        printReceiptRequest = new PrintReceiptRequest();

        results.put(JsonCommunicationEvents.UI_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // The message comes from payload.uiMsg; getJSONObject and getString throw
                // JSONException when the payload or uiMsg is missing.
                JSONObject payload = nextEventJsonResponse.getJSONObject("payload");
                String message = payload.getString("uiMsg");

                lastResult = new StateMessageResult(TenderStates.PROCESSING_TENDER, message);
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.CARD_PRESENT_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // The card-present event carries tenderRef at the top level of the event rather
                // than inside payload.
                String tenderRef = nextEventJsonResponse.getString("tenderRef");
                data.setTenderReference(tenderRef);

                lastResult = new StateMessageResult(TenderStates.CARD_INSERTED, "Card inserted");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.RESTART.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                JSONObject payload = nextEventJsonResponse.getJSONObject("payload");
                String reason = payload.getString("reason");

                // Keeps the current state and swaps only the message; with no earlier state it
                // falls back to PROCESSING_TENDER.
                lastResult =
                        new StateMessageResult(lastResult != null ? lastResult.getTenderStates() : TenderStates.PROCESSING_TENDER,
                                reason);
                // Calls onProgress directly instead of notifyListener, so no onStateChanged fires
                // and nothing is persisted for a restart.
                listener.onProgress(TransactionListener.ProcessStatus.PROCESSING,
                        lastResult.getMessage());
                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.FALLBACK_TO_SWIPE.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                lastResult = new StateMessageResult(TenderStates.SWIPE_CARD, "Swipe card");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.CARD_SWIPED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                lastResult = new StateMessageResult(TenderStates.CARD_SWIPED, "Card swiped");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.BEEP_OK.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // A single 500 ms tone at 1500 Hz; playBeep shows how its samples are built.
                playBeep(1500, 500, true);

                lastResult = new StateMessageResult(TenderStates.BEEP_OK, "Card allowed");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.BEEP_ALERT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // The alert is two 200 ms tones at 750 Hz with a 200 ms pause between them.
                playBeep(750, 200, false);
                Thread.sleep(200);
                playBeep(750, 200, false);

                lastResult = new StateMessageResult(TenderStates.BEEP_ALERT, "Tap again");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.CONTACTLES_CARD_UNSUPPORTED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                lastResult = new StateMessageResult(TenderStates.CONTACTLES_CARD_UNSUPPORTED, "Contactless card unsupported");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.APP_SELECTED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                JSONObject payload = nextEventJsonResponse.getJSONObject("payload");
                String application = payload.getString("application");

                lastResult = new StateMessageResult(TenderStates.APPLICATION_SELECTED, "Application selected: " + application);
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.WAIT_FOR_PIN.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                lastResult = new StateMessageResult(TenderStates.WAIT_FOR_PIN, "Insert pin");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.ADDITIONAL_DATA.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {

                JSONObject payload = nextEventJsonResponse.getJSONObject("payload");
                JSONObject additionalData = payload.getJSONObject("additionalData");

                // The merchant callback runs only when a listener is registered; the card alias
                // and the response fields below are applied in either case.
                if (holder.additionalDataListener != null) {
                    Map<String, String> additionalDataMap = jsonToStringMap(additionalData);

                    AdditionalDataRequest request = new AdditionalDataRequest();
                    // Only keys named in AdditionalDataKeysEnum reach the merchant, while the full
                    // JSON object still feeds applyResponseData below.
                    request.setAdditionalData(filterAdditionalData(additionalDataMap));
                    if (data.getAmount() != null) {
                        request.setAmount(data.getAmount());
                    }

                    AdditionalDataResponse response;
                    LogTransaction.logInfo(logTag,"Callback additionalDataListener.onAdditionalDataRequested: " + request, data.getTenderReference());
                    response = holder.additionalDataListener.onAdditionalDataRequested(request);
                    if (response != null) {
                        LogTransaction.logInfo(logTag,"Callback AdditionalDataResponse: " + response, data.getTenderReference());
                    }
                    // The merchant can change the amount by returning adjusted.amount.value and
                    // adjusted.amount.currency. For example, value "1250" with currency "EUR"
                    // becomes Amount(1250, "EUR"), which ADJUST_AMOUNT then sends to the terminal.
                    // A value that is not a whole number makes Long.valueOf throw
                    // NumberFormatException out of the command.
                    if (response != null && response.getAdditionalData() != null && response.getAdditionalData().containsKey("adjusted.amount.value")) {
                        long tempValue = Long.valueOf(response.getAdditionalData().get("adjusted.amount.value"));
                        data.setAdjustedAmount(new Amount(tempValue, response.getAdditionalData().get("adjusted.amount.currency")));
                    }
                }

                // alias is required here: getString throws JSONException when it is missing,
                // before applyResponseData runs.
                data.setCardIssuer(additionalData.getString("alias"));
                applyResponseData(data, additionalData);

                lastResult = new StateMessageResult(TenderStates.ADDITIONAL_DATA_AVAILABLE, "Additional data available");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.ADJUST_AMOUNT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // updateAmount returns null when the terminal does not answer with status OK. In
                // that case the CANCEL_TRANSACTION code is broadcast on the local broadcast bus
                // instead of reporting a state, and lastResult stays null until a later handler
                // sets it.
                lastResult = updateAmount(data, context);

                if (lastResult == null) {
                    Intent intent = new Intent(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    notifyListener(listener, data, context, lastResult);
                }

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.ASK_GRATUITY.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                lastResult = new StateMessageResult(TenderStates.ASK_GRATUITY, "Ask gratuity");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.AMOUNTS.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // All three amount objects must be in the payload, or getJSONObject throws before
                // any callback runs; only their inner amount may be null.
                JSONObject payload = nextEventJsonResponse.getJSONObject("payload");
                JSONObject dccOrgAmount = payload.getJSONObject("dccOrgAmount");
                JSONObject txAmount = payload.getJSONObject("txAmount");
                JSONObject gratuityAmount = payload.getJSONObject("gratuityAmount");

                // DCC is offered only when the terminal sent a dcc amount and a listener is
                // registered. The request takes the dcc amount as its amount and the transaction
                // amount as its converted amount, both read with Long.parseLong, which throws on
                // this thread for a value that is not a whole number.
                if (!dccOrgAmount.isNull("amount") && holder.dynamicCurrencyConversionListener != null) {
                    JSONObject dccObjectAmount = dccOrgAmount.getJSONObject("amount");
                    JSONObject txObjectAmount = txAmount.getJSONObject("amount");

                    final String dccCurrency = dccObjectAmount.getString("currency");
                    final String dccValue = dccObjectAmount.getString("value");
                    final String txCurrency = txObjectAmount.getString("currency");
                    final String txValue = txObjectAmount.getString("value");

                    final DynamiCurrencyConversionRequest request = new DynamiCurrencyConversionRequest();
                    request.setAmount(new Amount(Long.parseLong(dccValue), dccCurrency));
                    request.setConvertedAmount(new Amount(Long.parseLong(txValue), txCurrency));
                    LogTransaction.logInfo(logTag,String.format("Callback dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested: %s", request), data.getTenderReference());
                    // The listener runs in a background task, so a slow or throwing callback
                    // neither blocks this handler nor fails it; its exceptions are only logged.
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                holder.dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested(request);
                            } catch (Exception e) {
                                LogTransaction.logError(logTag, "", e, data.getTenderReference());
                            }
                            return null;
                        }
                    });
                }

                if (!gratuityAmount.isNull("amount") && holder.gratuityListener != null) {
                    final JSONObject gratuityAmountObject = gratuityAmount.getJSONObject("amount");

                    // Parsing and storing the gratuity happen inside the task, so a malformed
                    // gratuity amount is logged rather than thrown, and data may receive the
                    // gratuity after GRATUITY_ENTERED has been reported below.
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                String gratuityCurrency = gratuityAmountObject.getString("currency");
                                String gratuityValue = gratuityAmountObject.getString("value");
                                Amount amount = new Amount(Long.parseLong(gratuityValue), gratuityCurrency);

                                data.setGratuityAmount(amount);

                                LogTransaction.logInfo(logTag,String.format("Callback gratuityListener.onGratuityEntered: %s", amount), data.getTenderReference());
                                holder.gratuityListener.onGratuityEntered(amount);
                            } catch (Exception e) {
                                LogTransaction.logError(logTag, "", e, data.getTenderReference());
                            }
                            return null;
                        }
                    });

                    lastResult = new StateMessageResult(TenderStates.GRATUITY_ENTERED, "Gratuity entered");
                    notifyListener(listener, data, context, lastResult);
                }

                // With no gratuity in the payload, the state held before this event is returned
                // unchanged.
                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.DCC_ACCEPTED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // DCC accept and DCC reject only notify the merchant and report the current state
                // again; neither sets a new state.
                if (holder.dynamicCurrencyConversionListener != null) {
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                holder.dynamicCurrencyConversionListener.onDccAccepted();
                            } catch (Exception e) {
                                LogTransaction.logError(logTag, "", e, data.getTenderReference());
                            }
                            return null;
                        }
                    });
                }

                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.DCC_REJECTED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                if (holder.dynamicCurrencyConversionListener != null) {
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                holder.dynamicCurrencyConversionListener.onDccRejected();
                            } catch (Exception e) {
                                LogTransaction.logError(logTag, "", e, data.getTenderReference());
                            }
                            return null;
                        }
                    });
                }

                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.PIN_DIGIT_ENTERED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // Each digit event raises pinDigitCount by one and passes the new count, so the
                // third digit gives 3; the delete handler below lowers it by one the same way.
                if (holder.pinDigitEnteredListener != null) {
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                LogTransaction.logInfo(logTag, String.format("Callback pinDigitEnteredListener.onPinDigitEntered: %s", pinDigitCount), data.getTenderReference());
                                holder.pinDigitEnteredListener.onPinDigitEntered(++pinDigitCount);
                            } catch (Exception e) {
                                LogTransaction.logError(logTag, "", e, data.getTenderReference());
                            }
                            return null;
                        }
                    });
                }

                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.PIN_DIGIT_DELETED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                if (holder.pinDigitEnteredListener != null) {
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                LogTransaction.logInfo(logTag,String.format("Callback pinDigitEnteredListener.onPinDigitEntered: %s", pinDigitCount), data.getTenderReference());
                                holder.pinDigitEnteredListener.onPinDigitEntered(--pinDigitCount);
                            } catch (Exception e) {
                                LogTransaction.logError(logTag,"", e, data.getTenderReference());
                            }
                            return null;
                        }
                    });
                }

                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.PIN_VERIFIED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                lastResult = new StateMessageResult(TenderStates.PIN_ENTERED, "Pin entered");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.MERCHANT_RECEIPT_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // The receipt object must be in the payload, or getJSONObject throws out of the
                // command.
                JSONObject payload = nextEventJsonResponse.getJSONObject("payload");
                JSONObject receiptJsonObject = payload.getJSONObject("receipt");
                Receipt receipt;

                if (receiptJsonObject != null) {
                    // The receipt is parsed, saved under transactionData with the current
                    // receiptCounter, and handed to the print listener at once. Any throwable from
                    // these steps broadcasts the cancel action and is logged, and PRINT_RECEIPT is
                    // still reported afterwards.
                    try {
                        receipt = parseReceipt(receiptJsonObject);
                        ReceiptDAO.getInstance().saveReceipt(transactionData, receiptCounter, ReceiptType.MerchantReceipt, receipt);
                        printReceiptRequest.setMerchantReceipt(receipt);
                        holder.printReceiptListener.onPrintReceiptRequested(printReceiptRequest);

                    } catch (Throwable ex) {
                        Intent intent = new Intent(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        Log.e(logTag, ex.getMessage(), ex);
                    }
                }

                lastResult = new StateMessageResult(TenderStates.PRINT_RECEIPT, "Print receipt");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.RECEIPTS_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                JSONObject customerReceiptJsonObject = nextEventJsonResponse.getJSONObject("payload").getJSONObject("customerReceipt");
                JSONObject merchantReceiptJsonObject = nextEventJsonResponse.getJSONObject("payload").getJSONObject("merchantReceipt");

                // A missing or null pspReference clears the field, so notifyListener then stores a
                // null tid.
                if (!nextEventJsonResponse.getJSONObject("payload").isNull("pspReference")) {
                    pspReference = nextEventJsonResponse.getJSONObject("payload").getString("pspReference");
                } else {
                    pspReference = null;
                }

                Receipt receipt;
                if (merchantReceiptJsonObject != null) {
                    receipt = parseReceipt(merchantReceiptJsonObject);

                    // Each receipt takes the next counter value before it is saved, so merchant
                    // and cardholder receipts get distinct numbers.
                    receiptCounter++;
                    ReceiptDAO.getInstance().saveReceipt(data.getTenderReference(), receiptCounter, ReceiptType.MerchantReceipt, receipt);
                    printReceiptRequest.setMerchantReceipt(receipt);
                }

                if (customerReceiptJsonObject != null) {
                    receipt = parseReceipt(customerReceiptJsonObject);

                    receiptCounter++;

                    Preferences preferences = new Preferences(appContext);
                    Log.i(logTag, "Print PSP reference: " + preferences.isPrintPspReference());
                    // The PSP line is added to the cardholder footer only when the preference is
                    // on and this event carried a reference.
                    if (pspReference != null && preferences.isPrintPspReference()) {
                        receipt.setFooter(addPspReferenceLine(receipt, pspReference));
                    }

                    // applyReceiptLines adds the merchant's custom text to this same receipt
                    // object and returns it, so the cardholder receipt placed in the print request
                    // below carries those lines too.
                    if (!Text.isEmpty(data.getCustomReceiptText())) {
                        ReceiptDAO.getInstance().saveReceipt(data.getTenderReference(), receiptCounter, ReceiptType.CardHolderReceipt,
                                applyReceiptLines(receipt, data.getCustomReceiptText()));
                    } else {
                        ReceiptDAO.getInstance().saveReceipt(data.getTenderReference(), receiptCounter, ReceiptType.CardHolderReceipt, receipt);
                    }
                    printReceiptRequest.setCardholderReceipt(receipt);
                }

                // With the ReceiptHandler option, the merchant's print result decides the modify
                // state: a Printed status gives ReceiptPrinted, while any other status, a null
                // response or no listener gives Cancel. Without the option the modify state is
                // left as it was.
                if (data.getTenderOptions().contains(TenderOptions.ReceiptHandler)) {
                    if (holder.printReceiptListener != null) {
                        PrintReceiptResponse response = holder.printReceiptListener.onPrintReceiptRequested(printReceiptRequest);
                        if (response != null) {
                            LogTransaction.logInfo(logTag,
                                    "Callback PrintReceiptResponse: " + response.toString(), data.getTenderReference());
                            if (response.getStatus() == com.adyen.services.posregister.PrintReceiptResponse.Status.Printed) {
                                data.setModifyState(ModifyStates.ReceiptPrinted);
                            } else {
                                data.setModifyState(ModifyStates.Cancel);
                            }
                        } else {
                            data.setModifyState(ModifyStates.Cancel);
                        }
                    } else {
                        data.setModifyState(ModifyStates.Cancel);
                    }
                }

                lastResult = new StateMessageResult(TenderStates.PRINT_RECEIPT, "Print receipt");
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.CHECK_SIGNATURE_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // The signature listener is called on this thread and its answer steers the
                // terminal. Approval sends acceptsig with signature OK plus, when image bytes came
                // back, their Base64 text and a PNG mime type, and sets CHECK_SIGNATURE and
                // SignatureVerified. Refusal sends rejectsig with no body and leaves lastResult
                // unchanged. A null answer sends nothing.
                SignatureRequest request = buildSignatureRequest(data, nextEventJsonResponse);
                SignatureResponse response = holder.signatureListener.onSignatureRequested(request);

                if (response != null) {
                    if (response.isApproved()) {
                        JSONObject acceptSignatureJson = new JSONObject();
                        acceptSignatureJson.put("signature", "OK");
                        if (response.getSignatureData() != null) {
                            LogTransaction.logInfo(logTag,
                                    String.format("SignatureData: %s", Util.truncateForLog(new String(response.getSignatureData()))),
                                    data.getTenderReference());
                            data.setSignatureData(response.getSignatureData());
                            // Base64.DEFAULT inserts line breaks into long output, so the image
                            // text is sent wrapped.
                            acceptSignatureJson.put("img", Base64.encodeToString(response.getSignatureData(), Base64.DEFAULT));
                            acceptSignatureJson.put("mime", "image/png");
                        }

                        RunJsonRequest.sendJsonRequest(
                                "acceptsig",
                                acceptSignatureJson,
                                LibraryReal.getLib().getDefaultDeviceInfo(),
                                context,
                                false);

                        lastResult = new StateMessageResult(TenderStates.CHECK_SIGNATURE, "Check signature");
                        data.setModifyState(ModifyStates.SignatureVerified);
                    } else {
                        RunJsonRequest.sendJsonRequest(
                                "rejectsig",
                                null,
                                LibraryReal.getLib().getDefaultDeviceInfo(),
                                context,
                                false);
                    }
                }

                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.CANCELLED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // A payload is optional, but when present it must hold refusalReason. An empty
                // reason falls back to the message Cancelled, and the state stays
                // PROCESSING_TENDER; the end state is set by the transaction summary.
                String refusalReason = "";
                if (!nextEventJsonResponse.isNull("payload")) {
                    refusalReason = nextEventJsonResponse.getJSONObject("payload").getString("refusalReason");
                }
                lastResult = new StateMessageResult(TenderStates.PROCESSING_TENDER,
                        Text.isEmpty(refusalReason) ? "Cancelled" : refusalReason);
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.CONFIRM_END_STATE.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                String endState = nextEventJsonResponse.getJSONObject("payload").getString("endState");

                // Only the exact string Approved sets the approved state here, and any other end
                // state keeps the previous one. The confirmation is sent in every case and its
                // reply is not read.
                if ("Approved".equals(endState)) {
                    lastResult = new StateMessageResult(TenderStates.APPROVED, context.getString(R.string.transaction_state_approved));
                    lastResult.setPosResultCode(PosResultCode.APPROVED);
                    data.setFinalTenderState(TenderStates.APPROVED);
                }

                JSONObject confirmEndStateJson = new JSONObject();
                confirmEndStateJson.put("endstateconfirmation", "OK");

                String resultMessage = (String) RunJsonRequest.sendJsonRequest(
                        "confirmendstate",
                        confirmEndStateJson,
                        LibraryReal.getLib().getDefaultDeviceInfo(),
                        context,
                        false);

                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.TRANSACTION_SUMMARY.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject eventJsonResponse) throws Exception {
                if (!eventJsonResponse.getJSONObject("payload").isNull("pspReference")) {
                    pspReference = eventJsonResponse.getJSONObject("payload").getString("pspReference");
                } else {
                    pspReference = null;
                }

                // Processed and the PSP reference are stored before endState is read, so they are
                // set even when reading endState then throws.
                data.setProcessingState(ProcessingState.Processed);
                data.setPspReference(pspReference);
                String endState = eventJsonResponse.getJSONObject("payload").getString("endState");
                // The end state is matched in capitals here: APPROVED, CANCELLED and DECLINED each
                // set lastResult, the POS result code and the final tender state, and a cancel or
                // a decline carries refusalReason or an empty message. Any other value leaves
                // lastResult as it was.
                if ("APPROVED".equals(endState)) {
                    lastResult = new StateMessageResult(TenderStates.APPROVED, context.getString(R.string.transaction_state_approved));
                    lastResult.setPosResultCode(PosResultCode.APPROVED);
                    data.setFinalTenderState(TenderStates.APPROVED);
                } else if ("CANCELLED".equals(endState)) {
                    String refusalReason = "";
                    if (!eventJsonResponse.getJSONObject("payload").isNull("refusalReason")) {
                        refusalReason = eventJsonResponse.getJSONObject("payload").getString("refusalReason");
                    }
                    lastResult = new StateMessageResult(TenderStates.CANCELLED, refusalReason);
                    lastResult.setPosResultCode(PosResultCode.CANCELLED);
                    data.setFinalTenderState(TenderStates.CANCELLED);
                } else if ("DECLINED".equals(endState)) {
                    String refusalReason = "";
                    if (!eventJsonResponse.getJSONObject("payload").isNull("refusalReason")) {
                        refusalReason = eventJsonResponse.getJSONObject("payload").getString("refusalReason");
                    }
                    lastResult = new StateMessageResult(TenderStates.DECLINED, refusalReason);
                    lastResult.setPosResultCode(PosResultCode.DECLINED);
                    data.setFinalTenderState(TenderStates.DECLINED);
                }

                // Card details from the summary payload are copied onto data before the listener
                // and the persisted record see the final state.
                applyResponseData(data, eventJsonResponse.getJSONObject("payload"));
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        results.put(JsonCommunicationEvents.END_OF_TRANSACTION.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // A null lastResult, such as one left by a failed amount update, is reported as
                // cancelled with the localized cancelled message.
                data.setProcessingState(ProcessingState.Processed);
                if (lastResult == null) {
                    lastResult = new StateMessageResult(TenderStates.CANCELLED, context.getString(R.string.transaction_state_cancelled));
                }
                notifyListener(listener, data, context, lastResult);

                return lastResult;
            }
        });

        return results;
    }

    /**
     * Builds the start-request body: amount with currency and value, the merchant account from
     * preferences, the merchant reference, the terminal ID, the transaction type, the tender
     * options and the additional data after app info is added. Any exception, for example from a
     * null amount, is printed and swallowed, and the object is returned with only the fields added
     * before it.
     */
    private static JSONObject buildTransactionRequest(TransactionData data, Context context) {
        Map<String, String> additionalData = data.getAdditionalData();
        // addAppInfo writes into the map returned by getAdditionalData, and that same map is
        // serialized below.
        addAppInfo(additionalData, data);

        JSONObject returnJson = new JSONObject();
        Preferences preferences = new Preferences(context);

        try {
            JSONObject amountJson = new JSONObject();
            amountJson.put("currency", data.getAmount().getCurrency());
            amountJson.put("value", data.getAmount().getValue());
            returnJson.put("amount", amountJson);

            returnJson.put("merchantAccount", preferences.getDeviceMerchantCode());
            returnJson.put("reference", data.getMerchantReference());
            returnJson.put("terminalId", new DevicePreferences(context).getTerminalId());
            returnJson.put("transactionType", data.getTransactionType());
            JSONArray options = new JSONArray(tenderOptionsToJsonArray(data.getTenderOptions()));
            returnJson.put("options", options);

            JSONObject additionalDataJson = new JSONObject(additionalData);
            returnJson.put("additionalData", additionalDataJson);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return returnJson;
    }

    /**
     * Builds JSON array text by hand from the enum names: options A and B give ["A", "B"], and an
     * empty list gives []. buildTransactionRequest then parses this text with JSONArray.
     */
    private static String tenderOptionsToJsonArray(List<TenderOptions> options) {
        StringBuffer returnValue = new StringBuffer();
        returnValue.append("[");

        if (options.size() > 0) {
            for (int i = 0; i < options.size() - 1; i++) {
                returnValue.append("\"" + options.get(i).name() + "\", ");
            }
            returnValue.append("\"" + options.get(options.size() - 1).name() + "\"");
        }

        returnValue.append("]");

        return returnValue.toString();
    }

    /**
     * The header, content and footer arrays are all required, and getJSONArray throws when one is
     * missing. Lines are numbered in one sequence across the sections: with two header lines and
     * three content lines, the header takes positions 0 and 1, the content 2 to 4, and the footer
     * continues from 5.
     */
    private static Receipt parseReceipt(JSONObject receiptJsonObject) throws JSONException {
        int lindeNumber = 0;

        JSONArray headerJsonArray = receiptJsonObject.getJSONArray("header");
        JSONArray contentJsonArray =  receiptJsonObject.getJSONArray("content");
        JSONArray footerJsonArray = receiptJsonObject.getJSONArray("footer");

        List<ReceiptLine> headerLines = new ArrayList<>();
        List<ReceiptLine> contentLines = new ArrayList<>();
        List<ReceiptLine> footerLines = new ArrayList<>();

        Receipt receipt = new Receipt();

        if (headerJsonArray.length() > 0) {
            for (int i = 0; i < headerJsonArray.length(); i++) {
                headerLines.add(parseReceiptLine(headerJsonArray.getJSONObject(i), lindeNumber++));
            }
        }

        if (contentJsonArray.length() > 0) {
            for (int i = 0; i < contentJsonArray.length(); i++) {
                contentLines.add(parseReceiptLine(contentJsonArray.getJSONObject(i), lindeNumber++));
            }
        }

        if (footerJsonArray.length() > 0) {
            for (int i = 0; i < footerJsonArray.length(); i++) {
                footerLines.add(parseReceiptLine(footerJsonArray.getJSONObject(i), lindeNumber++));
            }
        }

        receipt.setHeader(headerLines);
        receipt.setContent(contentLines);
        receipt.setFooter(footerLines);

        return receipt;
    }

    /**
     * Turns one receipt JSON line into a ReceiptLine; a missing or null name, value or key becomes
     * a single space, and key is stored as the label.
     */
    private static ReceiptLine parseReceiptLine(JSONObject receiptLineJson, int lineNumber) throws JSONException {
        ReceiptLine receiptLine = new ReceiptLine();

        if (!receiptLineJson.isNull("name") && receiptLineJson.getString("name") != null) {
            receiptLine.setName(receiptLineJson.getString("name"));
        } else {
            receiptLine.setName(" ");
        }

        if (!receiptLineJson.isNull("value") && receiptLineJson.getString("value") != null) {
            receiptLine.setValue(receiptLineJson.getString("value"));
        } else {
            receiptLine.setValue(" ");
        }

        if (!receiptLineJson.isNull("key") && receiptLineJson.getString("key") != null) {
            receiptLine.setLabel(receiptLineJson.getString("key"));
        } else {
            receiptLine.setLabel(" ");
        }

        // format is required, since getString throws when it is missing; a value other than
        // Emphasis, Normal or SignatureArea leaves the format unset.
        if ("Emphasis".equals(receiptLineJson.getString("format"))) {
            receiptLine.setFormat(ReceiptLine.Format.Emphasis);
        }

        if ("Normal".equals(receiptLineJson.getString("format"))) {
            receiptLine.setFormat(ReceiptLine.Format.Normal);
        }

        if ("SignatureArea".equals(receiptLineJson.getString("format"))) {
            receiptLine.setFormat(ReceiptLine.Format.SignatureArea);
        }

        // A missing or null mustPrint gives false. Otherwise its boolean value is used, and a
        // value that is not a boolean counts as true.
        if (receiptLineJson.isNull("mustPrint")) {
            receiptLine.setMustPrint(false);
        } else {
            receiptLine.setMustPrint(receiptLineJson.optBoolean("mustPrint", true));
        }

        // This position is replaced later only for receipts that pass through applyReceiptLines,
        // whose renumberLines restarts each section at 0.
        receiptLine.setPosition(lineNumber);

        return receiptLine;
    }

    /**
     * Reports a state to the listener and persists the transaction; a null result stands for
     * generic processing. onProgress gets the result's message, or the localized text for its
     * state when that message is empty, while onStateChanged always gets the raw message, which
     * may be empty. The saved InitiatedTransaction is rebuilt from data on every call, with the
     * current pspReference as its tid.
     */
    public void notifyListener(TransactionListener listener, TransactionData data, Context context, StateMessageResult result) {
        if (result == null) {
            result = new StateMessageResult(TenderStates.PROCESSING_TENDER, "Transaction processing");
        }

        InitiatedTransaction initiatedTransaction = InitiatedTransaction.fromTransactionData(data, context);
        initiatedTransaction.setTid(pspReference);

        if (!Text.isEmpty(result.getMessage())) {
            listener.onProgress(TransactionListener.ProcessStatus.PROCESSING, result.getMessage());
        } else {
            listener.onProgress(TransactionListener.ProcessStatus.PROCESSING, MessageResolver.getTransactionStateMessage(result.getTenderStates(), context));
        }

        listener.onStateChanged(result.getTenderStates(), result.getMessage(), null);

        // A POS result code whose text equals REFERRAL marks the saved record with the REFERRAL
        // tender state.
        if (result.getPosResultCode() != null && TenderStates.REFERRAL.name().equals(result.getPosResultCode().toString())) {
            initiatedTransaction.setTenderState(TenderStates.REFERRAL.name());
        }

        InitiatedTransactionDAO.getInstance().save(initiatedTransaction);
    }

    /**
     * Copies every top-level key of the JSON object into a map under the same key, reading each
     * value with getString.
     */
    private static Map<String, String> jsonToStringMap(JSONObject result) throws Exception {
        Map<String, String> returnMap = new HashMap<>();

        Iterator<String> keys = result.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            returnMap.put(key, result.getString(key));
        }

        return returnMap;
    }

    /**
     * Keeps only the keys listed in AdditionalDataKeysEnum, with their values; a null map, or one
     * with none of those keys, gives an empty map.
     */
    private static Map<String, String> filterAdditionalData(Map<String, String> unfilteredAdditionalData) {
        Map<String, String> filteredAdditionalData = new HashMap<>();

        if (unfilteredAdditionalData != null) {
            for (AdditionalDataKeysEnum key : AdditionalDataKeysEnum.values()) {
                if (unfilteredAdditionalData.containsKey(key.getValue())) {
                    filteredAdditionalData.put(key.getValue(), unfilteredAdditionalData.get(key.getValue()));
                }
            }
        }

        return filteredAdditionalData;
    }

    /**
     * Sends the tender's final amount to the terminal. With an adjusted amount the modify state
     * becomes AdjustAmount and the body carries tenderRef plus the new value and currency;
     * otherwise the state is JustProcess and only tenderRef is sent. The reply is parsed as JSON,
     * and a status of OK yields ADDITIONAL_DATA_AVAILABLE with the message Amount adjusted.
     */
    private static StateMessageResult updateAmount(TransactionData data, Context context) throws Exception{
        LogTransaction.logInfo(logTag, "processing state: ADDITIONAL DATA AVAILABLE started", data.getTenderReference());

        if (data.getAdjustedAmount() != null) {
            data.setModifyState(ModifyStates.AdjustAmount);
        } else {
            data.setModifyState(ModifyStates.JustProcess);
        }

        JSONObject updateAmountJson = new JSONObject();
        updateAmountJson.put("tenderRef", data.getTenderReference());

        JSONObject amountJson = new JSONObject();
        if (data.getAdjustedAmount() != null) {
            amountJson.put("value", data.getAdjustedAmount().getValue());
            amountJson.put("currency", data.getAdjustedAmount().getCurrency());
            updateAmountJson.put("amount", amountJson);
        }

        String resultMessage = (String) RunJsonRequest.sendJsonRequest(
                "updateamount",
                updateAmountJson,
                LibraryReal.getLib().getDefaultDeviceInfo(),
                context,
                false);

        JSONObject resultJson = new JSONObject(resultMessage);
        // A missing status throws. Any status other than OK records an error and returns null,
        // and the caller then broadcasts the cancel.
        if ("OK".equals(resultJson.getString("status"))) {
            LogTransaction.logInfo(logTag, "tender[" + data.getTenderReference() + "] successfully updated", data.getTenderReference());
            return new StateMessageResult(TenderStates.ADDITIONAL_DATA_AVAILABLE, "Amount adjusted");
        } else {
            LogTransaction.logInfo(logTag, "update amount failed", data.getTenderReference());
            data.setErrorMessage("update amount failed");
        }

        return null;
    }

    /**
     * Synthesizes a sine tone as 16-bit mono PCM at 44100 samples per second and streams it
     * through an AudioTrack. For 500 ms at 1500 Hz there are 500 * 44100 / 1000 = 22050 samples,
     * and one period spans 44100 / 1500 = 29.4 samples. Each sample is Short.MAX_VALUE times the
     * sine, so the tone uses the full 16-bit range.
     */
    private void playBeep(final double frequency, final int duration, final boolean sleep) {
        int sampleRate = 44100; // Samples per second

        beepThread = new Thread() {
            public void run()
            {
                // Multiplication comes before the integer division, so 200 ms gives exactly 8820
                // samples with no rounding loss.
                int numSamples = duration * sampleRate / 1000; // Amount of samples needed
                // The track buffer is only the platform minimum, so in stream mode write feeds the
                // samples through it in chunks and blocks until all of them are queued.
                int minSize = AudioTrack.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT); // Create a short array for the beep (16bit) and add it to Android's AudioTrack
                final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize,
                        AudioTrack.MODE_STREAM);
                short[] samples = new short[numSamples];
                for (int i = 0; i < numSamples; ++i) {
                    samples[i] = (short) (Short.MAX_VALUE * Math.sin((2 * Math.PI * i / (sampleRate/frequency))));
                }
                try {
                    audioTrack.play();
                    if (!sleep) {
                        beepThread.sleep(200);
                    }
                    audioTrack.play();
                    audioTrack.write(samples,0, numSamples);
                }catch(Throwable e){
                    Log.e(logTag, e.getMessage(), e);
                } finally {
                    // The track is stopped and released on every path, including a failed play or
                    // write, so its native audio resources are not left held.
                    audioTrack.stop();
                    audioTrack.release();
                }
            }
        };
        beepThread.run();
    }

    /**
     * Copies card and authorisation fields from a terminal payload onto data, each one only when
     * it is present and not null, then rebuilds the terminal additional data from the same
     * payload. A JSONException stops the copying at that field, is logged, and leaves the terminal
     * additional data unchanged for this call. The same data object is returned.
     */
    private static TransactionData applyResponseData(TransactionData data, JSONObject payload) {
        try {
            if (!payload.isNull("authCode")) {
                data.setAuthCode(payload.getString("authCode"));
            }

            if (!payload.isNull("aid")) {
                data.setAid(payload.getString("aid"));
            }

            if (!payload.isNull("applicationPreferredName")) {
                data.setApplicationPreferredName(payload.getString("applicationPreferredName"));
            }

            if (!payload.isNull("cardSummary")) {
                data.setCardSummary(payload.getString("cardSummary"));
            }

            if (!payload.isNull("expiryMonth")) {
                data.setExpiryMonth(payload.getString("expiryMonth"));
            }

            if (!payload.isNull("expiryYear")) {
                data.setExpiryYear(payload.getString("expiryYear"));
            }

            if (!payload.isNull("cardBin")) {
                data.setRefundReason(payload.getString("cardBin"));
            }

            // txAmount.amount holds value and currency as strings: value "1000" with currency
            // "EUR" becomes the authorised Amount(1000, "EUR"), which extractAdditionalData then
            // exports as posAuthAmountValue.
            if (!payload.isNull("txAmount")) {
                JSONObject txAmountJsonObject = payload.getJSONObject("txAmount");
                if (!txAmountJsonObject.isNull("amount")) {
                    String amountValue = payload.getJSONObject("txAmount").getJSONObject("amount").getString("value");
                    String amountCurrency = payload.getJSONObject("txAmount").getJSONObject("amount").getString("currency");
                    Long amount = Long.parseLong(amountValue);
                    try {
                        data.setAuthorisedAmount(new Amount(amount, amountCurrency));
                    } catch (NumberFormatException e) {
                        LogTransaction.logError(logTag, String.format("Error parsing: %s", "posAuthAmountCurrency"), e, data.getTenderReference());
                    }
                }
            }

            if (!payload.isNull("alias")) {
                data.setCardIssuer(payload.getString("alias"));
            }

            if (!payload.isNull("cardIssuerCountryId")) {
                data.setCancelReason(payload.getString("cardIssuerCountryId"));
            }

            if (!payload.isNull("iso8601TxDate")) {
                data.setPosId(payload.getString("iso8601TxDate"));
            }

            data.setTerminalAdditionalData(extractAdditionalData(payload, data));
        } catch (JSONException ex) {
            Log.e(logTag, ex.getMessage(), ex);
        }

        return data;
    }

    /**
     * Collects a fixed set of payload keys into the map stored as terminal additional data, each
     * value read as a string. It also adds posAuthAmountValue and posAdditionalAmountValue from
     * the authorised and gratuity amounts already on data, and a non-empty card issuer on data
     * replaces the payload alias. applyResponseData sets the authorised amount just before calling
     * this, so the payload's txAmount shows up here.
     */
    private static Map<String, String> extractAdditionalData(JSONObject json, TransactionData data) {
        Map<String, String> returnAdditionalData = new HashMap<>();

        try {
            if (!json.isNull("mid")) {
                returnAdditionalData.put("mid", json.getString("mid"));
            }

            if (!json.isNull("posEntryMode")) {
                returnAdditionalData.put("posEntryMode", json.getString("posEntryMode"));
            }

            if (!json.isNull("startMonth")) {
                returnAdditionalData.put("startMonth", json.getString("startMonth"));
            }

            if (!json.isNull("startYear")) {
                returnAdditionalData.put("startYear", json.getString("startYear"));
            }

            if (!json.isNull("applicationLabel")) {
                returnAdditionalData.put("applicationLabel", json.getString("applicationLabel"));
            }

            if (!json.isNull("cardHolderVerificationMethodResults")) {
                returnAdditionalData.put("cardHolderVerificationMethodResults", json.getString("cardHolderVerificationMethodResults"));
            }

            if (!json.isNull("expiryMonth")) {
                returnAdditionalData.put("expiryMonth", json.getString("expiryMonth"));
            }

            if (!json.isNull("expiryYear")) {
                returnAdditionalData.put("expiryYear", json.getString("expiryYear"));
            }

            if (!json.isNull("cardBin")) {
                returnAdditionalData.put("cardBin", json.getString("cardBin"));
            }

            if (!json.isNull("cardSummary")) {
                returnAdditionalData.put("cardSummary", json.getString("cardSummary"));
            }

            if (!json.isNull("aid")) {
                returnAdditionalData.put("aid", json.getString("aid"));
            }

            if (!json.isNull("applicationPreferredName")) {
                returnAdditionalData.put("applicationPreferredName", json.getString("applicationPreferredName"));
            }

            if (!json.isNull("alias")) {
                returnAdditionalData.put("alias", json.getString("alias"));
            }

            if (data.getAuthorisedAmount() != null) {
                returnAdditionalData.put("posAuthAmountValue", String.valueOf(data.getAuthorisedAmount().getValue()));
            }

            if (data.getGratuityAmount() != null) {
                returnAdditionalData.put("posAdditionalAmountValue", String.valueOf(data.getGratuityAmount().getValue()));
            }

            if (!Text.isEmpty(data.getCardIssuer())) {
                returnAdditionalData.put("alias", data.getCardIssuer());
            }
        } catch (JSONException ex) {
            Log.e(logTag, ex.getMessage(), ex);
        }

        return returnAdditionalData;
    }

    /**
     * Appends a PSP line holding the reference, in Normal format and marked must-print, to the end
     * of the footer, and makes a new list when the footer is null. Its position is fixed at 3 and
     * is not renumbered here. The list is returned, and the caller sets it back as the footer.
     */
    private static List<ReceiptLine> addPspReferenceLine(Receipt receipt, String pspReference) {
        com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.ReceiptLine pspReferenceReceiptLine =
                new com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.ReceiptLine();
        pspReferenceReceiptLine.setName("PSP");
        pspReferenceReceiptLine.setValue(pspReference);
        pspReferenceReceiptLine.setFormat(ReceiptLine.Format.Normal);
        pspReferenceReceiptLine.setMustPrint(true);
        pspReferenceReceiptLine.setPosition(3);

        List<ReceiptLine> lines = receipt.getFooter();

        if (lines == null) {
            lines = new ArrayList<>();
        }

        lines.add(pspReferenceReceiptLine);
        return lines;
    }

    /**
     * Merges merchant-supplied receipt text into a receipt. Text with no | at all is treated as
     * Base64 and decoded as UTF-8 first, while text with any | is used as is. Each text line is
     * parsed into the static section lists, which are then placed before or after the receipt's
     * header, content and footer; every section is renumbered from 0, and the same receipt object
     * is returned. Parsing reads appContext, so startTransaction must have run before this.
     */
    public static Receipt applyReceiptLines(Receipt receipt, String stringOrBase64String) {
        String decodedString = null;

        if (stringOrBase64String.indexOf("|") < 0) {
            byte[] data = Base64.decode(stringOrBase64String, Base64.DEFAULT);
            try {
                decodedString = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(logTag, e.getMessage(), e);
            }
        }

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

        String[] receiptLines = null;
        if (decodedString != null) {
            // The pattern is an escaped newline, so lines split on \n alone and a \r before it
            // stays part of the line.
            receiptLines = decodedString.split("\\\n");
        } else {
            receiptLines = stringOrBase64String.split("\\\n");
        }

        // Start from empty sections so lines of an earlier receipt are not repeated
        beforeHeaderLines.clear();
        afterHeaderLines.clear();
        beforeContentLines.clear();
        afterContentLines.clear();
        beforeFooterLines.clear();
        afterFooterLines.clear();

        for (String line : receiptLines) {
            parseReceiptTextLine(line);
        }

        // Before-lists go in at index 0 and after-lists at the end: a header [H1] with BH lines
        // [X] and AH lines [Y] becomes [X, H1, Y].
        headerLines.addAll(0, beforeHeaderLines);
        headerLines.addAll(headerLines.size(), afterHeaderLines);

        contentLines.addAll(0, beforeContentLines);
        contentLines.addAll(contentLines.size(), afterContentLines);

        footerLines.addAll(0, beforeFooterLines);
        footerLines.addAll(footerLines.size(), afterFooterLines);

        receipt.setHeader(renumberLines(headerLines));
        receipt.setContent(renumberLines(contentLines));
        receipt.setFooter(renumberLines(footerLines));

        return receipt;
    }

    /**
     * Parses one line of receipt text, with fields split on |, and files it under a section code.
     * With four fields the first is always taken as the code; with fewer it counts as one only
     * when it is one of the six codes, and otherwise the line goes before the content. In the
     * flags field, B gives Emphasis and C joins name and value into the name with an empty value;
     * when both are present B is applied last and wins.
     */
    private static void parseReceiptTextLine(String line) {
        ReceiptLine receiptLine = new ReceiptLine();
        String[] attributes = line.split("\\|");
        // All six section codes are listed, so a leading code counts as a section code in every
        // form.
        String[] sectionKeys = {"BH", "AH", "BC", "AC", "BF", "AF"};
        List<String> sectionCodes = new ArrayList<>();
        sectionCodes.addAll(Arrays.asList(sectionKeys));

        // Four-field example: "BH|Shop|Main St|C" gives the name "Shop Main St", an empty value
        // and Normal format, placed before the header.
        if (attributes.length == 4) {
            String sectionCode = attributes[0];

            if (attributes[3].contains("C")) {
                receiptLine.setFormat(ReceiptLine.Format.Normal);
                receiptLine.setName(attributes[1] + " " + attributes[2]);
                receiptLine.setValue("");
            }

            if (attributes[3].contains("B")) {
                receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                receiptLine.setName(attributes[1]);
                receiptLine.setValue(attributes[2]);
            }

            if (!attributes[3].contains("B") && !attributes[3].contains("C")) {
                receiptLine.setFormat(ReceiptLine.Format.Normal);
                receiptLine.setName(attributes[1]);
                receiptLine.setValue(attributes[2]);
            }

            addLineToSection(receiptLine, sectionCode);
        } else if (attributes.length == 3) {

            // Three fields with a leading section code mean code|name|third. Here the third
            // field is read for the B/C flags and is also what lands in the value.
            if (sectionCodes.contains(attributes[0])) {
                if (attributes[2].contains("B")) {
                    receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    receiptLine.setName(attributes[1]);
                    receiptLine.setValue(attributes[2]);
                }
                if (attributes[2].contains("C")) {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(attributes[1] + " " + attributes[2]);
                    receiptLine.setValue("");
                }
                if (!attributes[2].contains("B") && !attributes[2].contains("C")) {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(attributes[1]);
                    receiptLine.setValue(attributes[2]);
                }

                addLineToSection(receiptLine, attributes[0]);
            } else {
                // Three fields without a section code read as name|value|flags: "Total|12.00|B"
                // gives name Total, value 12.00 and Emphasis, placed before the content.
                if (attributes[2].contains("C")) {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(attributes[0] + " " + attributes[1]);
                    receiptLine.setValue("");
                }
                if (attributes[2].contains("B")) {
                    receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    receiptLine.setName(attributes[0]);
                    receiptLine.setValue(attributes[1]);
                }
                if (!attributes[2].contains("B") && !attributes[2].contains("C")) {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(attributes[0]);
                    receiptLine.setValue(attributes[1]);
                }

                addLineToSection(receiptLine, "BC");
            }
        } else if (attributes.length > 0 && attributes.length < 3) {
            if (sectionCodes.contains(attributes[0])) {
                if (attributes.length == 1) {
                    receiptLine.setName("   ");
                    receiptLine.setValue("   ");
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                } else {
                    if (attributes[1].contains("B")) {
                        receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    } else {
                        receiptLine.setFormat(ReceiptLine.Format.Normal);
                    }

                    receiptLine.setName(attributes.length > 1 ? attributes[1] : " ");
                    receiptLine.setValue("   ");
                }


                addLineToSection(receiptLine, attributes[0]);
            } else if (attributes.length > 0) {
                receiptLine.setName(attributes[0]);
                receiptLine.setValue(attributes.length > 1 ? attributes[1] : " ");

                if (attributes.length > 1 && attributes[1].contains("B")) {
                    receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                } else {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                }

                addLineToSection(receiptLine, "BC");
            }
        }

        // Dash lines are widened to the printer width kept in the printer shared preferences. For
        // 32 characters per line the loop runs from 3 to 30 and appends 28 dashes, so a name of
        // exactly --- grows to 31 characters, with spaces removed at each step. A width of 0, or
        // no stored width, leaves the line as parsed; the value is checked only when the name
        // holds no ---.
        int printerCharsPerLine = appContext.getSharedPreferences("printer", 0).getInt("printercharsperline", 0);
        if (printerCharsPerLine > 0) {
            if (!Text.isEmpty(receiptLine.getName()) && receiptLine.getName().indexOf("---") >= 0) {
                for (int i = 3; i < printerCharsPerLine-1; i++) {
                    receiptLine.setName(receiptLine.getName().concat("-").replaceAll(" ", ""));
                }
            } else {
                if (!Text.isEmpty(receiptLine.getValue()) && receiptLine.getValue().indexOf("---") >= 0) {
                    for (int i = 3; i < printerCharsPerLine-1; i++) {
                        receiptLine.setValue(receiptLine.getValue().concat("-").replaceAll(" ", ""));
                    }
                }
            }
        }
    }

    /**
     * Any code other than the six, including null, files the line before the content, the same as
     * BC.
     */
    private static void addLineToSection(ReceiptLine line, String sectionCode) {
        if ("BH".equals(sectionCode)) {
            beforeHeaderLines.add(line);
        } else if ("AH".equals(sectionCode)) {
            afterHeaderLines.add(line);
        } else if ("BC".equals(sectionCode)) {
            beforeContentLines.add(line);
        } else if ("AC".equals(sectionCode)) {
            afterContentLines.add(line);
        } else if ("BF".equals(sectionCode)) {
            beforeFooterLines.add(line);
        } else if ("AF".equals(sectionCode)) {
            afterFooterLines.add(line);
        } else {
            beforeContentLines.add(line);
        }
    }

    /**
     * Overwrites each line's position with its index in the list, so merged sections are numbered
     * 0, 1, 2 and so on regardless of their earlier positions.
     */
    private static List<ReceiptLine> renumberLines(List<ReceiptLine> lines) {
        for (int i = 0; i < lines.size(); i++) {
            lines.get(i).setPosition(i);
        }

        return lines;
    }

    /**
     * Adds app and device details under appinfo keys to the map in place: device model, OS
     * release, app name, configured app name, the secure Android ID and the library version. The
     * cash-register agent is the merchant account, and that key is removed when the account is
     * empty or the text null. If getLib throws NotYetRegisteredException, nothing is added and the
     * stack trace is printed.
     */
    private static void addAppInfo(Map<String, String> additionalData, TransactionData data) {
        try {
            AdyenLibraryInterface library = LibraryReal.getLib();

            additionalData.put("appinfo.model", Build.MODEL);
            additionalData.put("appinfo.os", Build.VERSION.RELEASE);
            additionalData.put("appinfo.appname", library.getAppName());
            additionalData.put("appinfo.appid", new Preferences(appContext).getAppConfiguredName());
            additionalData.put("appinfo.posregisterconfiguredname", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            additionalData.put("appinfo.lib", library.getVersion());
            if (!Text.isEmpty(data.getMerchantAccount()) && !"null".equals(data.getMerchantAccount())) {
                additionalData.put("appinfo.cashregisteragent", data.getMerchantAccount());
            } else {
                additionalData.remove("appinfo.cashregisteragent");
            }
        } catch (NotYetRegisteredException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the signature callback request from the payload. When txAmount is present but its
     * amount is null, the amount on data is used instead; when txAmount is absent, no amount is
     * set. The updated amount is the authorised amount on data, if any. A JSONException is logged
     * and the partly filled request is returned.
     */
    private static SignatureRequest buildSignatureRequest(TransactionData data, JSONObject signatureJson) {
        SignatureRequest request = new SignatureRequest();

        try {
            if (!signatureJson.isNull("payload")) {
                JSONObject payload = signatureJson.getJSONObject("payload");

                if (!payload.isNull("txAmount")) {
                    JSONObject txAmountJson = payload.getJSONObject("txAmount");
                    if (!txAmountJson.isNull("amount")) {
                        JSONObject amountJson = txAmountJson.getJSONObject("amount");
                        request.setAmount(amountJson.getString("value"));
                        request.setCurrency(amountJson.getString("currency"));
                    } else if (data.getAmount() != null){
                        request.setAmount(String.valueOf(data.getAmount().getValue()));
                        request.setCurrency(data.getAmount().getCurrency());
                    }
                }

                if (data.getAuthorisedAmount() != null) {
                    request.setUpdatedAmount(String.valueOf(data.getAuthorisedAmount().getValue()));
                }

                if (!payload.isNull("cardSummary")) {
                    request.setCardSummary(payload.getString("cardSummary"));
                }

                if (!payload.isNull("cardHolderName")) {
                    request.setCardHolderName(payload.getString("cardHolderName"));
                }

                if (!payload.isNull("cardBin")) {
                    request.setCardBin(payload.getString("cardBin"));
                }
            }
        } catch (JSONException ex) {
            Log.e(logTag, ex.getMessage(), ex);
        }

        return request;
    }
}
