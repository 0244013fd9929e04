/*
 * Runs a card-not-present payment in the background and reports the outcome to a
 * TransactionListener. runTransaction builds an InitiatedTransaction from the first
 * MotoTransactionData argument. When the network and payment URL are reachable, it sends the
 * payment through RunMotoPayment. It then maps the response to a tender state and message and
 * saves the record. Progress published from the worker reaches the listener through
 * onProgressUpdate and notifyProgress. onTransactionCompleted runs on the UI thread and depends on
 * transactionData and pspReference set by runTransaction; it merges the caller's additional data
 * with app info before calling onTransactionComplete.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.payment.MotoPaymentResponse;
import com.adyen.adyenpos.transactionapi.MotoTransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunMotoPayment;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ProcessingState;
import com.adyen.library.R;
import com.adyen.library.TransactionFailure;
import com.adyen.library.TransactionListener;
import com.adyen.library.util.GenericMessageResolver;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.services.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.HashMap;
import java.util.Map;

/**
 * moto payment background task
 */
public class MotoPaymentTask extends AsyncTask<MotoTransactionData, TransactionListener.ProcessStatus, StateMessageResult> {

	private static final String TAG = "adyen-lib-"
			+ MotoPaymentTask.class.getSimpleName();

	/**
	 * Receives progress updates and the final completion callback.
	 */
	private TransactionListener listener;
	/**
	 * Supplies the app name and library version written into the app info.
	 */
	private AdyenLibraryInterface lib;
	private Context context;

	/**
	 * Set from the first execute argument in runTransaction and read again on completion, so
	 * execute must be given at least one element.
	 */
	private MotoTransactionData transactionData;

	/**
	 * Set only when a payment response arrives; it stays null on connectivity failures and is then
	 * passed as null under the "pspReference" key.
	 */
	private String pspReference;

	@Override
	protected StateMessageResult doInBackground(MotoTransactionData... param) {
		return runTransaction(param);
	}

	@Override
	protected void onPostExecute(StateMessageResult result) {
		onTransactionCompleted(result);
	}

	@Override
	protected void onProgressUpdate(TransactionListener.ProcessStatus... values) {
		notifyProgress(values);
	}

	public MotoPaymentTask(Context context, TransactionListener listener,
			AdyenLibraryInterface lib) {
		this.context = context;
		this.listener = listener;
		this.lib = lib;
	}

	protected StateMessageResult runTransaction(MotoTransactionData... param) {
		LogDiagnose.logEvent(TAG,
				"Transaction task started",
				DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

		// Only the first argument is used; an empty argument array throws here.
		this.transactionData = param[0];

		LogDiagnose.logInfo(TAG,
				String.format("transaction data initial: %s", transactionData.toString()), false);
		
		// prepare
		InitiatedTransaction it = new InitiatedTransaction();
		it.setAmount(transactionData.getAmount());
		it.setReference(transactionData.getReference());
		// The tender type is fixed to goods and services for every payment this task makes.
		it.setTenderType(CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name());
		// stateMessage initial value
		StateMessageResult stateMessage = null;

		// Either connectivity failure records ERROR with a localized message and skips the payment
		// call; the record is still saved below.
		if (!UrlPostClient.isNetworkAvailable(context)) {
			it.setTenderState(TenderStates.ERROR.name());
			stateMessage = new StateMessageResult(TenderStates.ERROR,
					context.getString(R.string.transaction_state_error_no_internet_connection));
		} else if (!UrlPostClient.checkUrl(Constants.getPaymentUrl(), false)) {
			it.setTenderState(TenderStates.ERROR.name());
			stateMessage = new StateMessageResult(TenderStates.ERROR,
					context.getString(R.string.transaction_state_error_network_error));
		} else {
			// Progress is published once, and only when the payment is actually attempted.
			publishProgress(TransactionListener.ProcessStatus.PROCESSING);
			// actual payment
			MotoPaymentResponse paymentResponse = RunMotoPayment.sendMotoPayment(transactionData,
					context);
			// Result codes are compared ignoring case. An unrecognised code with an empty error
			// message and an empty refusal reason is reported as an error.
			if (paymentResponse != null) {
				this.pspReference = paymentResponse
						.getPspReference();
				
				// persist the pspRef received
				it.setTid(paymentResponse.getPspReference());

				// set the processed state
				if ("authorised".equalsIgnoreCase(paymentResponse.getResultCode())) {
					it.setTenderState(TenderStates.APPROVED.name());
					stateMessage = new StateMessageResult(TenderStates.APPROVED,
							context.getString(R.string.transaction_state_approved));
				} else if ("Refused".equalsIgnoreCase(paymentResponse.getResultCode())) {
					it.setTenderState(TenderStates.DECLINED.name());
					// The declined message is the refusal reason exactly as returned, which may be
					// empty.
					stateMessage = new StateMessageResult(TenderStates.DECLINED, paymentResponse.getRefusalReason());
				} else if ("Error".equalsIgnoreCase(paymentResponse.getResultCode())) {
					it.setTenderState(TenderStates.ERROR.name());
					// Prefers the fault string and falls back to the refusal reason when the fault
					// string is empty.
					stateMessage = new StateMessageResult(TenderStates.ERROR,
							(Text.isEmpty(paymentResponse.getFaultString())) ? paymentResponse
									.getRefusalReason() : paymentResponse.getFaultString());

				} else if (!(Text.isEmpty(paymentResponse.getFaultString()) && Text
						.isEmpty(paymentResponse.getRefusalReason()))) {
					// An unrecognised result code that still carries a fault or refusal text gets
					// the same ERROR message choice as the "Error" case.
					it.setTenderState(TenderStates.ERROR.name());
					stateMessage = new StateMessageResult(TenderStates.ERROR,
							(Text.isEmpty(paymentResponse.getFaultString())) ? paymentResponse
									.getRefusalReason() : paymentResponse.getFaultString());
				} else {
					it.setTenderState(TenderStates.ERROR.name());
					stateMessage = new StateMessageResult(TenderStates.ERROR,
							context.getString(R.string.transaction_state_error));
				}
			} else {
				// With no response at all, the generic localized error message is used.
				it.setTenderState(TenderStates.ERROR.name());
				stateMessage = new StateMessageResult(TenderStates.ERROR,
						context.getString(R.string.transaction_state_error));
			}
		}
		// The shopper reference is stored as the payment id, and the source is marked Processed
		// whatever the outcome.
		it.setPaymentId(transactionData.getShopperReference());
		it.setPaymentSource(ProcessingState.Processed.name());
		// persist the transaction state + the initialTransaction data
		InitiatedTransactionDAO.getInstance().save(it);
		// Never null, because every branch above assigns a StateMessageResult.
		return stateMessage;
	}

	protected void onTransactionCompleted(StateMessageResult result) {
		LogDiagnose.logEvent(
				TAG,
				"Transaction task completed",
				DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);

		Map<String, String> allAdditionalData = new HashMap<String, String>();
		// App info is added only when additional data is present; the keys are written into the
		// map returned by getAdditionalData and then copied into the combined map.
		if (transactionData.getAdditionalData() != null) {
			addAppInfo(transactionData.getAdditionalData());
			allAdditionalData.putAll(transactionData.getAdditionalData());
		}
		
		// add pspReference obtained
		allAdditionalData.put("pspReference", pspReference);
		
		// The failure code and message come from GenericMessageResolver's mapping of the result's
		// state and message.
		TransactionFailure transactionFailure = GenericMessageResolver.toTransactionFailure(result);
		int failureReason = transactionFailure.getCode();
		String message = transactionFailure.getMessage();

		// notify listener
		TransactionListener.CompletedStatus completedStatus = result.getCompletedStatus();
		LogDiagnose.logInfo(TAG,
				String.format(
						"listener.onTransactionComplete [completedStatus: %s, message: %s, code: %s, alladditionaldata:%s]",
						completedStatus, message, failureReason,
						allAdditionalData),
				false);
		// Runs on the UI thread as part of onPostExecute, after the transaction record has been
		// saved.
		listener.onTransactionComplete(completedStatus,
				message, failureReason, allAdditionalData);
	}

	protected void notifyProgress(TransactionListener.ProcessStatus... values) {
		// Only the first value is read; statuses other than PROCESSING and CANCELLING are ignored.
		switch (values[0]) {
		case PROCESSING:
			LogDiagnose.logInfo(
					TAG,
					String.format(
							"transactionListener.onProgress [%s, %s]",
							values[0],
							context.getString(R.string.transaction_state_processing)),
					false);
			listener.onProgress(values[0],
					context.getString(R.string.transaction_state_processing));
			break;
		case CANCELLING:
			LogDiagnose.logInfo(
					TAG,
					String.format(
							"transactionListener.onProgress [%s, %s]",
							values[0],
							context.getString(R.string.transaction_state_cancelling)),
					false);
			listener.onProgress(values[0],
					context.getString(R.string.transaction_state_cancelling));
			break;
		default:
			break;
		}
	}

	private void addAppInfo(Map<String, String> allAdditionalData) {
		allAdditionalData.put("appinfo.model", Build.MODEL);
		allAdditionalData.put("appinfo.os", Build.VERSION.RELEASE);
		allAdditionalData.put("appinfo.appname", lib.getAppName());
		// The app id comes from the configured app name stored in Preferences.
		allAdditionalData.put("appinfo.appid",
				new Preferences(context).getAppConfiguredName());
		// The value under this key is the device's Settings.Secure.ANDROID_ID.
		allAdditionalData.put(
				"appinfo.posregisterconfiguredname",
				Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID));
		allAdditionalData.put("appinfo.lib", lib.getVersion());
		// The cash register agent key takes the store id from the transaction data.
		allAdditionalData.put("appinfo.cashregisteragent",
				transactionData.getStoreId());
	}
}
