/*
 * Turns checkout-related bus events into RPC actions posted through rpcManager. The constructor
 * registers the instance on the bus and injects mTracker and mUserModel. After that, each
 * @Subscribe method reads what it needs from the event, and from the shared OrderModel where the
 * order is involved, builds the matching rpcAction and hands it to sendRpcRequest.
 * getCheckoutScreens differs: it first requires a location fix and posts directly, without a
 * directive. Until setApi runs, mApi is null, and sendCheckoutRequest passes that null to
 * Directive.createForApiCall when the event has no directive.
 */
package com.fenvevo.merchant.controllers;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.squareup.otto.Subscribe;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCancelCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckoutFlow;
import com.fenvevo.merchant.Network.rpcActions.rpcActionConfirmCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetTransactionStatus;
import com.fenvevo.merchant.Network.rpcActions.rpcActionManualEntryCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionRequestReceipt;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartAdyenCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionTxGwStartEcomCheckout;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateMerchantTutorial;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.DynamicCheckoutEvent;
import com.fenvevo.merchant.events.SendCancelCheckoutRequest;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.events.SendManualEntryRequestEvent;
import com.fenvevo.merchant.events.SendMerchantTutorialUpdateEvent;
import com.fenvevo.merchant.events.SendRequestReceiptEvent;
import com.fenvevo.merchant.events.SendTxGwAdyenStartRequestEvent;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.location.LocationUtils;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.Utils;

import javax.inject.Inject;

import org.json.JSONObject;

public class CheckoutFlowController {
    /**
     * Null until setApi is called. It is only read by sendCheckoutRequest when the event carries
     * no directive.
     */
    private Directive.Api mApi;
    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;

    public CheckoutFlowController() {
        CoreState.getBus().register(this);
        CoreState.Instance().inject(this);
    }

    /**
     * Any value other than TRIANGLE, null included, becomes TXGW. For example, setApi(null) gives
     * TXGW, so after this call mApi is one of those two values.
     */
    public void setApi(Directive.Api api) {
        mApi = (api == Directive.Api.TRIANGLE)
                ? Directive.Api.TRIANGLE
                : Directive.Api.TXGW;
    }

    @Subscribe
    public void getCheckoutScreens(final SendCheckoutFlowRequestEvent event) {
        // Runs before the location check, so timing starts even when location is unavailable, and
        // starts again on each retry.
        mTracker.startFullCheckoutTiming();

        if (LocationUtils.isLocationAvailable()) {
            // Card and customer data from a previous order is cleared before the new flow request
            // goes out.
            OrderModel.Instance().clearCardAndCustomerData();
            RpcEventProgressHelper.ResponseProgressHandler handler = event.getHandler();
            rpcActionCheckoutFlow checkoutFlow = new rpcActionCheckoutFlow();
            // Unlike sendRpcRequest, this passes false as the second argument and applies no
            // endpoint from a directive. The event's progress handler still receives the progress
            // and results.
            rpcManager.Instance().postAction(checkoutFlow, false, null, handler);
        } else {
            mTracker.checkoutEvent("positioning_unavailable", "location_error");

            // No request is posted on this path, so the progress dialog is closed here.
            event.cancelProgressDialog();

            // Requests fresh location updates so that a later retry can find a fix.
            LocationUtils.requestLocationUpdates();

            // When API information is populated, the user gets a retry-or-cancel dialog. Otherwise
            // only a plain message is shown, and no retry is offered.
            if (mUserModel.APIInformation().isApiInformationPopulated()) {
                new AlertDialog.Builder(event.getActivity())
                        .setTitle(event.getActivity().getString(R.string.sumup_geolocation_unavailable_title))
                        .setMessage(event.getActivity().getString(R.string.Err_NoRecentGeoLocationReceived))
                        .setNegativeButton(R.string.L10N_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Cancelling reports result code 3 with the
                                // geolocation-unavailable title through sendAffiliateResponse,
                                // then finishes the activity.
                                LoadSumUpPaymentsActivity.sendAffiliateResponse(event.getActivity(), 3, CoreState.Instance().getContext().getString(R.string.sumup_geolocation_unavailable_title), false);
                                event.getActivity().finish();
                            }
                        })
                        .setPositiveButton(R.string.sumup_button_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                // Retry re-enters this handler with the same event, so the timing
                                // call and the location check run again. The user can keep cycling
                                // through this dialog for as long as no fix is available.
                                CheckoutFlowController.this.getCheckoutScreens(event);
                            }
                        })
                        .show();
            } else {
                Utils.showMessage(event.getActivity(), event.getActivity().getString(R.string.Err_NoRecentGeoLocationReceived), event.getActivity().getString(R.string.sumup_geolocation_unavailable_title));
            }
        }
    }

    @Subscribe
    public void sendMerchantTutorialUpdate(SendMerchantTutorialUpdateEvent event) {
        Params params = event.getParams();

        rpcActionUpdateMerchantTutorial tutorialAction = new rpcActionUpdateMerchantTutorial(params);

        sendRpcRequest(tutorialAction, event);
    }

    @Subscribe
    public void getTransactionStatus(SendGetTransactionStatusRequest event) {
        // The transaction id comes from the shared OrderModel singleton, not from the event.
        String clientUniqueTransactionId = OrderModel.Instance().getClientUniqueTransactionId();

        // Defaults the directive to the TRIANGLE GET_TRANSACTION_STATUS call so that
        // sendRpcRequest has an endpoint to apply.
        if (event.getDirective() == null) {
            event.setDirective(Directive.createForApiCall(Directive.Api.TRIANGLE, Directive.Method.GET_TRANSACTION_STATUS));
        }

        sendRpcRequest(new rpcActionGetTransactionStatus(clientUniqueTransactionId), event);
    }

    @Subscribe
    public void sendCheckoutRequest(SendCheckoutRequestEvent event) {
        OrderModel model = OrderModel.Instance();
        Params params = event.getParams();
        // This runs before the null check on params, which is fine because preparePhoneNumber
        // itself returns null when params is null.
        String phoneNumber = preparePhoneNumber(params);

        if (params != null) {
            if (params.hasKey(Params.Key.PAYMENT_TYPE)) {
                // The payment type arrives as a Double and is truncated before it is stored on the
                // order model. For example, 2.0 becomes the int 2. A value of another type fails
                // the cast with ClassCastException.
                Double paymentTypeDouble = (Double) params.get(Params.Key.PAYMENT_TYPE);
                int paymentType = paymentTypeDouble.intValue();
                model.setPaymentType(paymentType);
            }
            if (params.hasKey(Params.Key.SIGNATURE)) {
                JSONObject jsonObject = (JSONObject) params.get(Params.Key.SIGNATURE);
                // The signature is stored on the shared OrderModel, which rpcActionCheckout below
                // also receives.
                model.setSignature(jsonObject);
            }
        }

        if (event.getDirective() == null) {
            // Uses the API chosen by setApi.
            event.setDirective(Directive.createForApiCall(mApi, Directive.Method.CHECKOUT));
        }

        // Events with device info use the device-info constructor, which takes no phone number.
        // Other events send the phone number instead.
        sendRpcRequest(event.hasDeviceInfo()
                               ? new rpcActionCheckout(event.getDeviceInfo(), params, model)
                               : new rpcActionCheckout(params, model, phoneNumber), event);
    }

    @Subscribe
    public void sendReceiptRequest(SendRequestReceiptEvent event) {
        Params params = event.getParams();
        String phoneNumber = preparePhoneNumber(params);
        String emailAddress = prepareEmailAddress(params);
        Directive directive = event.getDirective();
        // This handler needs both params and a directive on the event. The transaction code is
        // read without the null and key checks used for phone and email, and directive.getParams()
        // is called directly.
        String transactionCode = (String) event.getParams()
                .get(Params.Key.TRANSACTION_CODE);
        rpcAction requestReceiptAction = new rpcActionRequestReceipt(directive.getParams(),
                                                                     transactionCode,
                                                                     emailAddress,
                                                                     phoneNumber);

        sendRpcRequest(requestReceiptAction, event);
    }

    @Subscribe
    public void sendCancelCheckout(SendCancelCheckoutRequest event) {
        // The order's transaction id is parsed with Integer.valueOf, so it must be a decimal
        // integer string. Anything else throws NumberFormatException.
        int transactionId = Integer.valueOf(OrderModel.Instance().getTransactionId());

        sendRpcRequest(new rpcActionCancelCheckout(transactionId), event);
    }

    @Subscribe
    public void sendConfirmCheckout(ConfirmCheckoutRequestEvent event) {
        sendRpcRequest(new rpcActionConfirmCheckout(event.getTransactionId(), event.getStatus()), event);
    }

    @Subscribe
    public void sendManualEntryRequest(SendManualEntryRequestEvent event) {
        sendRpcRequest(new rpcActionManualEntryCheckout(event.getEncryptedPan(), event.getCheckoutResponseData()), event);
    }

    @Subscribe
    public void sendEcomChipStartRequest(SendEcomTxGwStartRequestEvent event) {
        sendRpcRequest(new rpcActionTxGwStartEcomCheckout(event.getCheckoutResponseData(), event.getReaderType(), event.getCardData()), event);
    }

    @Subscribe
    public void sendAdyenStartRequest(SendTxGwAdyenStartRequestEvent event) {
        sendRpcRequest(new rpcActionTxGwStartAdyenCheckout(event.getCheckoutResponseData()), event);
    }

    /**
     * Returns the customer mobile number from params, or null when params is null or lacks the
     * key.
     */
    private String preparePhoneNumber(Params params) {
        String phoneNumber = null;

        if (params != null && params.hasKey(Params.Key.CUSTOMER_MOBILE_PHONE)) {
            phoneNumber = (String) params.get(Params.Key.CUSTOMER_MOBILE_PHONE);
        }
        return phoneNumber;
    }

    /**
     * Same lookup as preparePhoneNumber, but for the customer email address.
     */
    private String prepareEmailAddress(Params params) {
        String emailAddress = null;

        if (params != null && params.hasKey(Params.Key.CUSTOMER_EMAIL_ADDRESS)) {
            emailAddress = (String) params.get(Params.Key.CUSTOMER_EMAIL_ADDRESS);
        }
        return emailAddress;
    }

    private void sendRpcRequest(rpcAction action, DynamicCheckoutEvent event) {
        Directive directive = event.getDirective();
        RpcEventProgressHelper.RpcEventHandler handler = event.getHandler();

        if (directive != null) {
            EndpointResolver.setActionUrlForDirective(action, directive);
        }

        rpcManager.Instance().postAction(action, true, null, handler);
    }
}
