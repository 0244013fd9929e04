/*
 * Reads transaction status replies: the checkout transaction id as text or number, the status code
 * mapped to TransactionStatus, and the embedded transaction parsed into a model.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

public class rpcEventGetTransactionStatus extends rpcEvent implements rpcEventTransactionInfo {

    public rpcEventGetTransactionStatus(final JSONObject jo) {
        super(jo);
    }

    public String getCheckoutTransactionId() {
        return jsonUtil.getString(getResultObject(), "transaction_id", "");
    }

    /**
     * Passes -1 as the default for a missing "transaction_id"; unlike getTransaction, the id and
     * status getters don't check isError.
     */
    public int getCheckoutTransactionIdAsInt() {
        return jsonUtil.getInt(getResultObject(), "transaction_id", -1);
    }

    public TransactionStatus getTransactionStatus() {
        // A missing status passes -1 to TransactionStatus.valueOf, which decides what that code
        // maps to.
        return TransactionStatus.valueOf(jsonUtil.getInt(getResultObject(), "status", -1));
    }

    @Override
    public Transaction getTransaction() {
        // The transaction travels as a JSON string inside the result; an error reply, an empty
        // value or a logged parse failure all yield null.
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
}
