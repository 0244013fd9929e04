/*
 * Drives a card-terminal checkout for a view that implements AdyenCheckoutUI, using
 * AdyenLibManager for the device and payment, AdyenCheckoutHelper for backend calls, and the event
 * bus for results. On resume it either ends a cancelled checkout, or checks Bluetooth and the
 * default device and then prepares that device. Once preparation succeeds, the helper prepares the
 * checkout, and the AdyenCheckoutPreparedEvent handler starts the payment. Pausing cancels a
 * running transaction and flags it as cancelled with the backend, or else sets a local cancel
 * flag; the next resume turns either flag into a CompleteTransactionEvent.
 */
package com.fenvevo.merchant.presenter;

import com.adyen.library.TransactionListener;
import com.squareup.otto.Subscribe;
import com.fenvevo.adyen.AdyenError;
import com.fenvevo.adyen.AdyenResponse;
import com.fenvevo.adyen.DevicePreparationListener;
import com.fenvevo.adyen.PaymentProgressState;
import com.fenvevo.adyen.PaymentRequest;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.events.AdyenCheckoutPreparedEvent;
import com.fenvevo.merchant.events.AdyenTransactionSuccessfulEvent;
import com.fenvevo.merchant.events.AdyenUpdatePaymentProgressEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.merchant.util.OSUtils;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import javax.inject.Inject;

/**
 * Presents the checkout process and holds its own checkout state.
 *
 * <p>The view drives the checkout through these lifecycle calls:
 * <ul>
 * <li>{@link #onViewAttached()}</li>
 * <li>{@link #onViewResumed()}</li>
 * <li>{@link #onViewPaused()}</li>
 * <li>{@link #onDevicePreparationFailed()}</li>
 * <li>{@link #onViewDetached()}</li>
 * </ul>
 */
public class AdyenCheckoutPresenter {

    @Inject
    AdyenLibManager mAdyenLibManager;

    @Inject
    AdyenCheckoutHelper mAdyenCheckoutHelper;

    /**
     * Set only when device preparation finishes with no cancel flag set; it decides whether a
     * pause cancels the payment or only flags a local cancel.
     */
    private boolean mIsTransactionRunning;
    /**
     * Set by pauseCheckout and cleared only by resetCancel. While it is set, resume posts a local
     * cancel instead of selecting a device, and pending preparation callbacks do nothing.
     */
    private boolean mWasCancelledLocally;
    private AdyenCheckoutUI mAdyenCheckoutUI;

    public AdyenCheckoutPresenter(AdyenCheckoutUI adyenCheckoutUI, List<Reader> readers) {
        // Injection has to run first, because the next lines use the injected lib manager, which
        // is null until then.
        CoreState.Instance().inject(this);
        mAdyenCheckoutUI = adyenCheckoutUI;

        // Clears the lib manager's earlier state before it is given the readers for this checkout.
        mAdyenLibManager.reset();
        mAdyenLibManager.setReaders(readers);
    }

    /**
     * This should be called when the view is ready to display.
     */
    public void onViewAttached() {
        CoreState.getBus().register(this);
    }

    /**
     * This should be called when the view is shown / resumed.
     */
    public void onViewResumed() {
        // A backend cancel takes priority over the local flag. A transaction was running when the
        // app was paused, so the checkout is ended and the backend receives a CANCELLED response
        // with code -1.
        if (mAdyenLibManager.wasCancelledWithBackend()) {
            CoreState.getBus().post(
                    new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP));

            // report the cancelled checkout to the backend
            AdyenResponse adyenResponse = new AdyenResponse(
                    TransactionListener.CompletedStatus.CANCELLED.toString(),
                    "App went in background while getting data. Aborting checkout",
                    Integer.valueOf(-1),
                    null);
            mAdyenCheckoutHelper.sendTxGwAdyenResponseRequest(adyenResponse, null);
        } else if (mWasCancelledLocally) {
            CoreState.getBus().post(
                    new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP_LOCAL));
        } else {
            selectDevice();
        }
    }

    /**
     * This method should be called when the view is no longer visible / onPause.
     */
    public void onViewPaused() {
        if (mIsTransactionRunning) {
            AdyenCheckoutHelper.
                    sendLogToBackend("app_went_in_background", "cancel_checkout");
            // The payment is cancelled first and the backend flag set afterwards, so that the next
            // onViewResumed takes the backend-cancel branch.
            cancelCheckout();
            mAdyenLibManager.setCancelWithBackend();
        } else {
            AdyenCheckoutHelper.
                    sendLogToBackend("app_went_in_background", "pause_checkout");
            pauseCheckout();
        }
    }

    /**
     * Ends the transaction as locally cancelled when the device could not be prepared.
     */
    public void onDevicePreparationFailed() {
        CoreState.getBus().post(
                new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP_LOCAL));
    }

    /**
     * This method should be called when the view gets detached.
     */
    public void onViewDetached() {
        CoreState.getBus().unregister(this);
    }

    private void selectDevice() {
        // The checks run in order: Bluetooth is on, a default device is stored, and no cancel flag
        // is set. The device is prepared only when all three pass; if a cancel flag is set, this
        // only logs.
        if (!OSUtils.isBluetoothEnabled()) {
            mAdyenCheckoutUI.requestBluetoothPermission();
        } else if (mAdyenLibManager.getAddressDefaultDevice() == null) {
            mAdyenCheckoutUI.startDeviceSetup();
        } else if (!mAdyenLibManager.wasCancelledWithBackend() && !mWasCancelledLocally) {
            prepareDevice();
        } else {
            LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#checkout#cancelled#true");
        }
    }

    private void prepareDevice() {
        mAdyenCheckoutUI.showPrepareDevice();
        mAdyenLibManager.prepareDevice(mAdyenLibManager.getAddressDefaultDevice(), new DevicePreparationListener() {
                    @Override
                    public void onDone() {
                        // The flags are checked again because the view may have been paused while
                        // preparation was running; in that case the transaction is not marked as
                        // running.
                        if (!mAdyenLibManager.wasCancelledWithBackend() && !mWasCancelledLocally) {
                            mIsTransactionRunning = true;
                            mAdyenCheckoutHelper.prepareCheckout();
                        }
                    }

                    @Override
                    public void onError(AdyenError error) {
                        Log.e("prepareDevice - onError(): " + error.getMessage());
                    LogUtils.sendLogToBackend(
                                LogUtils.ADYEN_LOG + "#checkout#prepareDevice#error#" + error.getMessage());

                        // After a cancel, errors are only logged. Registration and terminal errors
                        // end the checkout as a local cancel. Bluetooth and network errors call
                        // showNoDeviceFound with the default device's name, and any other status
                        // goes to logAndThrowError.
                        if (!mAdyenLibManager.wasCancelledWithBackend() && !mWasCancelledLocally) {
                        switch (error.getStatus()) {
                            case APP_NOT_REGISTERED_ERROR:
                            case TERMINAL_ERROR:
                                onDevicePreparationFailed();
                            break;
                            case BTLE_ERROR:
                            case NETWORK_ERROR:
                                mAdyenCheckoutUI.showNoDeviceFound(mAdyenLibManager.getNameDefaultDevice());
                            break;
                            default:
                                logAndThrowError(error);
                                break;
                        }
                    }
                    }
                });
    }

    /**
     * Sends a prepareAdyenDeviceFailed log that carries the error message, with a response handler
     * built from the error; nothing is thrown in this method itself.
     */
    private void logAndThrowError(AdyenError error) {
        AdyenCheckoutHelper.sendLogToBackend("prepareAdyenDeviceFailed", error.getMessage(),
                                             new AdyenCheckoutHelper.LogEndpointResponseHandler(error));
    }

    @Subscribe
    public void onCheckoutPrepared(AdyenCheckoutPreparedEvent event) {
        Log.w("Checkout prepared. Starting checkout");
        startPayment();
    }

    private void startPayment() {
        // The request takes the order total, the order's currency resolved through
        // Currency.getInstance, and the transaction code, all read from the shared OrderModel.
        BigDecimal totalAmount = BigDecimal.valueOf(OrderModel.Instance().calculateAmounts().totalAmount());
        Currency currency = Currency.getInstance(OrderModel.Instance().getCurrency());
        PaymentRequest paymentRequest =
                new PaymentRequest(totalAmount, currency, OrderModel.Instance().getTransaction().getTxCode());
        handlePayment(paymentRequest);
    }

    private void handlePayment(PaymentRequest paymentRequest) {
        mAdyenCheckoutUI.showPaymentStarting();
        // The payment task has to exist before startPayment is called, so these two calls must
        // stay in this order.
        mAdyenLibManager.createPaymentTask(paymentRequest);
        mAdyenLibManager.startPayment();
    }

    @Subscribe
    public void onAdyenTransactionSuccessful(AdyenTransactionSuccessfulEvent adyenTransactionSuccessfulEvent) {
        mAdyenCheckoutUI.showPaymentSuccessful();
    }

    @Subscribe
    public void onAdyenUpdatePaymentProgress(AdyenUpdatePaymentProgressEvent adyenUpdatePaymentProgressEvent) {
        mAdyenCheckoutUI.updatePaymentProgress(adyenUpdatePaymentProgressEvent.getPaymentProgressState());
    }

    /**
     * Marks the checkout as cancelled locally. Used when the app goes to background while no transaction is running.
     */
    private void pauseCheckout() {
        mWasCancelledLocally = true;
    }

    private void cancelCheckout() {
        // Stops the payment in the lib manager, then ends the transaction on the bus with the
        // current transaction id and CANCELLED_IN_APP.
        mAdyenLibManager.cancelPaymentTask();
        CoreState.getBus().post(
                new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(),
                                             TransactionStatus.CANCELLED_IN_APP,
                                             null));
    }

    public boolean isTransactionRunning() {
        return mIsTransactionRunning;
    }

    /**
     * Marks the checkout as cancelled with the backend.
     */
    public void setCancelWithBackend() {
        mAdyenLibManager.setCancelWithBackend();
    }

    /**
     * Resets the local and backend cancel flags.
     */
    public void resetCancel() {
        // Clears both flags so that the next onViewResumed goes back to device selection.
        mWasCancelledLocally = false;
        mAdyenLibManager.resetCancel();
    }

    /**
     * The view the Presenter interfaces with.
     */
    public interface AdyenCheckoutUI {
        void requestBluetoothPermission();

        void startDeviceSetup();

        /**
         * Receives the default device's name when preparation fails with a Bluetooth or network
         * error.
         */
        void showNoDeviceFound(String deviceName);

        void showPrepareDevice();

        void showPaymentStarting();

        void updatePaymentProgress(PaymentProgressState paymentProgressState);

        void showPaymentSuccessful();
    }
}
