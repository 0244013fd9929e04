/*
 * Handles card-not-present checkouts for card details captured by a reader device, keeping those
 * details on the shared OrderModel singleton. doEcomCheckout picks the API, letting the card
 * scheme's API override the reader's, and pushes that choice into the flow and payment
 * controllers. For the ecom reader API it posts a checkout request, and that handler then posts
 * the ecom start request with the stored card info. Any other API shows the signature screen
 * instead. Both response handlers end the transaction with a CompleteTransactionEvent and are each
 * built with a processing dialog.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.validators.ValidationUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.util.Calendar;

public class DatecsReaderHelper {


    /**
     * Returns the date captured at construction, not the current time, so expiry checks on a
     * long-lived helper compare against that moment. Because it is protected, a subclass can
     * override it.
     */
    protected Calendar getToday() {
        return mToday;
    }

    private final Context mContext;
    private final Calendar mToday;

    public DatecsReaderHelper(Context context){
        mToday = Calendar.getInstance();
        mContext= context;
    }

    /**
     * Static, so it reads OrderModel directly; it is true once non-null card info has been stored.
     */
    public static boolean haveCardInfo() {
        return getCardInfo() != null;
    }

    public static CardReaderDevice.CardInfo getCardInfo() {
        return OrderModel.Instance().getCardInfo();
    }

    public void setCardInfo(CardReaderDevice.CardInfo info) {
        OrderModel.Instance().setCardInfo(info);
    }

    /**
     * Delegates to ValidationUtils with the card's month and year and the date from getToday().
     */
    public boolean isCardExpired(CardReaderDevice.CardInfo info) {
        return ValidationUtils.isExpired(getToday(), info.getMonth(), info.getYear());
    }

    /**
     * Card info is read from OrderModel at send time, so setCardInfo must have run earlier or the
     * event carries whatever is stored, possibly null.
     */
    public void sendEcomTxGwStartRequest(CheckoutResponseData checkoutResponseData) {
        Directive directive = Directive.SEND_ECOM_TXGW_REQUEST;
        EcomTxGwStartResponseHandler handler =
                new EcomTxGwStartResponseHandler(ProgressDialogHelper.getProcessingDialog(mContext));
        CardReaderDevice.CardInfo cardInfo = OrderModel.Instance().getCardInfo();

        CoreState.getBus().post(
                new SendEcomTxGwStartRequestEvent(
                        directive,
                        handler,
                        checkoutResponseData,
                        CardReaderDevice.DeviceType.TYPE_ECOM,
                        cardInfo
                ));
    }

    /**
     * Shared error path of both handlers. It reports FAILED with whatever transaction id
     * OrderModel holds at that moment.
     */
    private void failTransaction() {
        CoreState.getBus().post(new CompleteTransactionEvent(
                OrderModel.Instance().getTransactionId(),
                TransactionStatus.FAILED));
    }

    /**
     * cardScheme must be non-null. A scheme-level API, when set, wins over the reader's and is
     * pushed to both controllers so later steps use the same API. For example, a reader on TXGW
     * with a scheme giving TXGW_ECOM_READER takes the checkout branch below.
     */
    public void doEcomCheckout(Reader currentReader, CardScheme cardScheme, CardReaderDevice.CardInfo cardDetails) {
        Directive.Api api = currentReader.getApi();
        if (cardScheme.getApi() != null) {
            api = cardScheme.getApi();
            CoreState.Instance().getCheckoutFlowController().setApi(api);
            CoreState.Instance().getPaymentController().setApi(api);
        }

        // Only the ecom reader API goes through the gateway checkout; every other API shows the
        // signature screen directly.
        if (api == Directive.Api.TXGW_ECOM_READER) {
            CoreState.getBus().post(new SendCheckoutRequestEvent(
                    Directive.SEND_TXGW_CHECKOUT,
                    new EcomTxGwCheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(mContext)),
                    null));
        } else {
            showSignatureScreen(cardDetails, cardScheme);
        }
    }

    /**
     * The card number is used as given, and the screen type and logo both come from the scheme, so
     * both arguments must be non-null.
     */
    private void showSignatureScreen(CardReaderDevice.CardInfo cardDetails, CardScheme cardScheme) {
        SignatureData signatureData = new SignatureData();
        signatureData.setCardNumber(cardDetails.getCard());
        signatureData.setCardholderName(cardDetails.getHolder());
        signatureData.setType(cardScheme.getSignatureScreenType());
        signatureData.setCardSchemeLogo(cardScheme.getIconUrl(mContext));

        Bundle bundle = new Bundle();
        bundle.putSerializable("signature_screen", signatureData);

        CoreState.getBus().post(new ShowCheckoutStaticScreenEvent(FlowState.StaticScreen.SIGNATURE_SCREEN, bundle));
    }

    private class EcomTxGwStartResponseHandler extends
            RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {
        private EcomTxGwStartResponseHandler(Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onError(rpcEvent responseEvent) {
            failTransaction();
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse successEvent) {
            // The id is only replaced when the reply carries one, so a previously stored id
            // survives a reply without it.
            if (successEvent.getTxId() != null) {
                OrderModel.Instance().setTransactionId(successEvent.getTxId());
            }
            TransactionHelper.storeTransactionInfo(successEvent);
            // The completion id comes from getTransactionId(), a separate getter from the
            // getTxId() stored above.
            String id = successEvent.getTransactionId();
            String resultString = successEvent.getResultString();
            String errorMsg = jsonUtil.getEventError(successEvent);
            // The event is always posted as SUCCESSFUL. The result string, error message and error
            // code are passed along for the listener to interpret.
            int errorCode = successEvent.getErrorCode();
            CoreState.getBus().post(
                    new CompleteTransactionEvent(
                            id, TransactionStatus.SUCCESSFUL, resultString, errorMsg, errorCode));
        }
    }
    /**
     * Checkout reply handler: success chains to the ecom start request with the returned checkout
     * data, and an error fails the transaction.
     */
    private class EcomTxGwCheckoutResponseHandler extends
            RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {


        private EcomTxGwCheckoutResponseHandler(Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onError(rpcEvent responseEvent) {
            failTransaction();
        }

        @Override
        public void onSuccess(rpcEventCheckout successEvent) {
            sendEcomTxGwStartRequest(successEvent.getCheckoutResponseData());
        }
    }
}
