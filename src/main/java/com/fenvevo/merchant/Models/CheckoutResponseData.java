package com.fenvevo.merchant.Models;

import java.io.Serializable;

/**
 * The "checkout" object of a transaction gateway checkout: the app and id that later requests
 * refer to, and the public key for manual entry.
 */
public class CheckoutResponseData implements Serializable {

    private String mApp;
    private String mId;
    private String mPublicKey;

    public String getApp() {
        return mApp;
    }

    public void setApp(String app) {
        mApp = app;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }
}
