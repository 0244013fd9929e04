/*
 * Reverses payments left in an in-progress state. When online and the POS URL check passes, it
 * loads payments whose states are in Util.getInProgressStateNames(). For each one it builds refund
 * data marked as a technical reversal, with a localized reason, and sends it as a "cancelOrRefund"
 * call. On a response, it stores the payment as tender state ERROR and processing state Reversed,
 * with the returned PSP reference as its tid. Completion only logs an event.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.R;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.List;

public class TechnicalReversalTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = "adyen-lib-" + TechnicalReversalTask.class.getSimpleName();
    private Context context;

    public TechnicalReversalTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return reverseInitiatedTransactions(params);
    }

    protected Void reverseInitiatedTransactions(Void... params) {
        LogDiagnose.logEvent(LOG_TAG, "Technical reversal task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        List<Payment> initiatedTransaction;
        try {
            if(UrlPostClient.isNetworkAvailable(context) && UrlPostClient.checkUrl(Constants.getPosUrl(), false)) {
                initiatedTransaction = InitiatedTransactionDAO.getInstance().findByStates(Util.getInProgressStateNames(), false);
                if(initiatedTransaction != null){
                    for (Payment ip : initiatedTransaction) {
                        RefundData data = Util.buildRefundData(ip);
                        data.setTechnicalReversal(true);
                        // The reason string is looked up by resource name at run time. If the name
                        // is missing, getIdentifier returns 0 and getString throws
                        // Resources.NotFoundException, which the catch below logs, ending the
                        // pass.
                        data.setReason(context.getResources().getString(context.getResources().getIdentifier("transaction_refund_technical_reversal", "string", context.getPackageName())));

                        ModificationResponse d = RunCancelOrRefundPosPayment.performCancelOrRefund(context, "cancelOrRefund", data);
                        if (d != null) {
                            // Any non-empty note returns from the method at once, 401 or not, so
                            // payments later in the list are not attempted in this run.
                            if(!Text.isEmpty(d.getNote())){
                                LogDiagnose.logEvent(LOG_TAG, String.format("Refund failed: %s", data), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
                                if ("HTTP Status 401".equalsIgnoreCase(d.getNote())){
                                    return null;
                                } else {
                                    return null;
                                }
                            } else if(d.getResponse() != null) {
                                LogDiagnose.logEvent(LOG_TAG, String.format("Refund submitted: %s", data), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

                                // Only payments that get a response are rewritten; a null reply
                                // leaves the payment in its in-progress state for the next run.
                                ip.setTenderState(TenderStates.ERROR.name());
                                ip.setProcessingState(ProcessingState.Reversed.name());
                                InitiatedTransaction ipMod = InitiatedTransaction.fromPayment(ip);
                                ipMod.setSessionId(ipMod.getSessionId());
                                // The tid is replaced with the PSP reference from the modification
                                // reply before saving.
                                ipMod.setTid(d.getPspReference());
                                InitiatedTransactionDAO.getInstance().save(ipMod);
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            // An exception is logged and ends the pass for the remaining payments.
            LogDiagnose.logException(LOG_TAG, "", e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        notifyReversalCompleted(param);
    }

    protected void notifyReversalCompleted(Void param) {
        LogDiagnose.logEvent(LOG_TAG, "Technical reversal task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        super.onPostExecute(param);
    }
}
