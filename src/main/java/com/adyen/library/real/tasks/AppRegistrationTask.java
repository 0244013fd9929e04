/*
 * Registers the app with the payment backend on a background thread and reports a CompletedStatus
 * to a RegistrationCompleteListener. doInBackground hands its RegistrationData to registerApp.
 * registerApp checks the network and the route, then stores merchant and user details in
 * Preferences and calls RunRegisterApp. On success it also stores the token, key, associated
 * merchants and a currencies preference. onPostExecute passes the status to deliverResult, which
 * builds an AppInfo and calls the listener with a message chosen by status. The context and
 * listener set in the constructor are used by both phases.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.registrationapi.RegisterAppResponse;
import com.adyen.adyenpos.registrationapi.RegistrationData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunRegisterApp;
import com.adyen.library.AppInfo;
import com.adyen.library.R;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.RegistrationCompleteListener.CompletedStatus;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest.EventType;
import com.adyen.services.posregistration.RegisterAppResponse.RegisterAppStatus;
import com.adyen.transport.UrlPostClient;

import java.util.List;

public class AppRegistrationTask extends AsyncTask<RegistrationData, Void, RegistrationCompleteListener.CompletedStatus> {
	
	private static final String logTag = "adyen-lib-"
            + AppRegistrationTask.class.getSimpleName();
	/**
	 * May be null, in which case deliverResult only logs the completion event.
	 */
	private RegistrationCompleteListener listener;
	private Context context;

	public AppRegistrationTask(Context context, RegistrationCompleteListener regListener) {
		listener = regListener;
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected CompletedStatus doInBackground(RegistrationData... params) {
		// Runs off the UI thread; the returned status is handed to onPostExecute on the UI thread
		// by AsyncTask.
		return registerApp(params);
	}

	/**
	 * @param params
	 * @return the complete status
	 */
	protected CompletedStatus registerApp(RegistrationData... params) {
		LogDiagnose.debugEvent(logTag, "App registration task started",
                EventType.BACKGROUND_PROCESS_STARTED, false);
		RegistrationCompleteListener.CompletedStatus completedStatus;

		// The network and route checks come before params is read, so on those failures params may
		// even be empty. Past them, params[0] must exist or indexing throws.
		if (!UrlPostClient.isNetworkAvailable(context)) {
			completedStatus = RegistrationCompleteListener.CompletedStatus.ERROR_NONETWORK;
		}
		else if (!UrlPostClient.checkUrl(Constants.getRegistrationUrl(), false)) {
			completedStatus = RegistrationCompleteListener.CompletedStatus.ERROR_NOROUTE;
		}
		else {
			
			RegistrationData registrationData = params[0];
			Preferences prefs = new Preferences(context);
			prefs.ensureAppConfiguredName();
			prefs.setDeviceMerchantCode(registrationData.getMerchantCode());
			prefs.setDeviceUrlUserName(String.format("%s@Company.MerchantAccount.%s", registrationData.getUserName(),
                    registrationData.getMerchantCode()));

			RegisterAppResponse registerAppResponse =
					RunRegisterApp.registerApp(context, registrationData.getPassword());
			// A null response or any status other than Registered or AlreadyRegistered ends as
			// ERROR_BADCREDENTIALS. A non-null label returns ERROR at once and skips every
			// preference write below.
			if (registerAppResponse != null) {
                if (registerAppResponse.label != null) {
					return RegistrationCompleteListener.CompletedStatus.ERROR;
				}
                else if (RegisterAppStatus.Registered == registerAppResponse.getStatus()
                        || RegisterAppStatus.AlreadyRegistered == registerAppResponse.getStatus()) {
					// Each string is stored in the private currencies preference file as both key
					// and value. commit writes synchronously, which is acceptable here because
					// this runs on the background thread.
					if (registerAppResponse.getWarnings() != null) {
						List<String> warnings = registerAppResponse.getWarnings();
						SharedPreferences currenciesPreference = context
								.getSharedPreferences("currencies",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = currenciesPreference.edit();
						for (String currency : warnings) {
                            editor.putString(currency, currency);
                        }
						editor.commit();
					}
					prefs.setToken(registerAppResponse.getRegistrationId());
					prefs.setClientSideEncryptionKey(registerAppResponse.getAppVersion());

					List<String> merchants = registerAppResponse.getFeatures();
					if (merchants != null) {
						// The device merchant code leads the list unless the list already holds
						// it. For device code M1 and list M2, M3 the stored value is M1,M2,M3. For
						// list M1, M2 the buffer is ,M1,M2 and the leading comma is dropped to
						// give M1,M2.
						StringBuffer associatedMerchants = new StringBuffer();
						// Can be that device merchant code is also contained
						// in associated merchants, so check the list before added
						if (!merchants.contains(prefs.getDeviceMerchantCode())) {
                            associatedMerchants.append(prefs.getDeviceMerchantCode());
                        }

						for (String s : registerAppResponse.getFeatures()) {
                            associatedMerchants.append(",").append(s);
                        }

						if (associatedMerchants.charAt(0) == ',') {
                            prefs.setAssociatedMerchants(associatedMerchants.substring(1));
                        }
						else {
                            prefs.setAssociatedMerchants(associatedMerchants.toString());
                        }
					}
					else {
                        // With no list, the associated merchants preference is cleared to null.
                        prefs.setAssociatedMerchants(null);
                    }

					completedStatus = RegistrationCompleteListener.CompletedStatus.OK;
				}
				else {
					completedStatus = RegistrationCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS;
				}
			}
			else {
				completedStatus = RegistrationCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS;
			}
		}
		return completedStatus;
	}

	/**
	 * @param result The complete status
	 */
	@Override
	protected void onPostExecute(CompletedStatus result) {
		deliverResult(result);
	}

	/**
	 * @param result The complete status
	 */
	protected void deliverResult(CompletedStatus result) {
		// Holds the work onPostExecute does, so it can also be called directly with a status. It
		// always logs the completion event, but calls the listener only when one was given.
		LogDiagnose.debugEvent(logTag, "App registration task completed",
                EventType.BACKGROUND_PROCESS_COMPLETED, false);

		if (listener != null) {
			AppInfo appInfo = new AppInfo();
			appInfo.setDeviceModel(Build.MODEL);
			appInfo.setOsVersion(Build.VERSION.RELEASE);
			appInfo.setOsName("Android");
			// If the library is not yet registered, the app name stays unset and the exception is
			// only logged; the listener is still called.
			try {
                appInfo.setAppName(LibraryReal.getLib().getAppName());
            }
			catch (NotYetRegisteredException e) {
                Log.e(logTag, "", e);
            }

			appInfo.setLibraryVersion("1.11p24");

			LogDiagnose.infoEvent(logTag,
                    String.format("registrationCompleteListener.onRegistrationComplete: %s, %s", result,
							appInfo), EventType.BOARDING_APP, false);

			// Each known status maps to its own string resource. Any other status, such as ERROR,
			// is reported as ERROR with the fail message.
			if (RegistrationCompleteListener.CompletedStatus.ERROR_NONETWORK == result) {
				listener
						.onRegistrationComplete(result, appInfo,
								context.getString(R.string.error_nonetwork));
			}
			else if (RegistrationCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS == result) {
				listener.onRegistrationComplete(
						result,
						appInfo,
						context.getString(R.string.error_bad_credentials));

			}
			else if (RegistrationCompleteListener.CompletedStatus.OK == result) {
				listener.onRegistrationComplete(result, appInfo,
                        context.getString(R.string.success));
			}
			else if (RegistrationCompleteListener.CompletedStatus.ERROR_NOROUTE == result) {
				listener.onRegistrationComplete(result, appInfo,
                        context.getString(R.string.error_noroute));
			}
			else {
                listener.onRegistrationComplete(
                        RegistrationCompleteListener.CompletedStatus.ERROR,
                        appInfo, context.getString(R.string.fail));
            }
		}
		super.onPostExecute(result);
	}
}
