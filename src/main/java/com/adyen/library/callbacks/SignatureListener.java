package com.adyen.library.callbacks;

public interface SignatureListener {

    /**
     * Called on the transaction's worker thread; blocks until the app has an answer.
     */
    SignatureResponse onSignatureRequested(SignatureRequest signatureRequest);

    void onSignatureTimedOut();
}
