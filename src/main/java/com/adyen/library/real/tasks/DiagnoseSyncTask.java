/*
 * Uploads stored diagnose log events in the background and removes each one the server accepts.
 * runDiagnoseSync first deletes diagnose entries past the seven-day cutoff. It then returns early
 * if there is no network or the register-sync URL cannot be reached. Otherwise it fetches up to
 * 200 recent diagnose events and sends them one at a time through RunDiagnoseSync, pausing one
 * second after each send.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.transactionapi.emv.processing.RunDiagnoseSync;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.LogEvent;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.DiagnoseSyncResponse;
import com.adyen.transport.UrlPostClient;

import java.util.List;

/**
 * 
 * diagnose background task
 * 
 */
public class DiagnoseSyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "adyen-lib-"
			+ DiagnoseSyncTask.class.getSimpleName();

	private Context context;

	@Override
	protected Void doInBackground(Void... param) {
		return runDiagnoseSync(param);
	}

	public DiagnoseSyncTask(Context context) {
		this.context = context;
	}

	protected Void runDiagnoseSync(Void... param) {
		Log.i(TAG, "doInBackground started");
		// clear diagnose entries older than seven days
		long lastAllowableDiagnoseEvent = System.currentTimeMillis()
				- 604800000L;
		// 604800000 ms is 7 × 24 × 3600 × 1000. The deletion runs before the connectivity checks,
		// so old entries are pruned even on runs that send nothing.
		LogDAO
				.getInstance()
				.deleteOlderThanByType(lastAllowableDiagnoseEvent,
						LogEvent.LogType.DIAGNOSE.name());
		if(!UrlPostClient.isNetworkAvailable(context)) {
			Log.i(TAG, "not connectivity, skip Diagnose sync");
			return null;
		}

		if (!UrlPostClient.checkUrl(Constants.getRegisterSyncUrl(), false)) {
			Log.i(TAG, "Server not reachable, skip Diagnose sync");
			return null;
		}

		DiagnoseSyncResponse response = null;
		List<LogEvent> diagnoseLogs = LogDAO.getInstance().findRecentByType(
				LogEvent.LogType.DIAGNOSE.name(),
				200);
		// if nothing to sync
		if (diagnoseLogs == null || diagnoseLogs.size() <= 0) {
			return null;
		}
		// send the log events
		if (AdyenBuildConfig.debug) {
			Log.d(TAG, String.format("log events to sync: %s",
					diagnoseLogs.size()));
		}
		for (LogEvent logEvent : diagnoseLogs) {
			try {
				// Checked before every event: once a transaction is running, the whole method
				// returns and the remaining events stay stored for a later run.
				if (!LibraryReal.getLib().isTransactionRunning()) {
					// Library-start, background start/completion and various events are skipped
					// without being deleted, so they remain until they pass the seven-day cutoff.
					if (logEvent.getEventType() == DiagnoseSyncRequest.EventType.VARIOUS
							|| logEvent.getEventType() == DiagnoseSyncRequest.EventType.LIB_STARTED
							|| logEvent.getEventType() == DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED
							|| logEvent.getEventType() == DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED) {
						continue;
					}
					response = RunDiagnoseSync.diagnoseSync(logEvent, context);
					if (response != null
							&& response.getStatus() == DiagnoseSyncResponse.LogSyncStatus.ACCEPTED) {
						// Deletion matches on timestamp and type, so any other diagnose event with
						// the same millisecond timestamp is removed as well; the removed count is
						// logged only in debug builds.
						int removed = LogDAO.getInstance().deleteByTimestampAndType(
								logEvent.getTimestamp(),
								LogEvent.LogType.DIAGNOSE.name());
						if (AdyenBuildConfig.debug) {
							Log.d(TAG,
									String.format("removed log events: %s",
											removed));
						}
					}
					try {
						// One-second pause after each send attempt, whether or not the server
						// accepted it.
						Thread.sleep(1000l);
					} catch (InterruptedException e) {
						Log.e(TAG, "", e);
					}
				} else {
					if (AdyenBuildConfig.debug) {
						Log.d(TAG, "Transaction is running");
					}
					return null;
				}
			} catch (NotYetRegisteredException e) {
				// A NotYetRegisteredException is only logged, and the loop moves on to the next
				// event.
				Log.e(TAG, "", e);
			}
		}
		return null;
	}
}
