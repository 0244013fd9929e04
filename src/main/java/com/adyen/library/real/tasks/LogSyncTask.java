/*
 * Uploads the transaction logs of payments left in the ERROR tender state, sending one combined
 * message per tender reference. runLogSync first prunes transaction events older than seven days
 * and the events of completed transactions. It then stops if there is no network or the
 * register-sync URL is unreachable. For each error payment that has a tender reference, it joins
 * that tender's stored events into one text block headed by library and device details. It sends
 * the block through RunLogSync with the payment's merchant account and deletes that tender's
 * events once the server accepts. onPostExecute logs completion through onSyncCompleted.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.transactionapi.emv.processing.RunLogSync;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.LogSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.library.Payment;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * synchronize transaction logs in background
 */
public class LogSyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "adyen-lib-"
			+ LogSyncTask.class.getSimpleName();

	private Context context;

	@Override
	protected Void doInBackground(Void... param) {
		return runLogSync(param);
	}

	@Override
	protected void onPostExecute(Void param) {
		onSyncCompleted(param);
	}

	public LogSyncTask(Context context) {
		this.context = context;
	}

	protected Void runLogSync(Void... param) {
		LogDiagnose.logEvent(TAG,
				"Transaction Log sync task started",
				DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);

		// clear logs older than seven days
		long lastAllowableTransactionEvent = System.currentTimeMillis()
				- 604800000L;

		// Both pruning steps run before the connectivity checks, so they happen on every run, even
		// one that uploads nothing.
		int removedOldTransactionEvents = LogDAO
				.getInstance()
				.deleteOlderThanByType(lastAllowableTransactionEvent,
						LogEvent.LogType.TRANSACTION.name());
		Log.i(TAG, String.format("deleted old log events:%s",
				removedOldTransactionEvents));
		// delete log events of non error transactions
		int removedNonErrorTransactionsEvents = LogDAO.getInstance()
				.deleteCompletedTransactions();
		Log.i(TAG,
				String.format("deleted log events non error transactions:%s",
						removedNonErrorTransactionsEvents));

		if (!UrlPostClient.isNetworkAvailable(context)) {
			Log.i(TAG, "not connectivity, skip Log sync");
			return null;
		}
		if (!UrlPostClient.checkUrl(Constants.getRegisterSyncUrl(), false)) {
			Log.i(TAG, "Server not reachable, skip Log sync");
			return null;
		}

		LogSyncResponse response = null;

		// Only payments in the ERROR state are read; if the DAO returns null, the loop is skipped
		// and the task just returns.
		List<Payment> unfinishedAsError = InitiatedTransactionDAO.getInstance()
				.findByStates(new String[] { TenderStates.ERROR.name() });
		if (unfinishedAsError != null) {
			// A single formatter is reused for every payment; it prints month-day and time to the
			// millisecond, with no year.
			DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS",
					Locale.getDefault());
			for (Payment payment : unfinishedAsError) {
				try {
					if (Text.isEmpty(payment.getTenderReference())) {
						continue;
					}
					// While a transaction is running, this payment is passed over and the loop
					// continues with the next one instead of returning.
					if (!LibraryReal.getLib().isTransactionRunning()) {
						// get log events for the transaction
						List<LogEvent> logEvents = LogDAO
								.getInstance()
								.findByTenderAndType(payment.getTenderReference(),
										LogEvent.LogType.TRANSACTION.name());
						if (logEvents == null || logEvents.size() <= 0) {
							continue;
						}
						// join the log events into a single string
						Log.d(TAG, String.format("log events to sync: %s",
								logEvents.size()));
						String jointLog = "";
						// The header line carries the hard-coded library version string plus the
						// device model, OS release and build display.
						StringBuffer logBuffer = new StringBuffer(
								String.format(
										"Android lib version:%s, device [model:%s, version:%s, build:%s]",
										"1.11p24",
										Build.MODEL,
										Build.VERSION.RELEASE,
										Build.DISPLAY)).append("\n");
						// Each event becomes one line: the formatted timestamp, the tag and the
						// data, separated by two spaces.
						for (LogEvent le : logEvents) {
							logBuffer
									.append(dateFormat
											.format(new Date(le.getTimestamp())))
									.append("  ").append(le.getTag())
									.append("  ").append(le.getData())
									.append("\n");
						}
						// This is always true, because the header and newline were already
						// appended, so a combined event is built for every tender that has events.
						if (logBuffer.length() > 0) {
							jointLog = "" + logBuffer;
							LogEvent jointLogEvent = new LogEvent();
							jointLogEvent.setTenderReference(payment.getTenderReference());
							jointLogEvent.setData(jointLog);
							jointLogEvent
									.setTimestamp(System.currentTimeMillis());
							jointLogEvent.setLogType(LogEvent.LogType.TRANSACTION);
							jointLogEvent.setUniqueTerminalId(payment.getUniqueTerminalId());
							response = RunLogSync.syncLog(jointLogEvent,
									payment.getMerchantAccount(), context);
							// If the response is null or not ACCEPTED, the tender's events are
							// kept and picked up again on a later run while the payment stays in
							// ERROR.
							if (response != null
									&& response.getStatus() == com.adyen.services.posregistersync.LogSyncResponse.LogSyncStatus.ACCEPTED) {
								// delete the logs for the tender reference
								// if the post was successful
								int removedlogEvents = LogDAO
										.getInstance()
										.deleteByTenderAndType(
												payment.getTenderReference(),
												LogEvent.LogType.TRANSACTION.name());
								Log.d(TAG,
										String.format(
												"removed syncronized log events: %s",
												removedlogEvents));
							}
							try {
								Thread.sleep(1000l);
							} catch (InterruptedException e) {
								Log.e(TAG, "", e);
							}
						}
					}
				} catch (Exception e) {
					// Any exception while handling one payment, including an unregistered library,
					// is logged, and the loop goes on with the next payment.
					LogDiagnose.logException(TAG, "", e, false);
				}
			}
		}
		return null;
	}

	protected void onSyncCompleted(Void param) {
		LogDiagnose.logEvent(TAG,
				"Transaction Log sync task completed",
				DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
		super.onPostExecute(param);
	}
}
