/*
 * Submits one refund in the background. When the network is available and the payment URL check
 * passes, it sends the refund through RunRefundPayment. If the reply has no note but does have a
 * response, the refund is saved as SUBMITTED. Otherwise the refund is saved as PENDING, which
 * RefundPedingPaymentTask later picks up. The resulting status goes through notifyRefundComplete
 * to the optional listener with a matching message.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunRefundPayment;
import com.adyen.library.R;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;

public class RefundPaymentTask extends AsyncTask<Object, Void, RefundCompleteListener.CompletedStatus> {
    private static final String LOG_TAG = "adyen-lib-" + RefundPaymentTask.class.getSimpleName();
    private RefundCompleteListener listener = null;
    private Context context = null;

    public RefundPaymentTask(Context context, RefundCompleteListener refundCompleteListener) {
        this.listener = refundCompleteListener;
        this.context = context;
    }

    @Override
    protected RefundCompleteListener.CompletedStatus doInBackground(Object... params) {
        return runRefund(params);
    }

    /**
     * params[0] must be a RefundData; an empty array throws ArrayIndexOutOfBoundsException, and
     * another type throws ClassCastException. Every path sets a non-null status.
     */
    protected RefundCompleteListener.CompletedStatus runRefund(Object... params){
        RefundData refundData = (RefundData) params[0];
        Log.i(LOG_TAG, "doInBackground started");
        RefundCompleteListener.CompletedStatus completedStatus = null;
        // The payment URL is checked here, while the other refund tasks check the POS URL.
        if(UrlPostClient.isNetworkAvailable(context) && UrlPostClient.checkUrl(Constants.getPaymentUrl(), false)) {
            ModificationResponse d = RunRefundPayment.refundPayment(context, refundData);
            if (d != null) {
                // Any non-null note counts as failure, even an empty one. Only the exact text
                // "HTTP Status 401", case ignored, maps to ERROR_BADCREDENTIALS.
                if(d.getNote() != null) {
                    if ("HTTP Status 401".equalsIgnoreCase(d.getNote())){
                        completedStatus = RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS;
                    } else {
                        completedStatus = RefundCompleteListener.CompletedStatus.ERROR;
                    }
                } else if(d.getResponse() != null){
                    // This is the only branch that leaves completedStatus null, so only a response
                    // without a note is logged as submitted and returned as OK.
                    refundData.setStatus(RefundData.Status.SUBMITTED);
                    RefundDAO.getInstance().save(refundData);
                } else {
                    completedStatus = RefundCompleteListener.CompletedStatus.ERROR;
                }
            } else {
                completedStatus = RefundCompleteListener.CompletedStatus.ERROR;
            }
            // ERROR is returned when d is null, or when it has neither a note nor a response.
            // The refund is not saved in those cases.
            if(completedStatus == null) {
                LogDiagnose.logEvent(LOG_TAG, String.format("Refund submitted: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
                completedStatus = RefundCompleteListener.CompletedStatus.OK;
            }
        } else {
            // no connection: queue the refund for later
            refundData.setStatus(RefundData.Status.PENDING);
            RefundDAO.getInstance().save(refundData);
            LogDiagnose.logEvent(LOG_TAG, String.format("Refund queued: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
            completedStatus = RefundCompleteListener.CompletedStatus.QUEUED;
        }
        return completedStatus;
    }

    @Override
    protected void onPostExecute(RefundCompleteListener.CompletedStatus completedStatus) {
        notifyRefundComplete(completedStatus);
    }

    /**
     * Maps the status to a message string. Any status other than QUEUED, OK or
     * ERROR_BADCREDENTIALS is reported as ERROR. With no listener, only the log lines are written.
     */
    protected void notifyRefundComplete(RefundCompleteListener.CompletedStatus status) {
        LogDiagnose.logEvent(LOG_TAG, "Refund payment task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        LogDiagnose.log(LOG_TAG, String.format("refundCompleteListener.onRefundComplete: %s", status), false);
        if (listener != null) {
            if (RefundCompleteListener.CompletedStatus.QUEUED == status) {
                listener.onRefundComplete(RefundCompleteListener.CompletedStatus.QUEUED, context.getString(R.string.transaction_refund_queued));
            } else if (RefundCompleteListener.CompletedStatus.OK == status) {
                listener.onRefundComplete(RefundCompleteListener.CompletedStatus.OK, context.getString(R.string.transaction_refund_submitted));
            } else if (RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS == status) {
                listener.onRefundComplete(RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS, context.getString(R.string.error_bad_credentials));
            } else {
                listener.onRefundComplete(RefundCompleteListener.CompletedStatus.ERROR, context.getString(R.string.transaction_refund_error_fail));
            }
        }
        super.onPostExecute(status);
    }
}
