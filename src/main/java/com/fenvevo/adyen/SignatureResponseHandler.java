package com.fenvevo.adyen;

import android.graphics.Bitmap;

/**
 * Answers a signature request of the terminal. Exactly one of the methods is meant to be called.
 */
public interface SignatureResponseHandler {

    void confirmSignature(Bitmap signatureImage);

    void abortSignature();

    void declineSignature(Bitmap signatureImage);
}
