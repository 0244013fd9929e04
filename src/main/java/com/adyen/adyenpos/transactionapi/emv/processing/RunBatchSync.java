/*
 * Sends a prepared batch sync request to the sync service under the batchSync operation and does
 * not look at the reply. Any exception is logged and swallowed, so execute returns normally either
 * way, and both log lines are written.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.BatchSyncRequest;
import com.adyen.library.util.LogDiagnose;

/**
 * Submits closed batches to the provider's sync service (batchSync).
 */
public class RunBatchSync {
    private static final String logTag = "adyen-lib-" + RunBatchSync.class.getSimpleName();

    public static void execute(BatchSyncRequest request, Context context) {
        Log.i(logTag, "run BatchSync started");
        try {
            RunSoapRequest.exchangeWithSyncService("batchSync", request.toXml(), context);
        } catch (Exception e) {
            LogDiagnose.logError(logTag, "", e, false);
        }
        Log.i(logTag, "run BatchSync completed");
    }
}
