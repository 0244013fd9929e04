/*
 * Connects to a payment device and identifies it on a background thread, reporting progress and a
 * final status to an AddDeviceListener. doInBackground calls identifyDevice. identifyDevice
 * publishes PREPARING, calls connectDevice on the library, publishes IDENTIFY, and then asks the
 * device to identify itself with the constructor's synchronise, update and forceAuth flags. A
 * successful answer fills the deviceData field, records the device as known and makes it the
 * library's default. onProgressUpdate and onPostExecute forward to reportProgress and
 * deliverResult, which call the listener on the UI thread. deliverResult reads deviceData, which
 * stays null unless identification succeeded.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AddDeviceListener.CompletedStatus;
import com.adyen.library.AddDeviceListener.ProcessStatus;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.R;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest.EventType;

import java.io.IOException;

/**
 * Progress values pair a ProcessStatus with a display string. The result pairs a CompletedStatus
 * with a message that is null on success.
 */
public class DeviceInfoTask extends AsyncTask<TransactionData, Pair<ProcessStatus, String>, Pair<CompletedStatus, String>> {
	
	private static final String logTag = "adyen-lib-"
            + DeviceInfoTask.class.getSimpleName();
	private Context context;
	private AddDeviceListener listener;
	private AdyenLibraryInterface library;

	private DeviceInfo deviceInfo;
	/**
	 * Set only on the success path in identifyDevice and passed to the listener in every outcome,
	 * so it can be null there.
	 */
	private DeviceData deviceData;

	/**
	 * These flags go straight to identifyPaymentDeviceWithOptions; synchroniseNow is also passed
	 * negated as connectDevice's second argument.
	 */
	private boolean synchroniseNow;
	private boolean forceAuth;
	private boolean installUpdateWhenAvailable;

	public DeviceInfoTask(Context context, AddDeviceListener listener, AdyenLibraryInterface lib,
						  final DeviceInfo deviceInfo, boolean synchronise,
						  boolean installUpdateWhenAvailable, boolean forceAuth) {
		this.deviceInfo = deviceInfo;
		this.context = context;
		this.listener = listener;
		this.library = lib;
		this.installUpdateWhenAvailable = installUpdateWhenAvailable;
		this.synchroniseNow = synchronise;
		this.forceAuth = forceAuth;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Pair<CompletedStatus, String> doInBackground(TransactionData... params) {
		return identifyDevice(params);
	}

	/**
	 * @param params
	 * @return the complete status
	 */
	protected Pair<AddDeviceListener.CompletedStatus, String>
			identifyDevice(TransactionData... params) {
		LogDiagnose.debugEvent(logTag, "Device info task started",
                EventType.BACKGROUND_PROCESS_STARTED, true);

		// publishProgress queues the pair for onProgressUpdate, which runs on the UI thread while
		// this method continues.
		publishProgress(new Pair<ProcessStatus, String>(ProcessStatus.PREPARING, context
                .getString(R.string.transaction_state_device_connect)));

		// If connecting throws IOException, the task ends with ERROR and the bluetooth message,
		// and no identification is attempted.
		try {
			library.connectDevice(deviceInfo, !synchroniseNow, false);
		}
		catch (IOException e) {
			return new Pair<CompletedStatus, String>(CompletedStatus.ERROR,
                    context.getString(R.string.transaction_state_error_bluetooth));
		}

		publishProgress(new Pair<ProcessStatus, String>(ProcessStatus.IDENTIFY, context
                .getString(R.string.transaction_state_device_identify)));

		IdentifyPaymentDeviceResponse identifyPaymentDeviceResponse = RunIdentifyPaymentDevice
				.identifyPaymentDeviceWithOptions(
						deviceInfo,
						context,
						synchroniseNow,
						installUpdateWhenAvailable,
						forceAuth);

		Pair<AddDeviceListener.CompletedStatus, String> result;
		// The branches are tested in order. In order they cover: no response, a fault string, a
		// status other than IdentityProvided, and IdentityProvided with no allowed merchant
		// accounts. A response with no fault and a null status fails none of these tests and
		// reaches the success branch.
		if (identifyPaymentDeviceResponse == null) {
			Log.i(logTag, "identifyPaymentDeviceResponse = null");
			result = new Pair<AddDeviceListener.CompletedStatus, String>(
					CompletedStatus.ERROR_IDENTIFY,
					context.getString(R.string.transaction_state_error_identify));
		} else if (identifyPaymentDeviceResponse != null
                    && identifyPaymentDeviceResponse.faultString != null) {
			result = new Pair<AddDeviceListener.CompletedStatus, String>(
					CompletedStatus.ERROR,
					identifyPaymentDeviceResponse.faultString);
		} else if (identifyPaymentDeviceResponse.getStatus() != null
						&& identifyPaymentDeviceResponse.getStatus() != com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided) {

			// getStatus is known to be non-null here, so calling name() on it cannot throw.
			Log.i(logTag,
                    "status returned by the identify payment device request was "
                            + identifyPaymentDeviceResponse.getStatus()
                            .name());
			result = new Pair<AddDeviceListener.CompletedStatus, String>(
					CompletedStatus.ERROR_IDENTIFY,
					identifyPaymentDeviceResponse.getErrorMessage());
		} else if (identifyPaymentDeviceResponse.getStatus() != null
				&& identifyPaymentDeviceResponse.getStatus() == com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided
				&& identifyPaymentDeviceResponse.getDeviceAllowedMerchantAccounts() == null) {
			// The fixed message Not Authorized is used here rather than a string resource.
			result = new Pair<AddDeviceListener.CompletedStatus, String>(
					CompletedStatus.ERROR_IDENTIFY, "Not Authorized");
		} else {
            Log.i(logTag, "identify payment device established");
			// Copies the device's reported properties into a fresh DeviceData that deliverResult
			// hands to the listener.
			deviceData = new DeviceData();
			deviceData.setDisplayHeight(identifyPaymentDeviceResponse.getDisplayHeight());
			deviceData.setSupportedCurrencies(identifyPaymentDeviceResponse.getSupportedCurrencies());
			deviceData.setTerminalId(identifyPaymentDeviceResponse.getTerminalId());
			deviceData.setTerminalApiVersion(identifyPaymentDeviceResponse.getTerminalApiVersion());
			deviceData.setTerminalType(identifyPaymentDeviceResponse.getTerminalType());
			deviceData.setTerminalBrand(identifyPaymentDeviceResponse.getTerminalBrand());
            deviceData.setTerminalConfiguredName(identifyPaymentDeviceResponse.getTerminalConfiguredName());
			deviceData.setTerminalMacAddress(identifyPaymentDeviceResponse.getTerminalMacAddress());
			deviceData.setTerminalSerialNumber(identifyPaymentDeviceResponse.getTerminalSerialNumber());
			deviceData.setTerminalFirmwareVersion(identifyPaymentDeviceResponse.getTerminalFirmwareVersion());
			deviceData.setDisplayHeight(identifyPaymentDeviceResponse.getDisplayHeight());
			deviceData.setDisplayWidth(identifyPaymentDeviceResponse.getDisplayWidth());
			deviceData.setTerminalOsVersion(identifyPaymentDeviceResponse.getTerminalOsVersion());
			deviceData.setTerminalHardwareVersion(identifyPaymentDeviceResponse.getTerminalHardwareVersion());
			deviceData.setSupportedCurrencies(identifyPaymentDeviceResponse.getSupportedCurrencies());
			deviceData.setUnconfirmedBatches(identifyPaymentDeviceResponse.getUnconfirmedBatches());
			deviceData.setDeviceAllowedMerchantAccounts(identifyPaymentDeviceResponse
					.getDeviceAllowedMerchantAccounts());

			if (library != null) {
                library.checkConfigUpdateAvailable();
            }

			try {
				// Recording the device under its terminal id comes first. If it throws, the
				// deviceInfo updates and the default-device call below are skipped.
				KnownDevicesDAO.getInstance().addKnownDevice(deviceInfo, deviceData.getTerminalId());
				deviceInfo.setKnown(true);
				deviceInfo.setBatteryPercentage(identifyPaymentDeviceResponse.getBatteryPercentage());
				deviceInfo.setUpdateAvailable(identifyPaymentDeviceResponse.getUpdateAvailable());
				deviceInfo.setConfigurationVersion(identifyPaymentDeviceResponse.getConfigurationVersion());
				library.setDefaultDeviceInfo(deviceInfo);
			}
			catch (UnknownDeviceIdException e) {
                // The failure is only logged, so the task still reports OK.
                LogDiagnose.error(logTag, "Should not have gotten here", e, true);
            }

			// A null message is given here because deliverResult replaces it for OK.
			result = new Pair<AddDeviceListener.CompletedStatus, String>(
					CompletedStatus.OK, null);
		}

		return result;
	}

	/**
	 * @param progress The update information
	 */
	@Override
	protected void onProgressUpdate(Pair<ProcessStatus, String>... progress) {
		reportProgress(progress);
	}

	/**
	 * @param progress The update information
	 */
	protected void reportProgress(Pair<ProcessStatus, String>... progress) {
		// Only the first pair is forwarded; identifyDevice always publishes exactly one pair per
		// call.
		if (listener != null) {
			listener.onProgress(progress[0].first, progress[0].second);
		}
	}

	/**
	 * @param result The completed status and its message
	 */
	@Override
	protected void onPostExecute(Pair<CompletedStatus, String> result) {
		deliverResult(result);
	}

	/**
	 * @param result The completed status and its message
	 */
	protected void deliverResult(Pair<CompletedStatus, String> result) {
		LogDiagnose.debugEvent(logTag, "Device info task completed",
                EventType.BACKGROUND_PROCESS_COMPLETED, true);

		LogDiagnose
				.debug(logTag, String.format("addDeviceListener.onAddDeviceComplete: %s, %s, %s",
							result.first, result.second, deviceData), true);
		// For OK the message becomes Completed successfully. Every other status is passed through
		// with its own message.
		switch (result.first) {
			default:
				if (listener != null)listener.onAddDeviceComplete(result.first, result.second,
						deviceData);
				break;
			case OK:
				if (listener != null)listener.onAddDeviceComplete(CompletedStatus.OK,
						"Completed successfully", deviceData);
				break;
		}
	}

}
