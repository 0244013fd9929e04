/*
 * Sends a prepared transaction sync request to the sync service under the transactionSync
 * operation and does not read the reply. Any exception is logged and swallowed, so execute always
 * returns normally, and both its start and completed log lines are written.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TransactionSyncRequest;
import com.adyen.library.util.LogDiagnose;

/**
 * Submits the transactions of batches to the provider's sync service (transactionSync).
 */
public class RunTransactionSync {
    private static final String logTag = "adyen-lib-" + RunTransactionSync.class.getSimpleName();

    public static void execute(TransactionSyncRequest request, Context context) {
        Log.i(logTag, "run TransactionSync started");
        try {
            RunSoapRequest.exchangeWithSyncService("transactionSync", request.toXml(), context);
        } catch (Exception e) {
            LogDiagnose.logError(logTag, "", e, false);
        }
        Log.i(logTag, "run TransactionSync completed");
    }
}
