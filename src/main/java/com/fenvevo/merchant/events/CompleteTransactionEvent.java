/*
 * Immutable record of how a transaction ended: its id, its status, optional result JSON, and an
 * optional error message and code. The shorter constructors chain into the full one and leave the
 * JSON null, the message null and the code zero. Only the SUCCESSFUL status makes isSuccessful
 * true.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteTransactionEvent {

    private final TransactionStatus mStatus;
    private final String mTxId;
    private final String mJson;
    private final String mErrorMessage;
    private final int mErrorCode;

    public CompleteTransactionEvent(String txId, TransactionStatus status) {
        this(txId, status, null /* json */);
    }

    public CompleteTransactionEvent(String txId, TransactionStatus status, String json) {
        this(txId, status, json/* json */, null/* errorMessage */,0/* errorCode */);
    }

    /***
     * Extended CompleteTransactionEvent that may also contain information about why the payment failed.
     */
    public CompleteTransactionEvent(String txId, TransactionStatus status, String json, String errorMessage, int errorCode) {
        mTxId = txId;
        mStatus = status;
        mJson = json;
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    public boolean isSuccessful() {
        return mStatus == TransactionStatus.SUCCESSFUL;
    }

    public TransactionStatus getStatus() {
        return mStatus;
    }

    public String getTransactionId() {
        return mTxId;
    }

    public String getResultJson() {
        return mJson;
    }

    /**
     * Parses the JSON again on every call. It returns true only when the JSON is an object with an
     * array under "screens". Null JSON, malformed JSON, or a "screens" value that is not an array
     * all give false.
     */
    public boolean hasScreens() {
        try {
            return mJson != null && new JSONObject(mJson).optJSONArray("screens") != null;
        } catch (JSONException e) {
            return false;
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
