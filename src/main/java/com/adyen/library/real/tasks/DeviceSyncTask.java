/*
 * Runs a device synchronisation off the main thread. doInBackground calls runDeviceSync, which
 * logs a start diagnose event, waits five seconds, then passes the library's default device info
 * and the stored context to RunSyncDevice.synchronise. onPostExecute calls onSyncCompleted, which
 * logs a completion event on the UI thread. A missing default device only gets an info log, and an
 * unregistered library is logged as an exception; in both cases completion is still reported.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

/**
 * devicesync background task
 */
public class DeviceSyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "adyen-lib-"
			+ DeviceSyncTask.class.getSimpleName();

	private Context context;

	@Override
	protected Void doInBackground(Void... param) {
		return runDeviceSync(param);
	}

	@Override
	protected void onPostExecute(Void param) {
		onSyncCompleted(param);
	}

	public DeviceSyncTask(Context context) {
		this.context = context;
	}

	protected Void runDeviceSync(Void... param) {
		LogDiagnose.logEvent(TAG,
				"Device sync task started",
				DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

		try {
			// Fixed five-second pause before syncing; if the sleep is interrupted, the exception
			// is logged and the sync still goes ahead.
			Thread.sleep(5000l);
		} catch (InterruptedException e) {
			LogDiagnose.logException(TAG, "", e, true);
		}
		
		try {
			RunSyncDevice.synchronise(LibraryReal.getLib()
					.getDefaultDeviceInfo(), context);
		} catch (NoDefaultDeviceException e) {
			Log.i(TAG, "No Default Device Found");
		} catch (NotYetRegisteredException e) {
			LogDiagnose.logException(TAG, "", e, true);
		}
		// Always null, because the task's result type is Void.
		return null;
	}

	protected void onSyncCompleted(Void param) {
		LogDiagnose.logEvent(TAG,
				"Device sync task completed",
				DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);
		super.onPostExecute(param);
	}
}
