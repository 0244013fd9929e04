/*
 * Runs a server-driven checkout flow. Screens described as JSON in the launching intent, or in
 * later responses, are parsed into a FlowState, and each screen is shown as a fragment in a single
 * tagged slot. Screen changes, order updates and transaction results arrive as bus events, which
 * are only received between the register in onResume and the unregister in onPause. FlowState
 * survives recreation through the Icepick helper, and the first screen is built from the intent
 * only when no state was restored. A cash entry on a terminal fragment posts a checkout request,
 * and its handler posts the completion event this activity handles.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.OrderUpdatedEvent;
import com.fenvevo.merchant.events.ScreenErrorEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.AdyenCheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.ReadCardFragment;
import com.fenvevo.merchant.ui.Fragments.ReceiptFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import icepick.Icepick;
import icepick.State;

import javax.inject.Inject;

public class CheckoutAPIDrivenPageActivity extends SumUpBaseActivity {

	/**
	 * Intent extra key for the JSON screen description that fillScreenWithData parses.
	 */
	public static final String EXTRA_JSON_DATA = "json_data";
	/**
	 * Set to true on every bundle handed to a static screen, whether it opens as a fragment or as
	 * an activity.
	 */
	public static final String EXTRA_PART_OF_CHECKOUT = "part_of_checkout";
	private static final String TAG = CheckoutAPIDrivenPageActivity.class.getSimpleName();
	/**
	 * These two names are used as tracking screen names and are also searched for as plain
	 * substrings in result JSON by determineTransactionStatusForScreens.
	 */
	private static final String SCREEN_NAME_TX_SUCCESS = "successful_receipt_screen";
	private static final String SCREEN_NAME_TX_FAILURE = "failed_transaction_screen";
	/**
	 * Every fragment is shown under this tag, so the lifecycle and back handlers find the current
	 * screen with getFragment.
	 */
	static final String FRAGMENT_TAG = "checkout";

	@Inject
	EventTracker mTracker;
	@Inject
	LocationManager mLocationManager;
	@Inject
	ReaderLibManager mReaderLibManager;
	@Inject
	UserModel mUserModel;

	/**
	 * Persisted by the Icepick helper; null after onSafeCreate's restore means no flow was saved
	 * and a new one must be started.
	 */
	@State
	FlowState mFlowState;

	private View mTotalBarView;
	private View mTipBarView;
	private TextView mTotalAmountTv;
	private TextView mTipLabelTv;

	/**
	 * Set in onPause while a card-reading screen is showing. Cleared in onResume once the failure
	 * fragment has been asked to re-request the transaction status.
	 */
	private boolean mWentToBackgroundDuringPayment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setTheme(R.style.SumUpTheme);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSafeCreate(Bundle savedInstanceState) {
		setTheme(R.style.SumUpTheme);

		// Injection must come before the mUserModel check below. Without a login the activity
		// finishes and returns before any layout or view is set up.
		CoreState.Instance().inject(this);
		if (!mUserModel.isLoggedIn()) {
			finish();
			return;
		}

		if (mUserModel.isAffiliateTransaction()
				&& CoreState.isPinPlusSelected()
				&& !mReaderLibManager.isReadyToTransmit()) {
			mReaderLibManager.cleanAndWakePinPlusDevice();
		}

		OrderModel.Instance().resetServerTransactionDetails();
		// State is restored before the null check, so a recreated activity keeps its flow and does
		// not reopen the first screen.
		Icepick.restoreInstanceState(this, savedInstanceState);
		setContentView(R.layout.activity_checkout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		CoreState.Instance().getCheckoutFlowController().setApi(Directive.Api.TRIANGLE);

		if (mFlowState == null) {
			mFlowState = new FlowState();
			// A missing or unparsable extra yields a null ref, and openScreen then takes its error
			// path.
			String firstFragmentTag = fillScreenWithData(getIntent().getExtras());
			// The first screen gets no back-stack entry, because there is no earlier screen to
			// return to.
			openScreen(firstFragmentTag, false);
		}

		// findViews must run before updateTotalBar, because the latter writes into mTotalAmountTv.
		findViews();
		updateTotalBar();
	}

	@Subscribe
	public void onOrderUpdated(OrderUpdatedEvent orderUpdatedEvent) {
		updateTotalBar();
	}

	private void updateTotalBar() {
		final String amountText = LocalMoneyFormatUtils.formatAmount(OrderModel.Instance().calculateAmounts().totalAmount(),
				OrderModel.Instance().getCurrency());

		mTotalAmountTv.setText(amountText);
	}

	@Override
	public void onResume() {
		super.onResume();

		Fragment fragment = getFragment(FRAGMENT_TAG);

		// inform the CheckoutFragment that we have been shown again
		if (fragment != null && fragment instanceof CheckoutFragment) {
			((CheckoutFragment) fragment).handleActivityOnResume();
		}

		CoreState.getBus().register(this);
		mLocationManager.startLocationScanning();

		// The flag is cleared when a failure fragment is showing, so the status re-request happens
		// at most once per background trip.
		if (mWentToBackgroundDuringPayment
				&& fragment != null
				&& fragment instanceof TxFailedFragment) {
			mWentToBackgroundDuringPayment = false;
			((TxFailedFragment) fragment).sendGetTransactionStatusRequestEvent();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Fragment fragment = getFragment(FRAGMENT_TAG);

		// inform the CheckoutFragment that we are no longer active
		if (fragment != null && fragment instanceof CheckoutFragment) {
			((CheckoutFragment) fragment).handleActivityOnPause();
		}

		// Only these two payment fragments mark the flow as interrupted; leaving from any other
		// screen does not set the flag.
		if (fragment != null
				&& (fragment instanceof ReadCardFragment
					|| fragment instanceof AdyenCheckoutFragment)) {
			mWentToBackgroundDuringPayment = true;
		}

		// This matches the register in onResume, so no bus event reaches this activity while it is
		// paused.
		CoreState.getBus().unregister(this);
		mLocationManager.endLocationScanning();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Icepick.saveInstanceState(this, outState);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getFragment(FRAGMENT_TAG);

		// The checkout fragment may consume back itself. If it does not, an affiliate caller gets
		// response code 2 before the default back handling runs. Other fragments go straight to
		// the default.
		if (fragment != null && fragment instanceof CheckoutFragment) {
			if (((CheckoutFragment) fragment).handleOnBackPressed()) {
				return;
			}

			if (mUserModel.isAffiliateTransaction()) {
				LoadSumUpPaymentsActivity.sendAffiliateResponse(this, 2,
						"Transaction aborted", false);
			}
		}
		super.onBackPressed();
	}

	private void findViews() {
		mTotalBarView = findViewById(R.id.order_total_bar);
		mTotalAmountTv = (TextView) findViewById(R.id.right_label);

		mTipBarView = findViewById(R.id.tip_bar);

		// The tip label is looked up inside the total bar view, not across the whole layout.
		mTipLabelTv = (TextView) mTotalBarView.findViewById(R.id.tip_label);
	}

	/**
	 * Returns the first screen ref, or null when the extra is missing or the json fails to parse.
	 * A parse failure is only logged here; opening the null ref then shows the failure fragment.
	 */
	private String fillScreenWithData(Bundle extras) {
		String firstFragmentName = null;
		if (extras != null && extras.containsKey(EXTRA_JSON_DATA)) {
			try {
				firstFragmentName = mFlowState.createScreens(extras.getString(EXTRA_JSON_DATA));
			} catch (JsonParsingException ex) {
				Log.e(TAG, "Error parsing json response", ex);
			}
		}

		return firstFragmentName;
	}

	/**
	 * Pass-through params are added to the order before the directive's screen opens. An unknown
	 * action is only logged, and the current screen stays.
	 */
	@Subscribe
	public void onShowCheckoutScreen(final ShowCheckoutScreenEvent event) {
		Directive directive = event.getDirective();
		if (directive.getPassThroughParams() != null) {
			OrderModel.Instance().addPassThroughParams(directive.getPassThroughParams());
		}
		switch (directive.getAction()) {
			case OPEN_STATIC_SCREEN:
				openStaticScreen(directive.getScreenRef(), directive.getParamsAsBundle());
				break;
			case OPEN_SCREEN:
				openScreen(directive.getScreenRef());
				break;
			default:
				Log.e(TAG, "Unknown directive action in showCheckoutScreen: " + directive.getAction());
		}
	}

	@Subscribe
	public void onShowStaticScreen(final ShowCheckoutStaticScreenEvent event) {
		openStaticScreen(event.getScreenName(), event.getExtras());
	}

	/**
	 * Adds screens to the existing flow instead of replacing it, then opens the first new one with
	 * a back-stack entry.
	 */
	@Subscribe
	public void onScreensReceived(final CheckoutScreensReceivedEvent event) {
		String firstFragmentName = mFlowState.addScreens(event.getResult());
		openScreen(firstFragmentName);
	}

	private void openScreen(String screenRef) {
		openScreen(screenRef, true);
	}

	/**
	 * @param addToBackStack false, if this fragment is opened at a position that should be terminal
	 * like reader success, or
	 * if it is opened at a position where browsing back makes no sense like after started transaction and
	 * just showing payment progress
	 */
	private void openScreen(String screenRef, boolean addToBackStack) {
		// A successful transaction on a skippable screen, with the order asking to skip success,
		// ends the activity instead of showing the screen. Response code 1 goes out only when API
		// information is populated.
		if (canSkipSuccessScreen(screenRef)) {
			// -> affiliate payment
			if (mUserModel.APIInformation().isApiInformationPopulated()) {
				LoadSumUpPaymentsActivity.sendAffiliateResponse(this,
						1, "Transaction successful.", false);
			}
			finish();
			return;
		}
		Fragment screen = mFlowState.getScreen(screenRef);

		if (screen == null) {
			handleErrorCase("Could not create screen for: " + screenRef, null);
		} else {
			trackScreen(screenRef);
			// The title changes only when the screen data has a non-null one.
			setScreenTitle(mFlowState.getScreenData(screenRef).getTitle());
			showFragment(screen, addToBackStack);
		}
	}

	private boolean canSkipSuccessScreen(String screenRef) {
		return OrderModel.Instance().getTransaction() != null &&
				OrderModel.Instance().getTransaction().getTxResult() != null &&
				OrderModel.Instance().getTransaction().getTxResult() &&
				mFlowState.getScreenData(screenRef).isSkippable() &&
				OrderModel.Instance().skipSuccessScreen();
	}

	/**
	 * Logs, posts ScreenErrorEvent and shows the connection-lost failure fragment without a
	 * back-stack entry.
	 */
	private void handleErrorCase(String logErrMsg, Exception ex) {
		Log.e(TAG, logErrMsg, ex);
		CoreState.getBus().post(new ScreenErrorEvent());
		showFragment(TxFailedFragment.newInstanceForConnectionLost(), false);
	}

	private void setScreenTitle(String screenTitle) {
		if (screenTitle != null) {
			setTitle(screenTitle);
		}
	}

	private void openStaticScreen(String ref, @Nullable Bundle extras) {
		// make sure extras are not null
		if (extras == null) {
			extras = new Bundle();
		}

		// The flag is written into the caller's bundle itself, not into a copy.
		extras.putBoolean(EXTRA_PART_OF_CHECKOUT, true);
		StaticScreenEntry staticScreenForRef = FlowState.getStaticScreenForRef(ref);
		if (staticScreenForRef == null) {
			handleErrorCase("Unknown static screen: " + ref, null);
		} else if (staticScreenForRef.getActivityClass().equals(PaymentSettingsActivity.class)
				&& CoreState.isSDK()) {
			Toast.makeText(this, R.string.checkout_sdk_no_payment_settings,
					Toast.LENGTH_LONG)
					.show();
		} else {
			trackScreen(ref);
			// A fragment entry is instantiated by class name with the extras and pushed on the
			// back stack. An activity entry is started, and this activity finishes, which ends the
			// checkout.
			if (staticScreenForRef.isFragment()) {
				Fragment fragment = Fragment.instantiate(this, staticScreenForRef.getActivityClass().getName(), extras);

				if (fragment instanceof TerminalFragment) {
					((TerminalFragment) fragment).setOnEnterListener(new TerminalFragment.OnEnterListener() {
						@Override
						public void onEnter(double value, int paymentType, String tip) {
							onHandleEnterForCashPayment();
						}

						@Override
						public void onCancel() {
							// no-op
						}
					});
				}

				showFragment(fragment, true);

			} else {
				Intent i = new Intent(this, staticScreenForRef.getActivityClass());
				i.putExtras(extras);
				startActivity(i);
				finish();
			}
		}
	}

	private void trackScreen(String ref) {
		// For example, ref receipt is tracked as /checkout/receipt.
		mTracker.screen(String.format("/checkout/%s", ref));
	}

	@Subscribe
	public void onCompleteTransactionReceived(CompleteTransactionEvent event) {
		TransactionStatus txStatus = event.getStatus();

		// With screens, the result JSON is opened as new screens, and the status may be inferred
		// from it. Without screens, the event's success flag picks the receipt or the failure
		// fragment. For example, an UNKNOWN status with JSON containing successful_receipt_screen
		// becomes SUCCESSFUL.
		if (event.hasScreens()) {
			String resultJsonData = event.getResultJson();
			onScreensReceived(new CheckoutScreensReceivedEvent(resultJsonData));
			txStatus = determineTransactionStatusForScreens(txStatus, resultJsonData);
		} else {
			if (event.isSuccessful()) {
				showReceiptFragment();
				trackScreen(SCREEN_NAME_TX_SUCCESS);
			} else {
				showTransactionFailedFragment(event.getErrorMessage(), event.getStatus(), event.getErrorCode());
				trackScreen(SCREEN_NAME_TX_FAILURE);
			}
		}

		// Timings are recorded only for a known status. A status that stays UNKNOWN records
		// nothing.
		if (txStatus != TransactionStatus.UNKNOWN) {
			mTracker.endFullCheckoutTiming(txStatus);
			mTracker.recordCheckoutReaderTiming(txStatus);
		}
	}

	private void showTransactionFailedFragment(final String returnMessage, final TransactionStatus errorStatus, final int errorCode) {
		showFragment(TxFailedFragment.newInstance(returnMessage, errorStatus, errorCode), false);
	}

	private void showReceiptFragment() {
		// The receipt reads the transaction code from the shared order state, so a transaction
		// must already be stored there.
		showFragment(ReceiptFragment.newInstance(OrderModel.Instance().getTransaction().getTxCode()), false);
	}

	@Override
	public void showFragment(Fragment fragment, boolean addToBackStack) {
		// All fragments go through FRAGMENT_TAG so that getFragment finds whichever screen is
		// current.
		showFragment(fragment, FRAGMENT_TAG, addToBackStack);
	}

	/**
	 * Only an UNKNOWN status is overridden. The success name is checked first, so it wins when
	 * both names appear, and a string with neither leaves UNKNOWN.
	 */
	private static TransactionStatus determineTransactionStatusForScreens(TransactionStatus txStatus,
	                                                                      String resultJsonData) {
		if (txStatus == TransactionStatus.UNKNOWN) {
			if (resultJsonData.contains(SCREEN_NAME_TX_SUCCESS)) {
				txStatus = TransactionStatus.SUCCESSFUL;
			} else if (resultJsonData.contains(SCREEN_NAME_TX_FAILURE)) {
				txStatus = TransactionStatus.FAILED;
			}
		}

		return txStatus;
	}

	public void updateTipBar(boolean shown) {
		// Both a request to show and a positive tip are required. A tip of 0 hides the bar even
		// when shown is true.
		if (shown && getTipAmount() > 0) {
			final String tipText = getString(R.string.sumup_tipping_tip_added, getFormattedTipAmount());

			mTipBarView.setVisibility(View.VISIBLE);
			((TextView) mTipBarView.findViewById(R.id.tip_label)).setText(tipText);
		} else {
			mTipBarView.setVisibility(View.GONE);
		}
	}


	public void updateTipLabel(boolean visible) {
		// Same rule as the tip bar: the label is hidden unless it is requested and the tip is
		// above 0.
		if (visible && getTipAmount() > 0) {
			mTipLabelTv.setVisibility(View.VISIBLE);
			final String tipText = getString(R.string.sumup_tipping_signature_including_tip_hint,
					getFormattedTipAmount());

			mTipLabelTv.setText(tipText);
		} else {
			mTipLabelTv.setVisibility(View.GONE);
		}
	}

	private String getFormattedTipAmount() {
		final String currencyLabel = OrderModel.Instance().getCurrency();
		return LocalMoneyFormatUtils.formatAmount(getTipAmount(), currencyLabel);
	}

	private double getTipAmount() {
		return OrderModel.Instance().calculateAmounts().tipAmount();
	}

	/**
	 * Handle enter for cash payment. Sends checkout request without options and with payment type cash.
	 */
	protected void onHandleEnterForCashPayment() {
		Directive directive = Directive.createForApiCall(Directive.Api.TRIANGLE, Directive.Method.CHECKOUT);
		// The payment type is set on the order before the request is posted, so the checkout call
		// carries cash.
		OrderModel.Instance().setPaymentType(rpcProtocol.PAYMENT_TYPE_CASH);
		CoreState.getBus().post(new SendCheckoutRequestEvent(directive, new CashCheckoutResponseHandler(), null));
	}

	/**
	 * Passes a processing dialog to the base handler. On success it turns the checkout response
	 * into a CompleteTransactionEvent, which this activity receives in
	 * onCompleteTransactionReceived.
	 */
	private class CashCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

		private CashCheckoutResponseHandler() {
			super(ProgressDialogHelper.getProcessingDialog(CheckoutAPIDrivenPageActivity.this));
		}

		@Override
		public void onSuccess(rpcEventCheckout response) {
			// Transaction ids and info are stored in shared state before the completion event is
			// posted, so handlers of that event can read them.
			TransactionHelper.storeTransactionIdsForOrder(response);
			TransactionHelper.storeTransactionInfo(response);

			final TransactionStatus txStatus = response.getTransactionStatus();
			final String resultJson = response.getResultString();

			CoreState.getBus().post(new CompleteTransactionEvent(response.getCheckoutTransactionId(), txStatus, resultJson));
		}

		@Override
		public void onError(rpcEvent response) {
			// intentionally does nothing
		}

	}
}
