/*
 * Drives a three-step card payment over the event bus. prepareCheckout posts a checkout request,
 * and its handler's success passes the checkout data to sendTxGwAdyenStartRequest. That step's
 * handler stores the transaction on the shared OrderModel and then either signals that the reader
 * may start or completes the transaction as failed. Once the reader has a result,
 * sendTxGwAdyenResponseRequest posts it with an optional signature, and its handler completes the
 * transaction with the stored id. Every handler error path posts a CompleteTransactionEvent. The
 * class also builds the signature screen data and posts log entries to the backend.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.adyen.library.callbacks.SignatureRequest;
import com.fenvevo.adyen.AdyenError;
import com.fenvevo.adyen.AdyenResponse;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.AdyenCheckoutPreparedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendAdyenResponseEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendTxGwAdyenStartRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.SignatureData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdyenCheckoutHelper {

    /**
     * Starts the flow with no extra payload (null); the reply arrives later on
     * TxGwAdyenCheckoutResponseHandler.
     */
    public void prepareCheckout() {
        // Request checkout
        CoreState.getBus().post(new SendCheckoutRequestEvent(
                Directive.SEND_TXGW_CHECKOUT,
                new TxGwAdyenCheckoutResponseHandler(),
                null
        ));
    }

    /**
     * Reached from the checkout handler's success, which forwards the checkout data unchanged to
     * the payment directive.
     */
    public void sendTxGwAdyenStartRequest(CheckoutResponseData checkoutResponseData) {
        // Pass the result from checkout onto payment endpoint
        CoreState.getBus().post(new SendTxGwAdyenStartRequestEvent(
                Directive.SEND_TXGW_P11_PAYMENT,
                new TxGwAdyenStartResponseHandler(),
                checkoutResponseData
        ));
    }

    /**
     * signature may be null. The handler reads back the transaction id stored by
     * TxGwAdyenStartResponseHandler, so this call must follow a successful start reply.
     */
    public void sendTxGwAdyenResponseRequest(final AdyenResponse response, @Nullable JSONObject signature) {
        // Send the Adyen response to the backend
        CoreState.getBus().post(new SendAdyenResponseEvent(response, signature, new TxGwAdyenResponseHandler()));
    }

    public void showSignatureScreen(SignatureRequest request, List<Reader> readers, Context context) {
        // getAdydenReader throws IllegalStateException when no reader matches. A null scheme for
        // this card bin only skips the logo below.
        CardScheme cardScheme = getAdydenReader(readers).getCardScheme(request.getCardBin());
        SignatureData signatureData = new SignatureData();
        // Formats the card summary into a localised string resource.
        signatureData.setCardNumber(context.getString(R.string.sumup_card_detail_ends_with, request.getCardSummary()));
        // The holder name is optional on the request; when it is absent the field keeps
        // SignatureData's default.
        if (request.getCardHolderName() != null) {
            signatureData.setCardholderName(request.getCardHolderName());
        }
        // Always treated as a credit card
        signatureData.setType(SignatureData.Type.SIGNATURE_CREDIT);
        if (cardScheme != null) {
            signatureData.setCardSchemeLogo(cardScheme.getIconUrl(context));
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("signature_screen", signatureData);
        // This extra flag is set only by this flow; DatecsReaderHelper's signature bundle carries
        // just the signature data.
        bundle.putSerializable("is_adyen_checkout", true);

        CoreState.getBus().post(new ShowCheckoutStaticScreenEvent(FlowState.StaticScreen.SIGNATURE_SCREEN, bundle));
    }

    /**
     * Linear search that returns the first reader whose description equals the fixed tag. An empty
     * list or no match throws instead of returning null, so callers never receive null.
     */
    private Reader getAdydenReader(List<Reader> readers) {
        for (Reader reader : readers) {
            if (reader.getDescription().equals("miura_adyen")) {
                return reader;
            }
        }
        throw new IllegalStateException("No suitable reader sent by the backend for Adyen!");
    }

    /**
     * Handles the checkout reply. An error ends the transaction as FAILED with a null id, and
     * success moves on to the payment start step. showErrorMessage is left empty.
     */
    public class TxGwAdyenCheckoutResponseHandler extends RpcEventProgressHelper.ResponseHandler<rpcEventCheckout> {
        @Override
        public void showErrorMessage(rpcEvent responseEvent) {

        }

        @Override
        public void onError(rpcEvent responseEvent) {
            Log.e("TxGwAdyenCheckoutResponseHandler.onError()");
            CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.FAILED));
        }

        @Override
        public void onSuccess(rpcEventCheckout successEvent) {
            // Request payment
            sendTxGwAdyenStartRequest(successEvent.getCheckoutResponseData());
        }
    }

    /**
     * Handles the payment start reply: an error fails the transaction with a null id, and success
     * decides whether the reader may start.
     */
    public class TxGwAdyenStartResponseHandler extends RpcEventProgressHelper.ResponseHandler<rpcEventEmvServerResponse> {
        @Override
        public void showErrorMessage(rpcEvent responseEvent) {

        }

        @Override
        public void onError(rpcEvent responseEvent) {
            Log.e("TxGwAdyenStartResponseHandler.onError()");
            CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.FAILED));
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse successEvent) {
            // Store the transaction and its id for later use
            OrderModel.Instance().setTransaction(successEvent.getTransaction());
            // Both values are stored before either event below is posted, because
            // TxGwAdyenResponseHandler later reads the id back from OrderModel.
            OrderModel.Instance().setTransactionId(successEvent.getTxId());

            // Only the result action "start_transaction" lets the reader proceed. Any other action
            // completes the transaction as FAILED and carries the server's result string.
            if (successEvent.getResultAction().equals("start_transaction")) {
                CoreState.getBus().post(new AdyenCheckoutPreparedEvent());
            } else {
                CoreState.getBus().post(
                        new CompleteTransactionEvent(null, TransactionStatus.FAILED, successEvent.getResultString()));
            }
        }
    }

    /**
     * Handles the reply to the final result post; every outcome it posts carries the transaction
     * id stored earlier.
     */
    public class TxGwAdyenResponseHandler extends RpcEventProgressHelper.ResponseHandler<rpcEventEmvServerResponse> {
        @Override
        public void showErrorMessage(rpcEvent responseEvent) {

        }

        @Override
        public void onError(rpcEvent responseEvent) {
            Log.e("TxGwAdyenResponseHandler.onError()");

            // IO errors report SERVER_CONNECTION_LOST, and every other error reports
            // UNEXPECTED_RESPONSE.
            if (responseEvent.isIOError()) {
                CoreState.getBus().post(
                        new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(),
                                TransactionStatus.SERVER_CONNECTION_LOST)
                );
            } else {
                CoreState.getBus().post(
                        new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(),
                                TransactionStatus.UNEXPECTED_RESPONSE)
                );
            }
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse successEvent) {
            // The transaction details from the reply are stored before the SUCCESSFUL completion
            // event is posted.
            TransactionHelper.storeTransactionInfo(successEvent);
            CoreState.getBus().post(
                    new CompleteTransactionEvent(
                            OrderModel.Instance().getTransactionId(),
                            TransactionStatus.SUCCESSFUL,
                            successEvent.getResultString())
            );
        }
    }

    /**
     * Convenience overload that passes no custom handler.
     */
    public static void sendLogToBackend(String type, String errorMessage) {
        sendLogToBackend(type, errorMessage, null);
    }

    /**
     * Wraps the message in a one-key JSON object keyed by type and posts it as a log action. A
     * JSONException is only printed, and in that case no log action is posted.
     */
    public static void sendLogToBackend(String type, String errorMessage, Object customHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(type, errorMessage);
            rpcManager.Instance().postAction(new rpcActionLog(obj), customHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Log reply handler that holds an AdyenError until the backend answers the log post.
     */
    public static class LogEndpointResponseHandler extends RpcEventProgressHelper.ResponseHandler<rpcEventLog> {

        private AdyenError mAdyenError;

        public LogEndpointResponseHandler(AdyenError e) {
            mAdyenError = e;
        }

        @Override
        public void showErrorMessage(rpcEvent responseEvent) {
        }

        @Override
        public void onError(rpcEvent responseEvent) {
            Log.e("TxGwAdyenStartResponseHandler.onError()");
        }

        @Override
        public void onSuccess(rpcEventLog successEvent) {
            try {
                // After a successful log post, the stored error's message is rethrown as an
                // unchecked IllegalStateException. A failed log post only writes to the local log
                // and throws nothing.
                throw mAdyenError;
            } catch (AdyenError adyenError) {
                throw new IllegalStateException(mAdyenError.getMessage());
            }
        }
    }
}
