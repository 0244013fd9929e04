/*
 * Boards a payment device on a background thread: connect, identify, register, synchronise, then
 * verify that the device comes back. Progress steps and a final status are reported to an
 * AddDeviceListener. registerDevice first checks the network and the registration route, and marks
 * deviceInfo unregistered. It then connects through the library and identifies the device, filling
 * the deviceData field. After that it runs RunRegisterDevice, RunSyncAction for the stored
 * merchant code, and RunSyncDevice. A polling loop re-identifies the device until it reports
 * IdentityProvided. Only after all of these succeed is the device recorded as known and registered
 * and set as the library's default. onProgressUpdate and onPostExecute forward to reportProgress
 * and deliverResult on the UI thread.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncAction;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.RegisterDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AddDeviceListener.CompletedStatus;
import com.adyen.library.AddDeviceListener.ProcessStatus;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.R;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest.EventType;
import com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.IOException;

/**
 * Progress pairs a ProcessStatus with a display string. The result pairs a CompletedStatus with a
 * message, either a string resource or text returned by the device or backend.
 */
public class DeviceRegistrationTask extends
        AsyncTask<TransactionData, Pair<ProcessStatus, String>, Pair<CompletedStatus, String>> {

	private static final String logTag = "adyen-lib-"
            + DeviceRegistrationTask.class.getSimpleName();

	private Context context;
	private AddDeviceListener listener;
	private AdyenLibraryInterface library;
	private DeviceInfo deviceInfo;
	/**
	 * Filled once the first identification succeeds. It stays null on earlier failures and is
	 * passed to the listener either way.
	 */
	private DeviceData deviceData;

	public DeviceRegistrationTask(Context context, AddDeviceListener listener,
                                  AdyenLibraryInterface lib, final DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		this.context = context;
		this.listener = listener;
		this.library = lib;
	}

	@Override
	protected Pair<CompletedStatus, String> doInBackground(TransactionData... params) {
		return registerDevice(params);
	}

	/**
	 * @param params
	 * @return the completed status and its message
	 */
	protected Pair<AddDeviceListener.CompletedStatus, String> registerDevice(
			TransactionData... params) {
		// Each step publishes its ProcessStatus before it runs. The sequence is PREPARING,
		// IDENTIFY, REGISTER, SYNCACTION, SYNCDEVICE and VERIFY, so the listener sees the last
		// step reached.
		LogDiagnose.debugEvent(logTag, "Device registration task started",
                EventType.BACKGROUND_PROCESS_STARTED, true);

		publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(ProcessStatus.PREPARING,
                context.getString(R.string.transaction_state_device_registration_preparing)));

		// Every branch below either assigns this or returns early, so a null result never reaches
		// the final return.
		Pair<AddDeviceListener.CompletedStatus, String> result = null;
		boolean hasNetwork = UrlPostClient.isNetworkAvailable(context);

		if (!hasNetwork) {
			result = new Pair<AddDeviceListener.CompletedStatus, String>(
					CompletedStatus.ERROR_NONETWORK,
					context.getString(R.string.transaction_state_device_registration_error_nonetwork));
		} else if (!UrlPostClient.checkUrl(Constants.getRegistrationUrl(), false)) {
			result = new Pair<AddDeviceListener.CompletedStatus, String>(CompletedStatus.ERROR_NOROUTE,
					context.getString(R.string.transaction_state_device_registration_error_noroute));
		} else {
			// Cleared before anything else is tried, so any failure from here on leaves the device
			// marked unregistered. It is set back to true only on full success.
			if (deviceInfo != null) {
                deviceInfo.setRegistered(false);
            }

			try {
				// On IOException the task returns ERROR with the bluetooth message and stops
				// before identifying.
				library.connectDevice(deviceInfo, true, true);
			} catch (IOException e) {
				return new Pair<CompletedStatus, String>(CompletedStatus.ERROR,
                        context.getString(R.string.transaction_state_error_bluetooth));
			}

			publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(
					ProcessStatus.IDENTIFY, context.getString(R.string.transaction_state_device_registration_identify)));

            IdentifyPaymentDeviceResponse idpResponse =
                    RunIdentifyPaymentDevice.identifyPaymentDevice(deviceInfo, context, false);

			// No response gives ERROR_IDENTIFY. A fault string gives ERROR with that text. A
			// status other than IdentityProvided, null included, gives ERROR_IDENTIFY with the
			// device's error message.
			if (idpResponse == null) {
				LogDiagnose.infoEvent(logTag, "identifyPaymentDeviceResponse = null",
                        EventType.BOARDING_DEVICE, true);
				result = new Pair<AddDeviceListener.CompletedStatus, String>(
						CompletedStatus.ERROR_IDENTIFY,
						context.getString(R.string.transaction_state_device_registration_error_identify));
			} else if (idpResponse.faultString != null) {
				result = new Pair<AddDeviceListener.CompletedStatus, String>(
						CompletedStatus.ERROR,
                        idpResponse.faultString);
			} else if (com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided != idpResponse
					.getStatus()) {
				LogDiagnose.infoEvent(logTag, "status returned by the identify payment device "
								+ "request was " + idpResponse.getStatus(),
                        EventType.BOARDING_DEVICE, true);
				result = new Pair<AddDeviceListener.CompletedStatus, String>(
						CompletedStatus.ERROR_IDENTIFY,
                        idpResponse.getErrorMessage());
			} else {

				// Captures the identity now, because the terminal id is needed later to record the
				// device as known after verification.
				deviceData = new DeviceData();
				deviceData.setTerminalId(idpResponse.getTerminalId());
				deviceData.setTerminalApiVersion(idpResponse.getTerminalApiVersion());
				deviceData.setTerminalType(idpResponse.getTerminalType());
				deviceData.setTerminalBrand(idpResponse.getTerminalBrand());
                deviceData.setTerminalConfiguredName(idpResponse.getTerminalConfiguredName());
				deviceData.setTerminalMacAddress(idpResponse.getTerminalMacAddress());
				deviceData.setTerminalSerialNumber(idpResponse.getTerminalSerialNumber());
				deviceData.setTerminalFirmwareVersion(idpResponse.getTerminalFirmwareVersion());
				deviceData.setDisplayHeight(idpResponse.getDisplayHeight());
				deviceData.setDisplayWidth(idpResponse.getDisplayWidth());
				deviceData.setTerminalOsVersion(idpResponse.getTerminalOsVersion());
				deviceData.setTerminalHardwareVersion(idpResponse.getTerminalHardwareVersion());
				deviceData.setSupportedCurrencies(idpResponse.getSupportedCurrencies());
				deviceData.setUnconfirmedBatches(idpResponse.getUnconfirmedBatches());
				deviceData.setDeviceAllowedMerchantAccounts(idpResponse.getDeviceAllowedMerchantAccounts());
				publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(
						ProcessStatus.REGISTER, context.getString(R.string.transaction_state_device_registration_register)));

				RegisterDeviceResponse registerDeviceResponse = com.adyen.adyenpos.transactionapi.emv.processing.RunRegisterDevice
						.registerDevice(context);

				// No response or a status other than Registered or AlreadyRegistered gives
				// ERROR_REGISTER. A non-empty message gives ERROR with that message and is tested
				// before the status.
				if (registerDeviceResponse == null) {
					LogDiagnose.infoEvent(logTag, "registerDeviceResponse = null",
                            EventType.BOARDING_DEVICE, true);
					result = new Pair<AddDeviceListener.CompletedStatus, String>(
							CompletedStatus.ERROR_REGISTER,
							context.getString(R.string.transaction_state_device_registration_error_register));
				} else if (!Text.isEmpty(registerDeviceResponse
						.message)) {
					result = new Pair<AddDeviceListener.CompletedStatus, String>(
							CompletedStatus.ERROR,
                            registerDeviceResponse.message);

				}
                else if (RegisterDeviceStatus.AlreadyRegistered == registerDeviceResponse
						.getStatus()
						|| RegisterDeviceStatus.Registered == registerDeviceResponse
								.getStatus()) {

					publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(
							ProcessStatus.SYNCACTION, context.getString(R.string.transaction_state_device_registration_sync_adyen)));

                    // The sync action is sent for the merchant code read from Preferences. A
                    // null response or a non-empty error code gives ERROR_SYNCACTION.
                    SyncActionResponse response = RunSyncAction.runSyncAction(context,
                            new Preferences(context).getDeviceMerchantCode());

					if (response != null && Text.isEmpty(response.getErrorCode())) {
						publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(
								ProcessStatus.SYNCDEVICE,
                                context.getString(R.string.transaction_state_device_registration_sync_device)));

                        SyncDeviceResponse syncDeviceResponse =
                                RunSyncDevice.synchronise(deviceInfo, context);

						// The device sync must return Successful to continue; a null response or
						// any other status gives ERROR_SYNCDEVICE.
						if (syncDeviceResponse != null
								&& SynchroniseResponse.SynchroniseStatus.Successful == syncDeviceResponse
										.getStatus()) {

							publishProgress(new Pair<AddDeviceListener.ProcessStatus, String>(
									ProcessStatus.VERIFY,
                                    context.getString(R.string.transaction_state_device_registration_verify)));

                            // Polls up to ten times and sleeps 10000 ms after each attempt that
                            // does not find the device, including the last. If the device never
                            // answers, that is ten sleeps, about 100 seconds plus the time the
                            // calls take.
                            int attempts = 0;
                            int maxAttempts = 10;
							boolean found = false;
							IdentifyPaymentDeviceResponse verifyResponse = null;
							while (attempts++ < maxAttempts) {
								try {
                                    verifyResponse =
                                            RunIdentifyPaymentDevice.identifyPaymentDeviceWithOptions(
                                                    deviceInfo,
                                                    context,
                                                    false,    // synchronise?
                                                    false,    // install an update when available?
                                                    true);    // forceAuth

									// Identification with forceAuth true; a response reporting
									// IdentityProvided sets found and leaves the loop before the
									// sleep.
									if (verifyResponse != null
											&& com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided == verifyResponse
													.getStatus()) {
										LogDiagnose.infoEvent(logTag,
												"device has succesfully restarted and has "
                                                        + "been found status returned by the "
                                                        + "identify payment device request was "
                                                        + idpResponse.getStatus(),
                                                EventType.BOARDING_DEVICE, true);
										found = true;
										break;
									}

									Thread.sleep(10000);
								} catch (Throwable e) {
									if (e instanceof InterruptedException) {
										Thread.currentThread().interrupt();
										break;
									}
									LogDiagnose.error(logTag, "error while searching for "
											+ "device ", e, true);
								}

								LogDiagnose.infoEvent(logTag, "device has not yet been restarted",
                                        EventType.BOARDING_DEVICE, true);
							}

							// These checks read the last response the loop kept, not the first
							// identification. No response gives ERROR_VERIFY, a fault string gives
							// ERROR, and a status other than IdentityProvided gives ERROR_VERIFY
							// with the device's message.
							if (verifyResponse == null) {
	            				LogDiagnose.infoEvent(logTag, "verifyResponse = null",
                                        EventType.BOARDING_DEVICE, true);
								return new Pair<AddDeviceListener.CompletedStatus, String>(
										CompletedStatus.ERROR_VERIFY,
                                        context.getString(R.string.transaction_state_device_registration_error_identify));
							} else if (verifyResponse.faultString != null) {
								return new Pair<AddDeviceListener.CompletedStatus, String>(
										CompletedStatus.ERROR,
										verifyResponse.faultString);
							} else if (com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided != verifyResponse
									.getStatus()) {
								LogDiagnose.infoEvent(logTag,
                                        "status returned by the identify payment device request was "
                                                + verifyResponse.getStatus(),
                                        EventType.BOARDING_DEVICE, true);
								return new Pair<AddDeviceListener.CompletedStatus, String>(
										CompletedStatus.ERROR_VERIFY,
                                        verifyResponse.getErrorMessage());
							}
							// These early returns skip the config update check and the
							// known-device recording below.
							if (!found) {
								LogDiagnose.infoEvent(logTag, "device not found!",
                                        EventType.BOARDING_DEVICE, true);
								return new Pair<AddDeviceListener.CompletedStatus, String>(
										CompletedStatus.ERROR_VERIFY,
                                        context.getString(R.string.transaction_state_device_registration_error_verify));

							}

							// The config update check runs only on this fully verified path.
							if (library != null) {
                                library.checkConfigUpdateAvailable();
                            }
							result = new Pair<AddDeviceListener.CompletedStatus, String>(
									CompletedStatus.OK,
                                    context.getString(R.string.transaction_state_device_registration_ok));

							try {
								// If recording throws UnknownDeviceIdException, the registered and
								// known flags and the default device are not set. The failure is
								// only logged, and result stays OK.
								KnownDevicesDAO.getInstance().addKnownDevice(deviceInfo, deviceData.getTerminalId());
								deviceInfo.setRegistered(true);
								deviceInfo.setKnown(true);
								library.setDefaultDeviceInfo(deviceInfo);
							} catch (UnknownDeviceIdException e) {
                                LogDiagnose.error(logTag, "Should not have gotten here", e, true);
                            }

						} else {
							LogDiagnose.infoEvent(logTag, "syncActionResponse status null or not successful",
                                    EventType.BOARDING_DEVICE, true);
							result = new Pair<AddDeviceListener.CompletedStatus, String>(
									CompletedStatus.ERROR_SYNCDEVICE,
									context.getString(R.string.transaction_state_device_registration_error_syncdevice));
						}
					} else {
						LogDiagnose.infoEvent(logTag, "syncActionResponse has error code or is null",
                                EventType.BOARDING_DEVICE, true);
						result = new Pair<AddDeviceListener.CompletedStatus, String>(
								CompletedStatus.ERROR_SYNCACTION,
								context.getString(R.string.transaction_state_device_registration_error_syncaction));
					}
				} else {
					LogDiagnose.infoEvent(logTag, "status returned by the register device request was "
									+ registerDeviceResponse.getStatus(),
                            EventType.BOARDING_DEVICE, true);
					result = new Pair<AddDeviceListener.CompletedStatus, String>(
							CompletedStatus.ERROR_REGISTER,
                            context.getString(R.string.transaction_state_device_registration_error_register));

				}
			}
		}

		return result;
	}

	/**
	 * @param values The update progress
	 */
	@Override
	protected void onProgressUpdate(Pair<ProcessStatus, String>... values) {
		reportProgress(values);
	}

	/**
	 * @param progress The update progress
	 */
	protected void reportProgress(Pair<ProcessStatus, String>... progress) {
		// Only the first pair is forwarded; registerDevice publishes exactly one pair per call.
		if (listener != null) {
			listener.onProgress(progress[0].first, progress[0].second);
		}
	}

	/**
	 * @param result The boarding status
	 */
	@Override
	protected void onPostExecute(Pair<CompletedStatus, String> result) {
		deliverResult(result);
	}

	/**
	 * @param result The boarding status
	 */
	protected void deliverResult(Pair<CompletedStatus, String> result) {
		LogDiagnose.debugEvent(logTag, "Device registration task completed",
                EventType.BACKGROUND_PROCESS_COMPLETED, true);

		LogDiagnose.debugEvent(logTag, 
                String.format("addDeviceListener.onAddDeviceComplete: %s, %s, %s", result.first,
                        result.second, deviceData), EventType.BOARDING_DEVICE, true);

		// For OK the message is replaced with the registration success string. Every other status
		// keeps the message registerDevice produced.
		switch (result.first) {
			default:
				if (listener != null) {
                	listener.onAddDeviceComplete(result.first, result.second, deviceData);
                }
				break;
			case OK:
				if (listener != null) {
                	listener.onAddDeviceComplete(CompletedStatus.OK,
						context.getString(R.string.transaction_state_device_registration_ok), deviceData);
				}
				break;
		}
	}
}
