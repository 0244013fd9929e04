/*
 * Reads the server's reply to a checkout, exposing ids, codes, the embedded transaction and the
 * checkout app data from the "result" object. Each instance getter checks isError first and
 * returns an empty string or null on an error reply instead of reading the result.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

public class rpcEventCheckout extends rpcEventGetTransactionStatus
        implements rpcEventReceiptDataResponse, rpcEventTransactionInfo {

    public rpcEventCheckout(final JSONObject jo) {
        super(jo);
    }

    /**
     * True only for the SUCCESSFUL code; any other code counts as not successful.
     */
    public static boolean checkTransactionStatus(final int transactionStatus) {
        return (transactionStatus == TransactionStatus.SUCCESSFUL.getCode());
    }

    @Override
    public String getServerTransactionId() {
        return isError() ? "" : jsonUtil.getString(getResultObject(), "server_transaction_id", "");
    }

    @Override
    public String getTransactionCode() {
        return isError() ? "" : jsonUtil.getString(getResultObject(), "transaction_code", "");
    }

    @Override
    public String getMerchantCode() {
        return isError() ? "" : jsonUtil.getString(getResultObject(), "merchant_code", "");
    }

    @Override
    public Transaction getTransaction() {
        // The transaction comes as a string inside the result; an empty value skips parsing, and a
        // parse failure is logged, both leaving null.
        Transaction transaction = null;
        if (!isError()) {
            final String transactionString = jsonUtil.getString(getResultObject(), "transaction", "");
            if (!TextUtils.isEmpty(transactionString)) {
                try {
                    transaction = JsonHelperFactory.getParser().parseModel(transactionString, Transaction.class);
                } catch (JsonParsingException e) {
                    Log.e("Unable to parse transaction object from " + this.getClass().getCanonicalName() + "event", e);
                }
            }
        }

        return transaction;
    }

    /**
     * Builds a new model from the result's "checkout" fields; only the public key passes an
     * explicit null default.
     */
    public CheckoutResponseData getCheckoutResponseData() {
        CheckoutResponseData data = null;
        if (!isError()) {
            data = new CheckoutResponseData();
            data.setApp(jsonUtil.getString(getResultObject(), "checkout.app"));
            data.setId(jsonUtil.getString(getResultObject(), "checkout.id"));
            data.setPublicKey(jsonUtil.getString(getResultObject(), "checkout.public_key", null));
        }
        return data;
    }

    /**
     * An error reply gives an empty string, not null.
     */
    public String getTxId() {
        return isError() ? "" : jsonUtil.getString(getResultObject(), "tx_id");
    }
}
