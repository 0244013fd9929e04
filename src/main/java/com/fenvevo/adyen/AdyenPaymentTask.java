/*
 * Runs a single card payment on the task executor and relays the library callbacks to the caller's
 * listener through the callback executor. startAsync may be called only once. It wraps the
 * caller's listener so that completion and error both run cleanAndFinish before the caller hears
 * of them. runPaymentTask checks that the terminal is boarded and the default terminal connected,
 * turns on eager Bluetooth connection and starts the payment. cancel reaches the controller at
 * most once and only before the task has finished.
 */
package com.fenvevo.adyen;

import android.graphics.Bitmap;

import com.adyen.library.callbacks.SignatureRequest;
import com.fenvevo.adyen.utils.BitmapUtils;
import com.fenvevo.adyen.utils.DecimalUtils;
import com.fenvevo.android.logging.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdyenPaymentTask implements PaymentTask
{
    /**
     * Maximum signature side size in pixels.
     */
    private static final int SIGNATURE_BITMAP_MAX_SIDE_SIZE = 500;

    /**
     * isStarted guards startAsync, isCanceled makes cancel act once and is read before the payment
     * starts, and isFinished is set by cleanAndFinish so that a late cancel is ignored.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);
    private AtomicBoolean isCanceled = new AtomicBoolean(false);
    private AtomicBoolean isFinished = new AtomicBoolean(false);
    private final String mDeviceAddress;
    private final PaymentRequest mPaymentRequest;
    private final AdyenLibraryController mAdyenLibraryController;
    private final Executor mTaskExecutor;
    private final Executor mCallbackExecutor;

    AdyenPaymentTask(String deviceAddress,
            PaymentRequest paymentRequest,
            AdyenLibraryController adyenLibraryController,
            Executor taskExecutor,
            Executor callbackExecutor)
    {
        this.mDeviceAddress = deviceAddress;
        this.mPaymentRequest = paymentRequest;
        this.mAdyenLibraryController = adyenLibraryController;
        this.mTaskExecutor = taskExecutor;
        this.mCallbackExecutor = callbackExecutor;
    }

    @Override
    public void startAsync(final PaymentListener listener) {
        // getAndSet makes the check and the mark one atomic step, so of two concurrent calls
        // exactly one proceeds and the other throws.
        if (isStarted.getAndSet(true)) {
            throw new IllegalStateException("The task has been started already."
                    + " Cannot run start the same task twice");
        }
        final PaymentListener internalPaymentListener = new PaymentListener() {
            @Override
            public void onPaymentComplete(final AdyenResponse adyenTransaction) {
                mCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Runs before the caller is told, so by the time onPaymentComplete runs,
                        // eager connection is off and cancel no longer reaches the controller.
                        cleanAndFinish();
                        listener.onPaymentComplete(adyenTransaction);
                    }
                });
            }

            @Override
            public void onPaymentProgressStateChanged(final PaymentProgressState paymentProgressState) {
                mCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        listener.onPaymentProgressStateChanged(paymentProgressState);
                    }
                });
            }

            @Override
            public void onSignatureRequested(final SignatureResponseHandler signatureHandler,
                    final SignatureRequest signatureRequest) {
                mCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The signature request takes a second hop onto the callback executor
                        // inside handleSignatureRequest before it reaches the caller.
                        handleSignatureRequest(listener, signatureHandler, signatureRequest);
                    }
                });
            }

            @Override
            public void onError(final AdyenError error) {
                mCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        cleanAndFinish();
                        listener.onError(error);
                    }
                });
            }
        };
        mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runPaymentTask(internalPaymentListener);
            }
        });
    }

    @Override
    public void cancel() {
        // Only the first call can pass, and only while no completion or error has been delivered.
        // A cancel that arrives before runPaymentTask reaches its isCanceled check makes the task
        // complete with a CANCELLED response without starting a payment.
        if (!isCanceled.getAndSet(true) && !isFinished.get()) {
            mAdyenLibraryController.cancelCurrentTransaction();
        }
    }

    private void runPaymentTask(PaymentListener paymentListener) {
        Log.d("Initiate Payment : " + mPaymentRequest);

        AdyenTerminalData terminalData = null;
        Iterable<AdyenTerminalData> boardedTerminals = mAdyenLibraryController.getBoardedTerminals();
        // terminalData stays null if no boarded terminal has this ID; it is used only in the log
        // line below.
        for (AdyenTerminalData terminal : boardedTerminals) {
            if (terminal.getId().equals(mDeviceAddress)) {
                terminalData = terminal;
                break;
            }
        }
        // These early errors go through the wrapping listener, so cleanAndFinish still runs and
        // disables eager connection even though it was not enabled on this path.
        if (!mAdyenLibraryController.isTerminalBoarded(mDeviceAddress)) {
            paymentListener.onError(new AdyenError(AdyenError.Status.TERMINAL_ERROR, "Device has to be register before " + "running a payment task."));
            return;
        }
        if (!mAdyenLibraryController.isDefaultTerminalConnected()) {
            paymentListener.onError(new AdyenError(AdyenError.Status.BTLE_ERROR, "Device is not connected"));
            return;
        }
        // Enabled only after both checks pass. The CANCELLED path below, and the wrapper's
        // completion and error callbacks, turn it off again through cleanAndFinish.
        mAdyenLibraryController.enableBtEagerConnection();
        if (!isCanceled.get()) {
            Log.d("Adyen transaction started with terminal " + terminalData);
            Log.v("Adyen lib version : " + mAdyenLibraryController.getLibraryVersion());
            mAdyenLibraryController.doPayment(DecimalUtils.toCents(mPaymentRequest.getPaymentAmount()),
                    mPaymentRequest.getPaymentCurrency(),
                    mPaymentRequest.getPaymentIdentifier(),
                    paymentListener);
        } else {
            Log.d("Payment cancelled");
            paymentListener.onPaymentComplete(new AdyenResponse("CANCELLED"));
        }
    }


    /**
     * Shared by completion and error, and the only place isFinished is set.
     */
    private void cleanAndFinish() {
        mAdyenLibraryController.disableBtEagerConnection();
        isFinished.set(true);
    }

    private void handleSignatureRequest(final PaymentListener paymentListener,
            final SignatureResponseHandler signatureResponseHandler,
            final SignatureRequest signatureRequest) {

        // Adapts the library's handler before it reaches the caller: a confirmed image is scaled
        // to at most 500 pixels per side, and a declined one is passed on as it is.
        final SignatureResponseHandler signatureHandler = new SignatureResponseHandler() {
            @Override
            public void confirmSignature(Bitmap signatureImage)
            {
                // A null confirmation first aborts the signature on the wrapped handler and then
                // throws to whoever called confirmSignature.
                if (signatureImage == null) {
                    NullPointerException nullPointerException = new NullPointerException(
                            "Signature image is null");
                    signatureResponseHandler.abortSignature();
                    throw nullPointerException;
                }
                Bitmap sizeReducedBitmap = BitmapUtils
                        .scaleBitmapIfNeeded(signatureImage, SIGNATURE_BITMAP_MAX_SIDE_SIZE);
                signatureResponseHandler.confirmSignature(sizeReducedBitmap);
            }

            @Override
            public void abortSignature() {
                signatureResponseHandler.abortSignature();
            }

            @Override
            public void declineSignature(Bitmap signatureImage) {
                // Unlike confirmSignature, a null declined image is only logged and is still
                // forwarded as a decline.
                if (signatureImage == null) {
                    Log.w("Declined signature image is null");
                    signatureResponseHandler.declineSignature(null);
                    return;
                }
                signatureResponseHandler.declineSignature(signatureImage);
            }
        };
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                paymentListener.onSignatureRequested(signatureHandler, signatureRequest);
            }
        });
    }
}
