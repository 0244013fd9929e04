/*
 * Turns the library's blocking signature callback into a PaymentListener request and waits for the
 * answer. onSignatureRequested hands the listener a SignatureResponseHandler, then blocks on a
 * one-count latch until a handler method counts it down or a three-minute timeout posted to the
 * main looper does. It then returns the SignatureResponse built in the meantime. Approval is set
 * true only when confirmSignature gets a non-null image. onSignatureTimedOut reports a transaction
 * error to the listener unless a handler method has already run.
 */
package com.fenvevo.adyen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.adyen.library.callbacks.SignatureListener;
import com.adyen.library.callbacks.SignatureRequest;
import com.adyen.library.callbacks.SignatureResponse;
import com.fenvevo.adyen.utils.BitmapUtils;
import com.fenvevo.android.logging.Log;

import java.util.concurrent.CountDownLatch;

final class AdyenSignatureListener implements SignatureListener
{
    /**
     * Quality on Bitmap's 0–100 scale, used only when the signature is sent as JPEG.
     */
    private static final int ADYEN_SIGNATURE_JPEG_QUALITY = 10;
    private static final int ADYEN_SIGNATURE_BACKGROUND = Color.WHITE;
    /**
     * 180 * 1000 ms is three minutes; when it passes, the latch is released and the response is
     * returned with no handler having set approval.
     */
    private static final long SIGNATURE_TIMEOUT_MILLIS = 180 * 1000;
    /**
     * Posting here makes the timeout runnable run on the main thread, whichever thread requested
     * the signature.
     */
    private final Handler mSignatureTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by any of the three handler methods and read by onSignatureTimedOut to decide whether to
     * report an error.
     */
    private boolean isSignatureProcessed;
    /**
     * One countDown releases await, and further ones do nothing.
     */
    private final CountDownLatch barrier = new CountDownLatch(1);
    private long mSignatureRequestCreatedAt;

    private Runnable mSignatureTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            barrier.countDown();
        }
    };

    private final PaymentListener mPaymentListener;


    public AdyenSignatureListener(PaymentListener paymentListener)
    {
        this.mPaymentListener = paymentListener;
    }


    @Override
    public SignatureResponse onSignatureRequested(SignatureRequest signatureRequest)
    {
        Log.v("Adyen - onSignatureRequested()");
        mSignatureRequestCreatedAt = System.nanoTime();

        final SignatureResponse signatureResponse = new SignatureResponse();
        // Resolved before the handler exists, so the handler and the decline path in the catch
        // compress with the same format.
        final Bitmap.CompressFormat compressFormat = resolveCompressFormat(signatureRequest.getMimeType());

        try
        {
            Log.d("Sending signature request");

            SignatureResponseHandler responseHandler = new SignatureResponseHandler()
            {
                @Override
                public void confirmSignature(Bitmap signatureImage)
                {
                    isSignatureProcessed = true;
                    if (signatureImage != null)
                    {
                        byte[] compressSignature = compressSignature(signatureImage, compressFormat);
                        signatureResponse.setSignatureData(compressSignature);
                        signatureResponse.setApproved(true);
                    }
                    else
                    {
                        signatureResponse.setApproved(false);
                    }
                    isSignatureProcessed = true;
                    barrier.countDown();
                    mSignatureTimeoutHandler.removeCallbacks(mSignatureTimeoutRunnable);
                }

                @Override
                public void abortSignature()
                {
                    isSignatureProcessed = true;
                    signatureResponse.setApproved(false);
                    barrier.countDown();
                    mSignatureTimeoutHandler.removeCallbacks(mSignatureTimeoutRunnable);
                }

                @Override
                public void declineSignature(Bitmap signatureImage)
                {
                    // The declined image is not used here; on a decline, an image reaches the
                    // response only through AdyenSignatureDeclineError in the catch below.
                    isSignatureProcessed = true;
                    signatureResponse.setApproved(false);
                    barrier.countDown();
                    mSignatureTimeoutHandler.removeCallbacks(mSignatureTimeoutRunnable);
                }
            };
            // The listener runs on this thread before the timeout is posted. If it answers inline,
            // its removeCallbacks comes first, so the timeout is still posted and later only
            // counts down the already released latch.
            mPaymentListener.onSignatureRequested(responseHandler, signatureRequest);
            //Let's have a timeout.
            mSignatureTimeoutHandler.postDelayed(mSignatureTimeoutRunnable,
                    SIGNATURE_TIMEOUT_MILLIS);
            barrier.await();
        }
        catch (Throwable e)
        {
            // Any throwable, including an interrupt during await(), ends with the setApproved(false) call.
            // Only a decline error attaches its compressed image first.
            if (e instanceof AdyenSignatureDeclineError)
            {
                byte[] compressedSignatureImage = compressSignature(
                        ((AdyenSignatureDeclineError) e).getSignatureImage(), compressFormat);
                signatureResponse.setSignatureData(compressedSignatureImage);
            }
            signatureResponse.setApproved(false);
        }
        return signatureResponse;
    }

    @Override
    public void onSignatureTimedOut()
    {
        mSignatureTimeoutHandler.removeCallbacks(mSignatureTimeoutRunnable);
        if (!isSignatureProcessed)
        {
            // Nanoseconds divided by 1_000 give microseconds, e.g. 2_500_000_000 ns becomes
            // 2_500_000; the number is appended without a unit.
            long microsPassedSinceRequest = (System.nanoTime() - mSignatureRequestCreatedAt)
                    / 1_000;
            AdyenError timeoutError = new AdyenError(AdyenError.Status.TRANSACTION_ERROR,
                    "Adyen timeout on signature request after " + microsPassedSinceRequest);
            mPaymentListener.onError(timeoutError);
        }
    }

    private byte[] compressSignature(Bitmap bitmap, Bitmap.CompressFormat compressFormat)
    {
        // For JPEG the bitmap is first passed with ADYEN_SIGNATURE_BACKGROUND to
        // createBitmapWithBackground, then compressed at quality 10; other formats go to the
        // two-argument compressBitmap.
        if (compressFormat == Bitmap.CompressFormat.JPEG)
        {
            Bitmap compressBitmap = BitmapUtils
                    .createBitmapWithBackground(bitmap, ADYEN_SIGNATURE_BACKGROUND);
            return BitmapUtils
                    .compressBitmap(compressBitmap, Bitmap.CompressFormat.JPEG, ADYEN_SIGNATURE_JPEG_QUALITY);
        }
        return BitmapUtils.compressBitmap(bitmap, compressFormat);
    }


    /**
     * Matches case-insensitively, and a null or unknown type falls back to JPEG; e.g. "IMAGE/PNG"
     * gives PNG and "image/gif" gives JPEG.
     */
    private Bitmap.CompressFormat resolveCompressFormat(String mimeType)
    {
        if ("image/jpeg".equalsIgnoreCase(mimeType))
        {
            return Bitmap.CompressFormat.JPEG;
        }
        if ("image/png".equalsIgnoreCase(mimeType))
        {
            return Bitmap.CompressFormat.PNG;
        }
        if ("image/webp".equalsIgnoreCase(mimeType))
        {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }
}
