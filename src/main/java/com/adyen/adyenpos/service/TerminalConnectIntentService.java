/*
 * Keeps a payment device connected by restarting itself repeatedly through alarms. onStartCommand
 * decides whether a start is cancelled, either by a cancel action or by eager connection being
 * disabled, and stores that decision in the intent. onHandleIntent then tries to connect; after a
 * connect with no transaction running, it fetches device info and, once that completes, runs a PSP
 * sync. Each outcome schedules the next check: 3 seconds after success or when nothing needs
 * doing, and 1 second after a failure with the retry counter raised. MAX_RETRY_CONNECT failures in
 * a row end the loop, and the volatile isCancelled flag read by scheduleNextCheck blocks
 * rescheduling while the latest start was cancelled.
 */
package com.adyen.adyenpos.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.real.tasks.DeviceInfoTask;
import com.adyen.library.real.tasks.PspSyncTask;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

import java.io.IOException;

public class TerminalConnectIntentService extends IntentService {
    private static final String tag = "adyen-lib-" + TerminalConnectIntentService.class.getSimpleName();
    /**
     * Counters 0 to 9 allow an attempt, and each failure passes counter + 1 to the next run. Ten
     * straight failures therefore end the loop with a warning and no alarm.
     */
    public static final int MAX_RETRY_CONNECT = 10;
    public static final String ACTION = "action";
    public static final String ACTION_CANCEL = "cancel";
    public static final String RETRY_CONNECT_COUNTER = "retry_connect_counter";
    private static final String IS_CANCELLED = "is_cancelled";
    private int retryConnectCounter;
    /**
     * Volatile because onStartCommand writes it while the background task's scheduleNextCheck
     * reads it; a cancelling start also stops rescheduling from a task that is already running.
     */
    private volatile boolean isCancelled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Stored in fields and in the intent for the background task. If the library lookup
            // throws, isCancelled keeps its previous value.
            retryConnectCounter = intent.getIntExtra(RETRY_CONNECT_COUNTER, 0);
            AdyenLibraryInterface library = LibraryReal.getLib();
            isCancelled = ACTION_CANCEL.equalsIgnoreCase(intent.getStringExtra(ACTION)) || !library.isEagerConnectionEnabled();
        } catch (Exception e) {
            LogDiagnose.logError(tag, "", e, true);
        }
        // Copying the value into the intent lets the task for this intent see the decision made at
        // its own start, even if a later start changes the field.
        intent.putExtra(IS_CANCELLED, isCancelled);
        return super.onStartCommand(intent, flags, startId);
    }

    public TerminalConnectIntentService() {
        super("AdyenService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Util.executeTask(new AsyncTask<Void, Void, Void>() {
            // Both values are snapshots taken when the task is built; the counter is incremented
            // locally before being passed to the next run.
            private int retryConnectCounter = intent.getIntExtra(RETRY_CONNECT_COUNTER, 0);
            private final boolean isCancelled = intent.getBooleanExtra(IS_CANCELLED, false);

            @Override
            protected Void doInBackground(Void... data) {
                if (retryConnectCounter < MAX_RETRY_CONNECT) {
                    broadcastRetryCounter(retryConnectCounter);
                    try {
                        AdyenLibraryInterface library = LibraryReal.getLib();
                        if (isCancelled) {
                            // A cancelled start aborts any add-device process in progress, and the
                            // connect attempt below is skipped.
                            library.cancelAddDevice();
                        }
                        if (!library.isConnected() && !isCancelled) {
                            try {
                                try {
                                    library.connectDevice();
                                    if (!library.isTransactionRunning()) {
                                        new DeviceInfoTask(TerminalConnectIntentService.this, new AddDeviceListener() {
                                            @Override
                                            public void onProgress(ProcessStatus code, String msg) {}

                                            @Override
                                            public void onAddDeviceComplete(CompletedStatus code, String msg, DeviceData deviceData) {
                                                // The PSP sync starts only after device info
                                                // finishes, whatever its completion status.
                                                PspSyncTask pspSyncTask = new PspSyncTask(TerminalConnectIntentService.this, null);
                                                pspSyncTask.execute(new Void[0]);
                                            }
                                        }, library, library.getDefaultDeviceInfo(), false, false ,true).execute(new TransactionData[0]);
                                    }
                                    // A successful connect resets the retry counter to 0 through
                                    // the one-argument overload.
                                    scheduleNextCheck(3);
                                } catch (NoDefaultDeviceException e) {
                                    // A missing default device is not counted as a failure; checks
                                    // continue every 3 seconds.
                                    scheduleNextCheck(3);
                                } catch (IOException e) {
                                    // Example: a run with counter 4 that hits an IOException
                                    // schedules the next run in 1 second with counter 5.
                                    scheduleNextCheck(1, ++retryConnectCounter);
                                    LogDiagnose.logError(tag, "", e, true);
                                }
                            } catch (Exception e) {
                                scheduleNextCheck(1, ++retryConnectCounter);
                                LogDiagnose.logError(tag, "", e, true);
                            }
                        } else {
                            if (AdyenBuildConfig.debug) {
                                Log.d(tag, "Terminal Connect services is cancelled or is busy in a transaction or BT connection is already active");
                            }
                            // When cancelled, this call sets no alarm, so the loop ends here.
                            scheduleNextCheck(3);
                        }
                    } catch (Exception e) {
                        // Reached when any library call outside the inner handlers throws; it is
                        // counted as one retry.
                        scheduleNextCheck(1, ++retryConnectCounter);
                        LogDiagnose.logError(tag, "", e, true);
                    }
                } else {
                    LogDiagnose.logWarning(tag, String.format("eager connection retry max attemps (%s) reached", MAX_RETRY_CONNECT), true);
                }
                return null;
            }

            private void broadcastRetryCounter(int retryConnectCounter) {
                if (!isCancelled) {
                    if (AdyenBuildConfig.debug) {
                        Log.d(tag, String.format("retrying to connect attempt:%s", retryConnectCounter));
                    }
                    Intent intent = new Intent("terminalConnectionStatus");
                    intent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING);
                    intent.putExtra("terminalConnectionEagerRetryCounter", retryConnectCounter);
                    LocalBroadcastManager.getInstance(TerminalConnectIntentService.this).sendBroadcast(intent);
                }
            }
        });
    }

    private void scheduleNextCheck(int seconds) {
        // Success path: the retry counter restarts from 0.
        scheduleNextCheck(seconds, 0);
    }

    /**
     * Request code 0 and the same target class make every alarm from this service share one
     * PendingIntent, so each call replaces the pending alarm. The new intent carries no action
     * extra, so the next start derives cancellation from the eager connection setting alone.
     */
    private void scheduleNextCheck(int seconds, int retryConnectCounter) {
        if (!isCancelled) {
            Intent intent = new Intent(TerminalConnectIntentService.this, getClass());
            intent.putExtra(RETRY_CONNECT_COUNTER, retryConnectCounter);
            PendingIntent pIntent = PendingIntent.getService(TerminalConnectIntentService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            long time = System.currentTimeMillis() + 1000L * seconds;
            if (AdyenBuildConfig.debug) {
                Log.d(tag, String.format("terminal connect reschedulled in %s seconds", seconds));
            }
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pIntent);
        }
    }
}
