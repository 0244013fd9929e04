/*
 * Runs a background sync pass on an AsyncTask. When the library is idle, it starts the
 * technical-reversal and pending-refund tasks, runs a sync action with the merchant code from
 * Preferences, and, if the library says the device needs syncing, connects to the default device
 * and synchronises it. Progress and failures go to the optional listener as they happen. Failures
 * are also folded into two flags, error and timeout, which runSync turns into one CompletedStatus.
 * onPostExecute passes that status to notifyCompleted, which logs it and reports it to the
 * listener with a message.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncAction;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.PspSyncListener;
import com.adyen.library.R;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.io.IOException;

public class PspSyncTask extends AsyncTask<Void, Void, PspSyncListener.CompletedStatus> {
    private static final String LOG_TAG = "adyen-lib-" + PspSyncTask.class.getSimpleName();
    /**
     * May be null; every listener call in this class is guarded, so the task also runs with no
     * listener.
     */
    private PspSyncListener listener = null;
    private Context context = null;

    public PspSyncTask(Context context, PspSyncListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after the task is cancelled, so a cancelled
     * run reports onCancelled and never onPspSyncComplete.
     */
    @Override 
    protected void onCancelled() {
        Log.i(LOG_TAG, "PSP sync cancelled");
        if (listener != null) {
            listener.onCancelled();
        }
        super.onCancelled();
    }

    @Override
    protected PspSyncListener.CompletedStatus doInBackground(Void... voids) {
        return runSync(voids);
    }

    /**
     * The varargs are not read. Each failing step sets a flag but does not stop later steps.
     * Example: connectDevice throws IOException (timeout), then the device sync returns a
     * non-Successful status (error), so the result is COMPLETED_TIMEOUT_ERROR.
     */
    protected PspSyncListener.CompletedStatus runSync(Void... voids){
        LogDiagnose.logEvent(LOG_TAG, "PSP sync task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        boolean error = false;
        boolean timeout = false;
        AdyenLibraryInterface lib = null;
        try {
            lib = LibraryReal.getLib();

            // If the task is already cancelled, there is no library, or a transaction, device
            // registration or discovery is running, the whole sync is skipped without setting a
            // flag. The result is then COMPLETED unless the catch below sets error.
            if(!isCancelled() && lib != null && !lib.isTransactionRunning()
                    && !lib.isDeviceRegistrationRunning() && !lib.isDiscovering()) {

                // Both tasks run as separate AsyncTasks through Util.executeTask; their outcome
                // does not feed into this task's status.
                Util.executeTask(new TechnicalReversalTask(context));
                Util.executeTask(new RefundPedingPaymentTask(context));

                SyncActionResponse response = null;
                // first sync with the PSP:
                if (listener != null) {listener.onProgress(PspSyncListener.ProcessStatus.SYNCACTION,
                        context.getString(R.string.transaction_state_device_syncing_sync_adyen));
                }
                Preferences pref = new Preferences(context);
                response = RunSyncAction.runSyncAction(pref.getDeviceMerchantCode(), context);
                // A null response or a non-empty error message marks error but does not stop the
                // device step below.
                if (response == null || !Text.isEmpty(response.getErrorMessage())){
                    if (listener != null) {listener.onProgress(PspSyncListener.ProcessStatus.ERROR_SYNCACTION,
                            context.getString(R.string.transaction_state_device_syncing_error_sync_adyen));
                    }
                    error = true;
                }

                // check if the device needs to be synced
                if(lib.needsToSyncDevice()){
                    try {
                        // attempt to connect with the device
                        if (listener != null) {listener.onProgress(PspSyncListener.ProcessStatus.IDENTIFY,
                                context.getString(R.string.transaction_state_device_syncing_identify));
                        }
                        // Failures to connect count as timeout rather than error.
                        lib.connectDevice();
                    } catch (IOException e) {
                        LogDiagnose.logException(LOG_TAG, "", e, false);
                        if (listener != null) {listener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY, Util.stripExceptionPrefix(e.getMessage()));}
                        timeout = true;
                    } catch (NoDefaultDeviceException e) {
                        Log.i(LOG_TAG, "No Default Device Found");
                        if (listener != null) {listener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY, Util.stripExceptionPrefix(e.getMessage()));}
                        timeout = true;
                    }
                    // then try to sync with the device
                    if (listener != null) {
                        // The device sync is attempted even when the connect attempt above failed.
                        listener.onProgress(PspSyncListener.ProcessStatus.SYNCDEVICE,
                                context.getString(R.string.transaction_state_device_syncing_sync_device));
                    }
                    SyncDeviceResponse syncDeviceResponse = null;
                    try {
                        syncDeviceResponse = RunSyncDevice.synchronise(lib.getDefaultDeviceInfo(), context);
                        // A null response or any status other than Successful marks error. A
                        // NoDefaultDeviceException from getDefaultDeviceInfo marks timeout
                        // instead.
                        if(syncDeviceResponse == null || SynchroniseResponse.SynchroniseStatus.Successful != syncDeviceResponse.getStatus()){
                            if (listener != null) {listener.onProgress(PspSyncListener.ProcessStatus.ERROR_SYNCDEVICE,
                                    context.getString(R.string.transaction_state_device_syncing_error_sync_device));
                            }
                            error = true;
                        }
                    } catch (NoDefaultDeviceException e) {
                        LogDiagnose.logException(LOG_TAG, "", e, false);
                        if (listener != null) {listener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY, Util.stripExceptionPrefix(e.getMessage()));}
                        timeout = true;
                    }
                } else {
                    Log.i(LOG_TAG, "PSP sync device skipped !");

                }
            }

            // This runs whenever a library exists, including when the sync steps were skipped
            // because the library was busy.
            if(lib != null) {
                // check if update is available and sync debug logs
                lib.checkConfigUpdateAvailable();
                lib.syncLogs();
            }
        } catch (NotYetRegisteredException e) {
            // A NotYetRegisteredException from any library call in the try marks error and skips
            // whatever steps remain; the timeout flag keeps its value.
            LogDiagnose.logException(LOG_TAG, "", e, false);
            error = true;
        }
        // Both flags give COMPLETED_TIMEOUT_ERROR, error alone gives COMPLETED_ERROR, timeout
        // alone gives COMPLETED_TIMEOUT, and neither gives COMPLETED.
        return ((timeout & error) ? PspSyncListener.CompletedStatus.COMPLETED_TIMEOUT_ERROR
                : ((error) ? PspSyncListener.CompletedStatus.COMPLETED_ERROR
                    : ((timeout) ? PspSyncListener.CompletedStatus.COMPLETED_TIMEOUT
                        : PspSyncListener.CompletedStatus.COMPLETED)));
    }

    @Override
    protected void onPostExecute(PspSyncListener.CompletedStatus param) {
        notifyCompleted(param);
    }

    /**
     * Only COMPLETED gets the completed message; every other status, including COMPLETED_TIMEOUT,
     * is reported with the error-identify message. The status itself is passed on unchanged.
     */
    protected void notifyCompleted(PspSyncListener.CompletedStatus status) {
        LogDiagnose.logEvent(LOG_TAG, "PSP sync task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        LogDiagnose.log(LOG_TAG, String.format("pspSyncListener.onPspSyncComplete: %s", status), false);
        if(PspSyncListener.CompletedStatus.COMPLETED == status) {
            if(listener != null){
                listener.onPspSyncComplete(status, context.getString(R.string.transaction_state_device_syncing_completed));
            }
        } else {
            if(listener != null){
                listener.onPspSyncComplete(status, context.getString(R.string.transaction_state_device_syncing_completed_error_identify));
            }
        }
        super.onPostExecute(status);
    }
}
