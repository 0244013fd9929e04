/*
 * Retries refunds stored as PENDING. When online and the POS URL check passes, it finds each
 * refund's original payment, rebuilds refund data from that payment, and sends it as a
 * "scheduleRefund" call. Refunds that get a response are saved as SUBMITTED. The result is always
 * null, and completion only logs an event.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.Payment;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.List;

public class RefundPedingPaymentTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = "adyen-lib-" + RefundPedingPaymentTask.class.getSimpleName();
    private Context context = null;

    public RefundPedingPaymentTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return refundPendingPayments(params);
    }

    protected Void refundPendingPayments(Void... params){
        LogDiagnose.logEvent(LOG_TAG, "Refund PENDING payments task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        // Any exception is logged and ends the pass, so refunds after the failing one wait for the
        // next run.
        try {
            if(UrlPostClient.isNetworkAvailable(context) && UrlPostClient.checkUrl(Constants.getPosUrl(), false)) {
                List<RefundData> pendingRefunds = RefundDAO.getInstance().findByStatus(RefundData.Status.PENDING);
                if(pendingRefunds != null){
                    LogDiagnose.log(LOG_TAG, String.format("pending refunds : %s", pendingRefunds.size()), false);
                    for(RefundData r : pendingRefunds){
                        Payment p = null;
                        // The PSP reference takes precedence, and the tender reference is tried
                        // only when it is empty. A refund with neither, or with no matching
                        // payment, is skipped and stays PENDING.
                        if(!Text.isEmpty(r.getPspReference())){
                            p = InitiatedTransactionDAO.getInstance().findByPspReference(r.getPspReference());
                        } else if(!Text.isEmpty(r.getTenderReference())){
                            p = InitiatedTransactionDAO.getInstance().findByTenderReference(r.getTenderReference());
                        }
                        if(p != null){
                            // The stored id, amount and currency replace the rebuilt values, so
                            // the amount sent and the id of the saved row come from the stored
                            // refund rather than from the payment.
                            RefundData data = Util.buildRefundData(p);
                            data.setId(r.getId());
                            data.setAmount(r.getAmount());
                            data.setCurrency(r.getCurrency());
                            ModificationResponse resp = RunCancelOrRefundPosPayment.performCancelOrRefund(context, "scheduleRefund", data);
                            // A null reply or one without a response leaves the stored refund
                            // PENDING, to be tried again the next time this task runs.
                            if (resp != null && resp.getResponse() != null) {
                                data.setStatus(RefundData.Status.SUBMITTED);
                                RefundDAO.getInstance().save(data);
                            }
                        }
                    }
                } else {
                    LogDiagnose.log(LOG_TAG, "no pending refunds", false);
                }
            }
        } catch (Exception e){
            LogDiagnose.logException(LOG_TAG, "", e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        notifyPendingCompleted(param);
    }

    protected void notifyPendingCompleted(Void param) {
        LogDiagnose.logEvent(LOG_TAG, "Refund PENDING payments task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        super.onPostExecute(param);
    }
}
