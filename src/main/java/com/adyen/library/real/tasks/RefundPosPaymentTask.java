/*
 * Submits one refund as a "scheduleRefund" call through RunCancelOrRefundPosPayment, after
 * checking the network and the POS URL. A response without a note saves the refund as SUBMITTED
 * and returns OK. A note or an empty reply returns an error status, with a REFUND_NOT_SCHEDULED
 * event logged. When offline, the refund is saved as PENDING for RefundPedingPaymentTask and
 * QUEUED is returned. onPostExecute passes the status to notifyPosRefundComplete, which gives the
 * optional listener a matching message.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.R;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

public class RefundPosPaymentTask extends AsyncTask<Object, Void, RefundCompleteListener.CompletedStatus> {
    private static final String LOG_TAG = "adyen-lib-" + RefundPosPaymentTask.class.getSimpleName();
    private RefundCompleteListener listener = null;
    private Context context = null;

    public RefundPosPaymentTask(Context context, RefundCompleteListener refundCompleteListener) {
        this.listener = refundCompleteListener;
        this.context = context;
    }

    @Override
    protected RefundCompleteListener.CompletedStatus doInBackground(Object... params) {
        return runPosRefund(params);
    }

    /**
     * params[0] must be a RefundData; an empty array or another type throws before any request is
     * sent. Every path returns a non-null status.
     */
    protected RefundCompleteListener.CompletedStatus runPosRefund(Object... params){
        LogDiagnose.logEvent(LOG_TAG, "Refund payment task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        RefundData refundData = (RefundData) params[0];
        RefundCompleteListener.CompletedStatus completedStatus = null;
        if(UrlPostClient.isNetworkAvailable(context) && UrlPostClient.checkUrl(Constants.getPosUrl(), false)) {
            ModificationResponse d = RunCancelOrRefundPosPayment.performCancelOrRefund(context, "scheduleRefund", refundData);
            if (d != null) {
                // Text.isEmpty means an empty note is not treated as failure here, so a reply with
                // an empty note and a response still counts as submitted.
                if(!Text.isEmpty(d.getNote())){
                    LogDiagnose.logEvent(LOG_TAG, String.format("Refund failed: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
                    // Only the exact text "HTTP Status 401", case ignored, maps to
                    // ERROR_BADCREDENTIALS; any other note gives ERROR.
                    if ("HTTP Status 401".equalsIgnoreCase(d.getNote())){
                        completedStatus = RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS;
                    } else {
                        completedStatus = RefundCompleteListener.CompletedStatus.ERROR;
                    }
                } else if(d.getResponse() != null) {
                    // The refund is saved only on this success path or on the offline path below;
                    // a failed submission is not stored.
                    refundData.setStatus(RefundData.Status.SUBMITTED);
                    RefundDAO.getInstance().save(refundData);
                    LogDiagnose.logEvent(LOG_TAG, String.format("Refund submitted: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
                    completedStatus = RefundCompleteListener.CompletedStatus.OK;
                }
            }
            // When d is null, or when it has neither a note nor a response, the refund is not
            // confirmed: ERROR is returned and the refund is not saved.
            if(completedStatus == null) {
                LogDiagnose.logEvent(LOG_TAG, String.format("Refund failed: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
                completedStatus = RefundCompleteListener.CompletedStatus.ERROR;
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
        notifyPosRefundComplete(completedStatus);
    }

    /**
     * Any status other than QUEUED, OK or ERROR_BADCREDENTIALS is reported as ERROR with the
     * failure message. With no listener, only the log lines are written.
     */
    protected void notifyPosRefundComplete(RefundCompleteListener.CompletedStatus status) {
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
