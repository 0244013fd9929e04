/*
 * Runs one card-reader checkout. It requests a gateway checkout, then relays commands and results
 * between the server and the reader until the server answers stop or an error ends the
 * transaction. Progress is tracked by the EmvCardReaderControllerContext state machine (mFsm),
 * whose current state name is matched by substring to decide whether a request may be sent, and by
 * fields that resetState clears. Reader-library results arrive through onEvent, bus events through
 * the @Subscribe methods, and server replies through ServerResponseHandler and
 * TxCheckoutResponseHandler. startNewTransaction must run first, because it sets the device, the
 * reader manager, the state machine and the listeners that the other methods rely on.
 */
package com.fenvevo.merchant.controllers;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.UnsupportedReaderOperationException;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.DeviceInfoEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.ScreenErrorEvent;
import com.fenvevo.merchant.events.SendAppSelectionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.events.UnsolicitedMessageScreenEvent;
import com.fenvevo.merchant.events.UpdateReadCardUiEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderCommandType;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.OnReaderResponse;
import com.fenvevo.readerlib.pinplus.model.PinPlusUnsolicitedMessage;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class EmvCardReaderController implements EventDispatcher.kcEventListener {

	/**
	 * Initial value of mLastCardResult after resetState, so on the non-PIN+ path a first
	 * card-missing result counts as unchanged and is polled again rather than sent.
	 */
	private static final int READER_RESULT_CARD_MISSING = 9;
	private static final int READER_RESULT_CARD_INSERTED = 0;
	/**
	 * Limit on unchanged card results polled locally. Because the check is "greater than",
	 * starting from reset 16 identical card-missing results are polled again and the 17th is sent
	 * to the server.
	 */
	private static final int TRIES_TO_READ_CARD_BEFORE_SENDING_REQ = 15;
	/**
	 * These state fragments are matched with contains, so any state whose name includes a fragment
	 * counts as that state.
	 */
	private static final String STATE_WAIT_FOR_READER_RESPONSE = "WaitForReaderResponse";
	private static final String STATE_WAIT_FOR_SERVER_RESPONSE = "WaitForServerResponse";
	private static final String STATE_IN_PROTECTED_MODE = "InProtectedMode";
	private static final String STATE_READER_PLUGGED_IN = "ReaderPluggedIn";
	private static final String STATE_EXIT = "Exit";
	private static final String MESSAGE_KEY_INSERT_CARD = "no_card_inserted";
	private static final String ACTION_INSERT_CARD = "insert_card";
	private static final String ACTION_STOP_ACTION = "stop";

	private static final String TIMING_EVENT_PROCESS_MESSAGE = "process_message";
	private static final String TIMING_EVENT_WAIT_FOR_CARD = "wait_for_card";
	private static final String TIMING_EVENT_ENTER_PROTECTED_MODE = "enter_protected_mode";
	private static final String TIMING_EVENT_DISPLAY_TEXT_INSERT_CARD = "display_text_insert_card";
	private static final String TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT = "display_text_please_wait";
	private static final String TIMING_EVENT_GET_CARD_STATUS = "get_card_status";
	private static final String TIMING_EVENT_INIT_TRANSACTION = "init";
	private static final String TIMING_EVENT_POWER_OFF = "power_off";

	/**
	 * Random per-instance key under which this controller registers with OrderModel and the reader
	 * manager, so rmvListener removes only this controller's reader listeners.
	 */
	private final String mEventListenerKey;
	private ReaderLibManager mReaderLibManager;
	private CardReaderDevice mDevice;
	/**
	 * While true, sendRequestToServer holds its event in mEventToResume instead of posting it;
	 * resumeTransaction and cancelTransactionByUser clear it.
	 */
	private boolean mTransactionPaused;
	/**
	 * Status recorded when a cancel is sent; it is reported once the server answers stop, and is
	 * UNKNOWN if no cancel was sent.
	 */
	private TransactionStatus mTransactionCancellationStatus;
	@Inject
	EventTracker mTracker;
	@Inject
	ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;
	CheckoutResponseData mCheckoutResponseData;
	private boolean mRegisteredWithOtto = false;
	EmvCardReaderControllerContext mFsm;
	/**
	 * Last non-PIN+ card result, compared with each new result to decide whether it goes to the
	 * server.
	 */
	private int mLastCardResult;
	private int mNumberOfReadCardTries;
	private String mCurrentMessageId;
	/**
	 * Maps server message keys to display text; getEmvMessage looks up mCurrentMessageId in it.
	 */
	private Map<String, String> mTransactionMessageMap;
	private boolean mTransactionRunning;
	private ReaderResponse mCardStatusResponse;
	/**
	 * Set by hot-plug events; once true, onSuccess stops driving the reader for responses that
	 * arrive after the transaction stopped running and for device-info responses.
	 */
	private boolean mReaderWasUnplugged;
	/**
	 * A device-info error held back by ServerResponseHandler until the next reader response
	 * arrives.
	 */
	private rpcEvent mDeviceInfoErrorEvent;
	private boolean mIsPinPlusWaitingForCard;
	private List<Screen> mUnsolicitedMessageScreens;
	public String mLeaveProtectedModeCommand;
	/**
	 * At most one outgoing event is held here. A cancel from forceCancelTransaction or
	 * cancelTransactionByUser replaces whatever was held, and sendRequestToServer posts a held
	 * event in preference to the one it was given.
	 */
	private PaymentEvent mEventToResume;
	private ReaderResponse mWaitForCardResponse;
	/**
	 * Set when a PIN+ server response says stop, so the next reader response or error ends the
	 * transaction instead of being forwarded.
	 */
	private boolean mIgnoreNextResponseFromReader;

	public EmvCardReaderController() {
		mEventListenerKey = UUID.randomUUID().toString();
		// Member injection fills mTracker and mReaderQualityIndicatorEventHandler, which most
		// handlers use.
		CoreState.Instance().inject(this);
	}

	/**
	 * The order matters: resetState runs before initStateMachine because initStateMachine sets
	 * mTransactionRunning to true, which resetState would clear; registerListeners needs
	 * mReaderLibManager; and the checkout request goes out last, once the listeners and the state
	 * machine are ready for its reply.
	 */
	public void startNewTransaction(CardReaderDevice device, ReaderLibManager readerManager, Map<String, String> messageMap) {
		mDevice = device;
		mReaderLibManager = readerManager;
		mReaderWasUnplugged = false;
		mTransactionMessageMap = messageMap;

		CoreState.Instance().getPaymentController().setApi(Directive.Api.TXGW);
		resetState();
		mEventToResume = null;
		mTransactionPaused = false;
		mTransactionCancellationStatus = null;
		initStateMachine();
		registerListeners();
		doTxCheckout();
	}

	/**
	 * Passing false keeps mIgnoreNextResponseFromReader, so a stop already received still ends the
	 * transaction when the reader's next response arrives.
	 */
	private void resetState(boolean resetIgnoreNextResponseFromReader) {
		if (resetIgnoreNextResponseFromReader) {
			mIgnoreNextResponseFromReader = false;
		}
		mLastCardResult = READER_RESULT_CARD_MISSING;
		mNumberOfReadCardTries = 0;
		mCurrentMessageId = null;
		mTransactionRunning = false;
		mDeviceInfoErrorEvent = null;
		mIsPinPlusWaitingForCard = false;
	}

	private void resetState() {
		resetState(true);
	}

	private void initStateMachine() {
		// A new state machine is made for each transaction and moved straight into its plugged-in
		// state.
		mFsm = new EmvCardReaderControllerContext(this);
		mFsm.PlugIn();
		mTransactionRunning = true;
	}

	private void doTxCheckout() {
		// The reply goes to TxCheckoutResponseHandler, which continues with device info for PIN+
		// or protected mode for other readers.
		CoreState.getBus().post(new SendCheckoutRequestEvent(
				Directive.SEND_TXGW_CHECKOUT,
				mDevice.getDeviceInfo(),
				new TxCheckoutResponseHandler()
		));
	}

	@Override
	public void registerListeners() {
		// An IllegalArgumentException from register is ignored, and the controller is still marked
		// as registered.
		try {
			CoreState.getBus().register(this);
		} catch (IllegalArgumentException ex) {
			// don't care
		}
		mRegisteredWithOtto = true;

		OrderModel.Instance().addListener(mEventListenerKey, this, OrderModel.kcEventUpdate.class);

		mReaderLibManager.addListener(mEventListenerKey, this, CardStatusResultEvent.class);
		mReaderLibManager.addListener(mEventListenerKey, this, WaitForCardResultEvent.class);
		mReaderLibManager.addListener(mEventListenerKey, this, DisplayedTextPleaseWaitResultEvent.class);
		mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
		mReaderLibManager.addListener(mEventListenerKey, this, CardReaderHotPluggedEvent.class);
		mReaderLibManager.addListener(mEventListenerKey, this, ProtectedModeEnteredEvent.class);
		mReaderLibManager.addListener(mEventListenerKey, this, CardReaderResponseEvent.class);
	}

	@Override
	public void unRegisterListeners() {
		mReaderLibManager.rmvListener(mEventListenerKey);
		// The flag keeps unregister from being called when register never ran or unregister
		// already ran.
		if (mRegisteredWithOtto) {
			CoreState.getBus().unregister(this);
			mRegisteredWithOtto = false;
		}
	}

	public boolean hasEmvMessage() {
		// True only during a running transaction after sendUpdateUiEvent has stored a message key.
		return mTransactionMessageMap != null && mTransactionRunning && mCurrentMessageId != null;
	}

	public String getEmvMessage() {
		return mTransactionMessageMap == null ? null : mTransactionMessageMap.get(mCurrentMessageId);
	}

	/**
	 * While paused, sendRequestToServer stores its event in mEventToResume instead of posting it,
	 * unless an event (e.g. a cancel) is already held there.
	 */
	public void pauseTransaction() {
		mTransactionPaused = true;
	}

	/**
	 * Force cancel without causing a user action event.
	 */
	public void forceCancelTransaction(EmvCancelReason reason) {
		forceCancelTransaction(reason, null);
	}

	/**
	 * Pending response listeners are cleared first. The cancel then replaces any held event, and
	 * resumeTransaction posts it only when isWaitingToSendRequestToServer allows; otherwise it
	 * stays in mEventToResume.
	 */
	public void forceCancelTransaction(EmvCancelReason reason, @Nullable List<ReaderResponse> readerResults) {
		rpcManager.Instance().clearResponseListeners();
		mEventToResume = new SendCancelPaymentEvent(reason, new ServerResponseHandler(), readerResults);

		resumeTransaction();
	}

	public void cancelTransactionByUser(EmvCancelReason reason) {
		// In case the transaction is canceled by the user but the value has not been processed by the server the screen
		// will be paused and none of the listeners work (screen pause).
		// If the user presses the cancel button we resume the transaction.
		boolean isResume = mEventToResume != null;
		// isResume was captured before this overwrite, so an event that was already held makes the
		// cancel go out at once instead of being dropped in favour of that event.
		mEventToResume = new SendCancelPaymentEvent(reason, new ServerResponseHandler());
		mTransactionPaused = false;
		if (isResume || !isWaitingForReaderResponse()) {
			// Resume right away if an event is pending or no reader response is awaited; otherwise the cancel
			// is sent once the reader responds.
			resumeTransaction();
		}
	}

	public void resumeTransaction() {
		// Unpausing comes first; otherwise sendRequestToServer would only hold the event again.
		mTransactionPaused = false;
		if (isWaitingToSendRequestToServer() && mEventToResume != null) {
			sendRequestToServer(mEventToResume);
			mEventToResume = null;
		}
	}

	/**
	 * Order of steps: a paused transaction only holds the event; otherwise a held event wins over
	 * the given one. For example, a user cancel held while a reader response arrives is posted,
	 * and the reader response is dropped. A cancel moves the state machine to Cancel and ends the
	 * checkout timing; any other event moves it through SendResponseToServer. After posting, the
	 * state machine is moved to its request-sent state.
	 */
	private void sendRequestToServer(PaymentEvent event) {
		if (isPausedTransaction(event)) {
			return;
		}

		if (mEventToResume == null) {
			// A pending event (e.g. a cancel) takes precedence over the given one
			mEventToResume = event;
		}
		if (mEventToResume instanceof SendCancelPaymentEvent) {
			EmvCancelReason reason = ((SendCancelPaymentEvent) mEventToResume).getReason();
			// User, background and back-button cancels count as in-app cancellations; every other
			// reason, such as READER_NOT_RESPOND or READER_UNPLUGGED, is reported as READER_ERROR.
			if (reason == EmvCancelReason.CANCELLATION_BY_USER
					|| reason == EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND
					|| reason == EmvCancelReason.CANCELLATION_BACK_BUTTON_PRESSED) {
				mTransactionCancellationStatus = TransactionStatus.CANCELLED_IN_APP;
			} else {
				mTransactionCancellationStatus = TransactionStatus.READER_ERROR;
			}
			mFsm.Cancel();
			mTracker.endCheckoutReaderTiming();
		} else {
			mFsm.SendResponseToServer();
		}
		CoreState.getBus().post(mEventToResume);

		mEventToResume = null;
		mFsm.SendRequestToServer();
	}

	/**
	 * Not a pure query: when paused it also stores the event, unless one is already held.
	 */
	private boolean isPausedTransaction(PaymentEvent event) {
		boolean isPaused = false;
		if (mTransactionPaused) {
			if (mEventToResume == null) {
				mEventToResume = event;
			}
			isPaused = true;
		}
		return isPaused;
	}

	/**
	 * False in the server-wait, protected-mode, exit and plug-in states, so a cancel held in those
	 * states stays queued until a later resumeTransaction.
	 */
	private boolean isWaitingToSendRequestToServer() {
		String state = mFsm.getState().getName();
		return !state.contains(STATE_WAIT_FOR_SERVER_RESPONSE) &&
				!state.contains(STATE_IN_PROTECTED_MODE) &&
				!state.contains(STATE_EXIT) &&
				!state.contains(STATE_READER_PLUGGED_IN);
	}

	private boolean isWaitingForServerResponse() {
		String state = mFsm.getState().getName();
		return state.contains(STATE_WAIT_FOR_SERVER_RESPONSE);
	}

	private boolean isWaitingForReaderResponse() {
		String state = mFsm.getState().getName();
		return state.contains(STATE_WAIT_FOR_READER_RESPONSE);
	}

	private boolean isInProtectedModeState() {
		String state = mFsm.getState().getName();
		return state.contains(STATE_IN_PROTECTED_MODE);
	}

	private boolean isInExitEmvState() {
		String state = mFsm.getState().getName();
		return state.contains(STATE_EXIT);
	}

	PaymentEvent getEventToResume() {
		return mEventToResume;
	}

	public boolean isWaitingForCard() {
		return mIsPinPlusWaitingForCard;
	}

	/**
	 * Errors that arrive after the exit state is reached only log, so a finished transaction is
	 * not completed a second time. I/O errors map to SERVER_CONNECTION_LOST and all other errors
	 * to UNEXPECTED_RESPONSE.
	 */
	private void handleErrorResponse(rpcEvent event) {
		Log.e("Error for in emv response: " + jsonUtil.getEventError(event));
		if (!isInExitEmvState()) {
			mFsm.HandleError();
			if (event.isIOError()) {
				sendCompleteTransactionEvent(event, TransactionStatus.SERVER_CONNECTION_LOST);
			} else {
				sendCompleteTransactionEvent(event, TransactionStatus.UNEXPECTED_RESPONSE);
			}
		}
	}

	/**
	 * Reached only for non-PIN+ readers. insert_card starts card polling. stop reports the status
	 * recorded when a cancel was sent, or UNKNOWN. Any other action ends the transaction as a lost
	 * connection.
	 */
	private void handleAction(rpcEventEmvServerResponse event) {
		String resultAction = event.getResultAction();
		if (ACTION_INSERT_CARD.equals(resultAction)) {
			sendWaitForCardCommandToReader();
		} else if (ACTION_STOP_ACTION.equals(resultAction)) {
			mFsm.HandleStop();
			TransactionStatus status = TransactionStatus.UNKNOWN;
			if (mTransactionCancellationStatus != null) {
				status = mTransactionCancellationStatus;
			}
			sendCompleteTransactionEvent(event, status);
		} else {
			Log.e("Error, received unknown action in server response: " + resultAction);
			sendCompleteTransactionEvent(event, TransactionStatus.SERVER_CONNECTION_LOST);
			mFsm.HandleError();
		}
	}

	private void sendWaitForCardCommandToReader() {
		try {
			// The state machine moves to polling before the reader is asked. A reader that does
			// not support the call turns into a forced cancel.
			mFsm.StartPollingCard();
			startReaderTiming(TIMING_EVENT_WAIT_FOR_CARD);
			mReaderLibManager.waitForCard();
		} catch (UnsupportedReaderOperationException e) {
			Log.e("Error: invalid reader for wait for card call", e);
			forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
		}
	}

	private void sendCommandsToReader(List<String> readerRequests, List<Integer> timeouts) {
		try {
			// The transition happens before the commands are passed to the reader; an unsupported
			// reader leads to a forced cancel, as in sendWaitForCardCommandToReader.
			mFsm.SendResponseToReader();
			startReaderTiming(TIMING_EVENT_PROCESS_MESSAGE);
			mReaderLibManager.processMessages(readerRequests, timeouts);
		} catch (UnsupportedReaderOperationException e) {
			Log.e("Error: invalid reader for process messages call", e);
			forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
		}
	}

	@Override
	public void onEvent(kcEvent event) {
		if (event instanceof CardReaderHotPluggedEvent) {
			onDevicePlugStateChanged((CardReaderHotPluggedEvent) event);
		} else if (event instanceof ProtectedModeEnteredEvent) {
			mTracker.endReaderTiming(mDevice);
			onEnterProtectedModeReaderResult((ProtectedModeEnteredEvent) event);
		} else if (event instanceof WaitForCardResultEvent) {
			mTracker.endReaderTiming(mDevice);
			onWaitForCardResult((WaitForCardResultEvent) event);
		} else if (event instanceof CardReaderResponseEvent) {
			mTracker.endReaderTiming(mDevice);
			onReaderResponse((CardReaderResponseEvent) event);
		} else if (event instanceof CardReaderErrorEvent) {
			onCardReaderError((CardReaderErrorEvent) event);
		} else if (event instanceof CardStatusResultEvent) {
			mTracker.endReaderTiming(mDevice);
			onCardStatusResult(((CardStatusResultEvent) event).getReaderResponse());
		} else if (event instanceof DisplayedTextPleaseWaitResultEvent) {
			mTracker.endReaderTiming(mDevice);
			onDisplayedTextPleaseWait();
		}
	}

	/**
	 * PIN+ only. The status response is kept for onWaitForCardResult and for the batch sent in
	 * onEnterProtectedModeReaderResult. With no card, the reader also shows insert-card text,
	 * whose callbacks only end the timing. waitForCard is issued in both cases.
	 */
	private void onCardStatusResult(ReaderResponse processingResult) {
		mCardStatusResponse = processingResult;
		PinPlusReaderDevice pinPlusReaderDevice = (PinPlusReaderDevice) mDevice;
		if (!Utils.cardDetected(processingResult.getBytes(), false)) {
			// This is needed because if card is not detected we want to display insert card screen on the reader
			startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_INSERT_CARD);
			pinPlusReaderDevice.displayTextInsertCard(new OnReaderResponse(ReaderCommandType.DisplayTextInsertCard) {
				@Override
				public void onResult(byte[] result) {
					EmvCardReaderController.this.mTracker.endReaderTiming(EmvCardReaderController.this.mDevice);
				}

				@Override
				public void onError(PinPlusReaderError error) {
					EmvCardReaderController.this.mTracker.endReaderTiming(EmvCardReaderController.this.mDevice);
				}
			});
		}
		// Card status is received. After we can wait for the card.
		startReaderTiming(TIMING_EVENT_WAIT_FOR_CARD);
		pinPlusReaderDevice.waitForCard();
	}

	private void onDisplayedTextPleaseWait() {
		// Proceed to enter protected mode
		proceedToProtectedMode();
	}

	private void proceedToProtectedMode() {
		// All reader commands are executed. Now enter the protected mode.
		enterProtectedMode();
	}

	private void sendUpdateUiEvent(String messageId) {
		// Posts only when the key changes. Repeated identical keys, such as no_card_inserted on
		// each poll, give one UI update, and a null key leaves the current message in place.
		if (messageId != null && !messageId.equals(mCurrentMessageId)) {
			mCurrentMessageId = messageId;
			CoreState.getBus().post(new UpdateReadCardUiEvent());
		}
	}

	private void sendUpdateUiEventWithScreen(String screen) {
		CoreState.getBus().post(new UpdateReadCardUiEvent(screen));
	}

	private void onCardReaderError(CardReaderErrorEvent event) {
		Log.e("Reader error received: " + event.getReaderError());
		// The quality-indicator report is keyed by "pinplus#checkout#" plus the client transaction
		// id, the same key resetControllerStateAndStopReader uses.
		mReaderQualityIndicatorEventHandler.finishAndSend("pinplus#checkout#" +
				OrderModel.Instance().getClientUniqueTransactionId());
		// When a server stop was already seen, the state machine is stopped before its state is
		// read below.
		if (mIgnoreNextResponseFromReader) {
			mFsm.HandleStop();
		}

		// In exit state only the device is forgotten; in protected mode the transaction completes
		// with READER_ERROR; otherwise the state machine unplugs and a cancel carrying the
		// reader's responses is forced.
		if (isInExitEmvState()) {
			mReaderLibManager.forgetDevice();
		} else if (isInProtectedModeState()) {
			mFsm.HandleError();
			sendCompleteTransactionEvent(TransactionStatus.READER_ERROR);
		} else {
			mFsm.UnPlug();
			forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND, event.getReaderResponses());
		}
	}

	private void onDevicePlugStateChanged(CardReaderHotPluggedEvent event) {
		// Any hot-plug event is handled as an unplug. A plugged-in report is only logged, and the
		// steps below still run.
		mReaderWasUnplugged = !event.getPluggedIn();
		if (event.getPluggedIn()) {
			Log.e("Invalid transition: Reader detected as plugged in!");
		}

		mFsm.UnPlug();
		// A running transaction is cancelled as READER_UNPLUGGED; an idle PIN+ controller is reset
		// and detached.
		if (isTransactionRunning()) {
			forceCancelTransaction(EmvCancelReason.READER_UNPLUGGED);
		} else if (isPinPlusDeviceDetected()) {
			resetControllerStateAndStopReader();
		}
	}

	@Subscribe
	public void onEmvUserActionEvent(EmvUserActionEvent actionEvent) {
		ServerResponseHandler handler = new ServerResponseHandler();
		PaymentEvent event;
		switch (actionEvent.getUserAction()) {
			case CANCEL:
				event = new SendCancelPaymentEvent(EmvCancelReason.CANCELLATION_BY_USER, handler);
				break;
			case SELECTION:
				event = new SendAppSelectionEvent(actionEvent.getDirective(), handler);
				break;
			case SIGNATURE:
				event = new SendSignatureEvent(actionEvent.getParams(), handler);
				break;
			default:
				throw new IllegalStateException("Unknown emv action event " + actionEvent.getUserAction());
		}
		sendRequestToServer(event);
	}

	@Subscribe
	public void onScreenErrorEvent(ScreenErrorEvent event) {
		Log.e("Screen error event received");
		resetControllerStateAndStopReader();
	}

	private void onWaitForCardResult(WaitForCardResultEvent event) {
		// PIN+: a good status with a card already seen at the status check goes straight to
		// protected mode; a good status without one, or any other non-timeout status, first shows
		// please-wait, whose result enters protected mode through onDisplayedTextPleaseWait. A
		// timeout forces a cancel. This relies on mCardStatusResponse from onCardStatusResult.
		if (isPinPlusDeviceDetected()) {
			mWaitForCardResponse = event.getPinPlusReaderResponse();
			byte[] readerResponse = mWaitForCardResponse.getBytes();
			PinPlusReaderDevice pinPlusReaderDevice = (PinPlusReaderDevice) mDevice;
			if (Utils.cardStatusOk(readerResponse, false)) {
				// Wait for card finished, card is there
				if (Utils.cardDetected(mCardStatusResponse.getBytes(), false)) {
					proceedToProtectedMode();
				} else {
					// The card was not there at the status check, so show the please wait screen first
					startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT);
					pinPlusReaderDevice.displayTextPleaseWait();
				}

			} else if (Utils.isCommandStatusTimeout(readerResponse, false)) {
				// Cancel the transaction if the card detection exceeds timeout
				forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND, Collections.singletonList(mWaitForCardResponse));
				// Track the event
				mTracker.checkoutEvent("read_card_error", "pin+");
			} else {
				startReaderTiming(TIMING_EVENT_DISPLAY_TEXT_PLEASE_WAIT);
				pinPlusReaderDevice.displayTextPleaseWait();
			}
		} else {
			final Integer datecsProcessingResult = event.getDatecsProcessingResult();
			// A non-PIN+ event without a result is ignored.
			if (datecsProcessingResult == null) {
				return;
			}
			// A result is sent when a card is inserted, when it differs from the last result, or
			// once more than TRIES_TO_READ_CARD_BEFORE_SENDING_REQ unchanged results have been
			// polled. Sending resets the count and records the result.
			if (datecsProcessingResult == READER_RESULT_CARD_INSERTED || (mLastCardResult != datecsProcessingResult) ||
					mNumberOfReadCardTries > TRIES_TO_READ_CARD_BEFORE_SENDING_REQ) {
				mNumberOfReadCardTries = 0;
				mLastCardResult = datecsProcessingResult;
				sendRequestToServer(new SendReaderResponseEvent(datecsProcessingResult, new ServerResponseHandler()));
			} else {
				sendWaitForCardCommandToReader();

				mNumberOfReadCardTries++;
				// Only the first repeat of card-missing, for example right after reset, asks the
				// UI to show the insert-card message.
				if (mNumberOfReadCardTries == 1 && datecsProcessingResult == READER_RESULT_CARD_MISSING) {
					sendUpdateUiEvent(MESSAGE_KEY_INSERT_CARD);
				}
			}
		}
	}

	/**
	 * Checks run in order: nothing happens after exit; a held device-info error is handled and
	 * cleared; a pending stop ends the transaction and detaches the controller. Only then are the
	 * responses forwarded, and an empty or null list forces a cancel.
	 */
	private void onReaderResponse(CardReaderResponseEvent event) {
		if (mIsPinPlusWaitingForCard) {
			mIsPinPlusWaitingForCard = false;
		}

		if (isInExitEmvState()) {
			return;
		}
		if (mDeviceInfoErrorEvent != null) {
			handleErrorResponse(mDeviceInfoErrorEvent);
			mDeviceInfoErrorEvent = null;
			return;
		} else if (mIgnoreNextResponseFromReader) {
			mIgnoreNextResponseFromReader = false;
			// The reader was canceled and a stop was received, in order to allow the reader to start new transactions
			// we update the state.
			if (isTransactionRunning()) {
				mFsm.HandleStop();
			}
			// If the reader was canceled we reset the controller state and stop the reader
			resetControllerStateAndStopReader();
			return;
		}

		List<ReaderResponse> readerResults = event.getReaderResponses();
		ServerResponseHandler handler = new ServerResponseHandler();
		if (readerResults != null && readerResults.size() > 0) {
			sendRequestToServer(new SendReaderResponseEvent(readerResults, handler));
		} else {
			Log.e("Reader did not respond, canceling transaction");
			forceCancelTransaction(EmvCancelReason.READER_NOT_RESPOND);
		}
	}

	/**
	 * For PIN+, the card status, wait-for-card and protected-mode responses go to the server
	 * together, in that order. They are posted directly, so the pause and held-event rules and the
	 * state-machine transitions of sendRequestToServer are not applied.
	 */
	private void onEnterProtectedModeReaderResult(ProtectedModeEnteredEvent event) {
		ReaderResponse protectedModeResult = event.getReaderResponse();
		if (isPinPlusDeviceDetected()) {
			List<ReaderResponse> responses = new ArrayList<>();
			responses.add(mCardStatusResponse);
			responses.add(mWaitForCardResponse);
			responses.add(protectedModeResult);
			sendReaderResponsesToServer(responses);
		} else {
			startEmvFlow(protectedModeResult);
		}
	}

	/**
	 * Called from the checkout reply for non-PIN+ readers and after card detection for PIN+. If
	 * the reader does not support the command, the transaction completes with READER_ERROR.
	 */
	public void enterProtectedMode() {
		mFsm.EnterProtectedMode();
		try {
			startReaderTiming(TIMING_EVENT_ENTER_PROTECTED_MODE);
			mReaderLibManager.enterProtectedMode();
		} catch (UnsupportedReaderOperationException e) {
			Log.e("Error: invalid reader enter protected mode command", e);
			mFsm.HandleError();
			sendCompleteTransactionEvent(TransactionStatus.READER_ERROR);
		}
	}

	private void sendReaderResponsesToServer(List<ReaderResponse> readerResults) {
		SendReaderResponseEvent event =
				new SendReaderResponseEvent(readerResults, new ServerResponseHandler());
		CoreState.getBus().post(event);
	}

	/**
	 * Uses mCheckoutResponseData, so it only works after TxCheckoutResponseHandler has stored it.
	 * The state machine moves to its request-sent state after the event is posted.
	 */
	private void startEmvFlow(ReaderResponse protectedModeResult) {
		mFsm.StartEmvFlow();
		SendStartEmvFlowEvent event = new SendStartEmvFlowEvent(
				mCheckoutResponseData,
				protectedModeResult,
				mDevice.getDeviceInfo(),
				new ServerResponseHandler()
		);
		CoreState.getBus().post(event);
		mFsm.SendRequestToServer();
	}

	public void sendDeviceInfo() {
		// Assumes a PIN+ device. The handler is flagged as a device-info request, so its errors
		// are held back instead of ending the transaction at once.
		DeviceInfoEvent event = new DeviceInfoEvent(
				mCheckoutResponseData,
				((PinPlusReaderDevice) mDevice).getPinPlusDeviceInfo().getReaderResponse(),
				new ServerResponseHandler(true));
		CoreState.getBus().post(event);
	}

	/**
	 * Clears all per-transaction state, including the stop flag, then forgets the device and
	 * removes the listeners. No reader or bus events reach this controller again until
	 * startNewTransaction registers it.
	 */
	private void resetControllerStateAndStopReader() {
		resetState();
		mReaderQualityIndicatorEventHandler.finishAndSend("pinplus#checkout#" +
				OrderModel.Instance().getClientUniqueTransactionId());
		stopReaderAndUnregisterListeners();
	}

	private void stopReaderAndUnregisterListeners() {
		mReaderLibManager.forgetDevice();
		unRegisterListeners();
	}

	public boolean isTransactionRunning() {
		return mTransactionRunning;
	}
	/**
	 * Package-private setter; within this class mTransactionRunning is otherwise changed only by
	 * initStateMachine and resetState.
	 */
	void setTransactionRunning(boolean running){
		mTransactionRunning = running;
	}

	/**
	 * One handler per outgoing EMV request. The device-info flag changes how errors are handled
	 * and when reader commands are skipped after an unplug.
	 */
	class ServerResponseHandler extends RpcEventProgressHelper.ResponseHandler<rpcEventEmvServerResponse> {
		private boolean mIsDeviceInfoEvent;

		public ServerResponseHandler() {
		}

		public ServerResponseHandler(boolean isDeviceInfoEvent) {
			mIsDeviceInfoEvent = isDeviceInfoEvent;
		}

		@Override
		public void onError(rpcEvent errorEvent) {
			// A device info error is kept and handled once the reader responds
			if (mIsDeviceInfoEvent) {
				turnOffPinPlusReader();
				mDeviceInfoErrorEvent = errorEvent;
			} else {
				handleErrorResponse(errorEvent);
			}
		}

		@Override
		public void showErrorMessage(rpcEvent errorEvent) {
			// Suppresses the default error message dialog.
		}

		@Override
		public void onSuccess(rpcEventEmvServerResponse event) {
			if (isInExitEmvState()) {
				return;
			}
			if (!TextUtils.isEmpty(event.getTxId())) {
				OrderModel.Instance().setTransactionId(event.getTxId());
			}

			TransactionHelper.storeTransactionInfo(event);
			sendUpdateUiEvent(event.getTransactionMessageKey());
			final List<String> readerRequests = event.getReaderRequests();
			final List<Integer> readerRequestTimeouts = event.getReaderTimeouts();
			if (CoreState.isPinPlusSelected()) {
				boolean hasTransactionProgressScreen = event.hasTransactionProgressScreen();
				final boolean isStop = ACTION_STOP_ACTION.equals(event.getResultAction());
				// Checkout screens are shown only for replies without a progress screen and
				// without stop; progress screens are sent as a UI update after the reader commands
				// go out.
				if (event.hasScreens() && !hasTransactionProgressScreen && !isStop) {
					CoreState.getBus().post(new CheckoutScreensReceivedEvent(event.getResultString()));
					mFsm.ShowCheckoutScreen();
				}
				if (isStop) {
					// The flag makes the next reader response end the transaction.
					// sendCompleteTransactionEvent may keep the listeners while reader commands
					// remain, so that response can still arrive.
					mIgnoreNextResponseFromReader = true;
					TransactionStatus status = TransactionStatus.UNKNOWN;
					if (mTransactionCancellationStatus != null) {
						status = mTransactionCancellationStatus;
					}
					sendCompleteTransactionEvent(event, status);
				}

				// Once the reader was unplugged, reader commands are only processed for a running transaction
				// that is not a device info response.
				if ((!isTransactionRunning() || mIsDeviceInfoEvent) && mReaderWasUnplugged) {
					return;
				}
				final List<Screen> unsolicitedMessagesScreens = event.getUnsolicitedMessageScreens();
				if (unsolicitedMessagesScreens != null) {
					setUnsolictedMessages(unsolicitedMessagesScreens);
				}
				// Protected reader requests take priority over unprotected commands. A
				// leave-protected-mode command is stored only when present, so an earlier one is
				// kept otherwise.
				if (!readerRequests.isEmpty()) {
					sendCommandsToReader(readerRequests, readerRequestTimeouts);
					if (hasTransactionProgressScreen) {
						sendUpdateUiEventWithScreen(event.getResultString());
					}
					String leaveProtectedModeCommand = event.getLeaveProtectedMode();
					if (leaveProtectedModeCommand != null) {
						// Remember the command for leaving the protected mode
						mLeaveProtectedModeCommand = leaveProtectedModeCommand;
					}
				} else {
					if (!event.getReaderUnprotectedCommands().isEmpty()) {
						// In case there are not readerRequest commands and there are reader commands we process them.
						handleTaggedPinPlusCommands(event);
						if (hasTransactionProgressScreen) {
							sendUpdateUiEventWithScreen(event.getResultString());
						}
					}
				}
			} else if (!readerRequests.isEmpty()) {
				sendCommandsToReader(readerRequests, readerRequestTimeouts);
			} else if (!TextUtils.isEmpty(event.getResultAction())) {
				handleAction(event);
			} else if (event.hasScreens()) {
				mFsm.ShowCheckoutScreen();
				CoreState.getBus().post(new CheckoutScreensReceivedEvent(event.getResultString()));
			} else {
				Log.e("Error: Cannot handle server response");
				sendCompleteTransactionEvent(event, TransactionStatus.SERVER_CONNECTION_LOST);
				mFsm.HandleError();
			}
		}
	}

	private class TxCheckoutResponseHandler extends RpcEventProgressHelper.ResponseHandler<rpcEventCheckout> {
		@Override
		public void onSuccess(rpcEventCheckout event) {
			// Stores the checkout data needed later by startEmvFlow and sendDeviceInfo, and
			// records the gateway transaction id used by the status-only completion.
			mCheckoutResponseData = event.getCheckoutResponseData();
			OrderModel.Instance().setTxGatewayTransactionId(mCheckoutResponseData.getId());
			if (EmvCardReaderController.this.isPinPlusDeviceDetected()) {
				EmvCardReaderController.this.sendDeviceInfo();
			} else {
				EmvCardReaderController.this.enterProtectedMode();
			}
		}

		@Override
		public void onError(rpcEvent errorEvent) {
			handleErrorResponse(errorEvent);
		}
	}

	private void sendCompleteTransactionEvent(rpcEvent event, TransactionStatus status) {
		// The completion event is posted first. Cleanup then depends on the reader: a PIN+ reader
		// that still has commands or an awaited response keeps its listeners, and only the state
		// is reset, without clearing the stop flag. Checkout timing is ended in every case.
		final String transactionId = event.getTransactionId();
		final String resultString = event.getResultString();
		final String error = jsonUtil.getEventError(event);
		final int errorCode = event.getErrorCode();
		CoreState.getBus().post(new CompleteTransactionEvent(transactionId, status, resultString, error, errorCode));
		// A PIN+ reader that still has commands to process keeps its listeners; only the state is reset
		if (isPinPlusDeviceDetected() && !canCleanUpOnCompletionEvent(event)) {
			resetState(false);
		} else {
			resetControllerStateAndStopReader();
		}

		mTracker.endCheckoutReaderTiming();
	}

	/**
	 * Returns whether the controller can be fully cleaned up after the CompleteTransactionEvent: not while a reader
	 * response is awaited, nor while the event still holds reader commands to process.
	 */
	private boolean canCleanUpOnCompletionEvent(rpcEvent event) {
		boolean canCleanUp = false;
		if (!isWaitingForReaderResponse()) {
			if (!(event instanceof rpcEventEmvServerResponse)) {
				// Not a Response Handler Event so has completed
				canCleanUp = true;
			} else {
				rpcEventEmvServerResponse serverResponse = (rpcEventEmvServerResponse) event;
				if (serverResponse.getReaderRequests().isEmpty() && serverResponse.getReaderUnprotectedCommands().isEmpty()) {
					// As this response has no reader commands to process, ready to clean up
					canCleanUp = true;
				}
			}
		}
		return canCleanUp;
	}

	private void sendCompleteTransactionEvent(TransactionStatus status) {
		// Without a server event, the gateway transaction id from OrderModel is used, and full
		// cleanup always follows.
		String transactionId = OrderModel.Instance().getTxGatewayTransactionId();
		CoreState.getBus().post(new CompleteTransactionEvent(transactionId, status));

		resetControllerStateAndStopReader();
	}

	private void turnOffPinPlusReader() {
		// Does nothing for readers other than PIN+.
		if (isPinPlusDeviceDetected()) {
			startReaderTiming(TIMING_EVENT_POWER_OFF);
			mReaderLibManager.powerOffPinPlusDevice();
		}
	}

	private void handleTaggedPinPlusCommands(rpcEventEmvServerResponse event) {
		// All unprotected commands are handed to the device first. If any of them is
		// InitTransaction, only the init path runs; otherwise a card status check starts the
		// detection sequence.
		final PinPlusReaderDevice pinPlusReaderDevice = (PinPlusReaderDevice) mDevice;
		final List<UnprotectedCommand> unprotectedCommands = event.getReaderUnprotectedCommands();
		setCommands(pinPlusReaderDevice, unprotectedCommands);
		for (UnprotectedCommand unprotectedCommand : unprotectedCommands) {
			if (unprotectedCommand.getType().equals(UnprotectedCommand.Type.InitTransaction)) {
				initTransaction(pinPlusReaderDevice);
				return;
			}
		}
		cardDetection(pinPlusReaderDevice);
	}

	private void setUnsolictedMessages(final List<Screen> unsolicitedMessagesScreens) {
		mUnsolicitedMessageScreens = unsolicitedMessagesScreens;
	}

	@Subscribe
	public void handleUnsolicitedMessage(PinPlusUnsolicitedMessage pinPlusUnsolicitedMessage) {
		if (mUnsolicitedMessageScreens != null) {
			Iterator<Screen> iterator = mUnsolicitedMessageScreens.iterator();
			while (iterator.hasNext()) {
				Screen screen = iterator.next();
				// The screen ref holds the notification id
				if (Integer.parseInt(screen.getRef()) == pinPlusUnsolicitedMessage.getNotificationId()) {
					CoreState.getBus().post(new UnsolicitedMessageScreenEvent(screen));
					return;
				}
			}
		} else {
			// In this case we did not receive our mapping for the unsolicited message screens
			Log.e("Mapping for unsolicited messages is missing");
		}
	}

	private void setCommands(PinPlusReaderDevice pinPlusReaderDevice, List<UnprotectedCommand> unprotectedCommands) {
		pinPlusReaderDevice.setUnprotectedCommands(unprotectedCommands);
	}

	private void initTransaction(PinPlusReaderDevice pinPlusReaderDevice) {
		// The state machine moves into its reader state before the command is issued.
		// mIsPinPlusWaitingForCard stays set until the next CardReaderResponseEvent.
		startReaderTiming(TIMING_EVENT_INIT_TRANSACTION);
		mFsm.SendResponseToReader();
		pinPlusReaderDevice.initTransaction();
		mIsPinPlusWaitingForCard = true;
	}

	private void cardDetection(PinPlusReaderDevice pinPlusReaderDevice) {
		// Starts the PIN+ detection chain: card status, then wait for card, then optional
		// please-wait, then protected mode.
		startReaderTiming(TIMING_EVENT_GET_CARD_STATUS);
		mFsm.SendResponseToReader();
		pinPlusReaderDevice.cardStatus();
		mIsPinPlusWaitingForCard = true;
	}

	private boolean isPinPlusDeviceDetected() {
		// Checks the manager's current device rather than mDevice.
		return mReaderLibManager.getDevice() instanceof PinPlusReaderDevice;
	}

	private void startReaderTiming(String operationName) {
		// Timing is labelled "pin+" or "emv" by reader type and is closed by the endReaderTiming
		// calls in onEvent and in the display callbacks.
		String readerType = isPinPlusDeviceDetected() ? "pin+" : "emv";
		mTracker.startReaderTiming(readerType, operationName);
	}

}
