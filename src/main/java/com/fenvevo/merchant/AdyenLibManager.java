/*
 * Wraps an Adyen payment client for the merchant app: login registers asynchronously and stores
 * the returned client, and the device, payment and logout methods then use it. A payment runs as
 * createPaymentTask and then startPayment, whose listener forwards progress to the event bus,
 * hands signature requests to the checkout helper and reports the result through it. The signature
 * screen answers through finalizeSignature or abortSignature, using the handler saved during the
 * payment. A cancel flag set from outside suppresses later progress, signature and result
 * handling, and reset clears it along with the per-payment state.
 */
package com.fenvevo.merchant;

import android.content.Context;
import android.graphics.Bitmap;

import com.adyen.library.TransactionListener;
import com.adyen.library.callbacks.SignatureRequest;
import com.fenvevo.adyen.AdyenClient;
import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.adyen.AdyenError;
import com.fenvevo.adyen.AdyenManagerFactory;
import com.fenvevo.adyen.AdyenRegistrationListener;
import com.fenvevo.adyen.AdyenResponse;
import com.fenvevo.adyen.DevicePreparationListener;
import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.adyen.PaymentListener;
import com.fenvevo.adyen.PaymentProgressState;
import com.fenvevo.adyen.PaymentRequest;
import com.fenvevo.adyen.PaymentTask;
import com.fenvevo.adyen.SignatureResponseHandler;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.events.AdyenTransactionSuccessfulEvent;
import com.fenvevo.merchant.events.AdyenUpdatePaymentProgressEvent;
import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.merchant.util.OSUtils;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

public class AdyenLibManager {

    private Context mContext;

    @Inject
    AdyenCheckoutHelper mAdyenCheckoutHelper;

    /**
     * Set by setCancelWithBackend and cleared by resetCancel or reset; while it is true, the
     * payment listener cancels the task instead of relaying progress or signatures, and it drops
     * the final result.
     */
    private boolean mWasCancelledWithBackend;
    private SignatureResponseHandler mSignatureResponseHandler;
    private JSONObject mSignatureData;
    private List<Reader> mReaders;
    /**
     * Null until login succeeds, and written from the registration callback. Most device and
     * payment methods dereference it directly, so they require a prior successful login.
     */
    private volatile AdyenClient mAdyenClient;
    private PaymentTask mPaymentTask;

    @Inject
    public AdyenLibManager() {
        // Asks CoreState's injector to fill the @Inject fields; the context is then taken from the
        // same CoreState singleton.
        CoreState.Instance().inject(this);

        mContext = CoreState.Instance().getContext();
    }

    public void login(AdyenCredentials adyenCredentials, final LoginCompleteListener loginCompleteListener) {
        AdyenManagerFactory.registerAsync(CoreState.Instance().getAdyenEnvironment(), mContext, adyenCredentials, new AdyenRegistrationListener() {
            @Override
            public void onRegistered(AdyenClient adyenClient) {
                CoreState.Instance().getUserPreferences().setAdyenMerchant(true);
                OSUtils.setAdyenBluetoothStateReceiver(mContext, true);
                // The client is stored before onSuccess, so the caller can use the device and
                // payment methods from inside that callback.
                mAdyenClient = adyenClient;
                loginCompleteListener.onSuccess();
            }

            @Override
            public void onError(AdyenError adyenError) {
                Log.e(adyenError.toString());
                // The status and message go to the backend as a '#'-separated string, while the
                // caller only gets onError with no details.
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#loginError#status#" + adyenError.getStatus() + "#message#" + adyenError.getMessage());
                loginCompleteListener.onError();
            }
        });
    }

    public void logout() {
        // The client logout is skipped when no login has succeeded, but the merchant flag and the
        // Bluetooth receiver are reset either way; mAdyenClient itself is kept.
        if(mAdyenClient != null) mAdyenClient.logout(mContext);
        CoreState.Instance().getUserPreferences().setAdyenMerchant(false);
        OSUtils.setAdyenBluetoothStateReceiver(mContext, false);
    }

    public List<MiuraTerminal> getPairedDevices() {
        // Returns null, not an empty list, when there is no client.
        return (mAdyenClient != null) ? mAdyenClient.getPairedDevices() : null;
    }

    public String getAddressDefaultDevice() {
        return mAdyenClient.getAddressDefaultDevice();
    }

    public String getNameDefaultDevice() {
        // Compares each paired device's address with the default address and returns the first
        // matching name, or null when none matches.
        for (MiuraTerminal device: getPairedDevices()) {
            if (device.getAddress().equals(getAddressDefaultDevice())) {
                return device.getName();
            }
        }
        return null;
    }

    public void setDefaultDevice(final String deviceAddress, AdyenClient.DefaultDeviceSelectionListener defaultDeviceSelectionListener) {
        mAdyenClient.setDefaultDevice(deviceAddress, defaultDeviceSelectionListener);
    }

    public void prepareDevice(final String address, DevicePreparationListener devicePreparationListener) {
        mAdyenClient.prepareDevice(address, devicePreparationListener);
    }

    public void createPaymentTask(PaymentRequest paymentRequest) {
        // Binds the task to whichever device is the default at this moment; startPayment needs
        // this task.
        mPaymentTask = mAdyenClient.createPaymentTask(paymentRequest, getAddressDefaultDevice());
    }

    public void startPayment() {
        mPaymentTask.startAsync(new PaymentListener() {
            @Override
            public void onPaymentProgressStateChanged(PaymentProgressState paymentProgressState) {
                //Do not update payment progress if is already cancelled with backend.
                if(mWasCancelledWithBackend) {
                    // Stops the terminal flow that the backend has already cancelled, and the log
                    // records which state arrived late.
                    mPaymentTask.cancel();
                    LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#alreadyCancelled#onPaymentProgressStateChanged#" + paymentProgressState);
                } else {
                    new StringBuilder("onPaymentProgressStateChanged() ").append(paymentProgressState);
                    CoreState.getBus().post(new AdyenUpdatePaymentProgressEvent(paymentProgressState));
                }
            }

            @Override
            public void onSignatureRequested(SignatureResponseHandler signatureResponseHandler, SignatureRequest signatureRequest) {
                new StringBuilder("onSignatureRequested() ").append(signatureRequest);

                //Not show the signature screen if is already cancelled with backend.
                if(mWasCancelledWithBackend) {
                    mPaymentTask.cancel();
                    LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#alreadyCancelled#onSignatureRequested");
                } else {
                    // Kept so that finalizeSignature or abortSignature, called later from the
                    // signature screen, can answer this request.
                    mSignatureResponseHandler = signatureResponseHandler;

                    mAdyenCheckoutHelper.showSignatureScreen(signatureRequest, mReaders, mContext);
                }
            }

            @Override
            public void onPaymentComplete(final AdyenResponse adyenResponse) {
                new StringBuilder("onPaymentComplete() ").append(adyenResponse);

                //Do not send the response if is already cancelled with backend.
                if(mWasCancelledWithBackend) {
                    LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#alreadyCancelled#onPaymentComplete#status#"
                            + adyenResponse.getStatus() + "#msg#" + adyenResponse.getMessage());
                } else {
                    // Only the exact status "APPROVED" posts the success event; the response is
                    // sent to the backend for every status.
                    if(adyenResponse.getStatus().equals("APPROVED")) CoreState.getBus().post(new AdyenTransactionSuccessfulEvent());

                    // For example, status "ERROR" with the message "Not Authorized" logs the
                    // merchant out before the response is sent.
                    if(isNotAuthorizedError(adyenResponse) || isForceError(adyenResponse)) {
                        logout();
                    }

                    // Sends whatever finalizeSignature stored during this payment, or null if no
                    // signature was confirmed.
                    mAdyenCheckoutHelper.sendTxGwAdyenResponseRequest(adyenResponse, mSignatureData);
                }
            }

            @Override
            public void onError(AdyenError adyenError) {
                Log.e("Error during the payment: " + adyenError.getMessage());
                // Client errors become an ERROR response with code -1 and no signature data, so
                // the backend gets the same request as for a completed payment. Unlike the other
                // callbacks, this one ignores the cancel flag.
                mAdyenCheckoutHelper.sendTxGwAdyenResponseRequest(new AdyenResponse(TransactionListener.CompletedStatus.ERROR.toString(),
                        adyenError.getMessage(), -1, null), null);
            }
        });
    }

    public void clearPairedMiuraDevices() {
        mAdyenClient.clearPairedMiuraDevices();
    }

    private boolean isForceError(AdyenResponse adyenResponse) {
        return false;
    }

    private boolean isNotAuthorizedError(AdyenResponse adyenResponse) {
        // Plain substring checks: any status containing "ERROR" qualifies, together with a message
        // containing either phrase.
        return adyenResponse.getStatus().contains("ERROR") && (adyenResponse.getMessage().contains("Starting tx")
                || adyenResponse.getMessage().contains("Not Authorized"));
    }

    public void finalizeSignature(Bitmap signatureAsBitmap, JSONObject signatureAsJson) {
        mSignatureResponseHandler.confirmSignature(signatureAsBitmap);
        // Stored for onPaymentComplete, which sends it along with the payment response.
        mSignatureData = signatureAsJson;
    }

    public void abortSignature() {
        mSignatureResponseHandler.abortSignature();
    }

    public void cancelPaymentTask() {
        // Does nothing when no task exists yet or after reset.
        if(mPaymentTask != null) mPaymentTask.cancel();
    }

    public void resetCancel() {
        mWasCancelledWithBackend = false;
    }

    public void setCancelWithBackend(){
        mWasCancelledWithBackend = true;
    }

    public boolean wasCancelledWithBackend() {
        return mWasCancelledWithBackend;
    }

    public void setReaders(List<Reader> readers) {
        mReaders = readers;
    }

    /**
     * Call between payments: clears the cancel flag and the per-payment fields, while the
     * logged-in client stays.
     */
    public void reset() {
        resetCancel();
        resetPaymentData();
    }

    //PRIVATE METHODS
    private void resetPaymentData() {
        mSignatureResponseHandler = null;
        mSignatureData = null;
        mPaymentTask = null;
        mReaders = null;
    }

    public interface LoginCompleteListener {

        void onSuccess();

        void onError();
    }
}
