/*
 * Drives card reader detection and the start of checkout for the read-card screen. initDetection
 * either hands off to PIN+ setup or starts a scan. startDeviceScan checks Bluetooth and volume,
 * then starts a Bluetooth rescan or a library detection. ReaderLibManager events reach onEvent,
 * which checks the detected reader against the flow's allowed readers. A PIN+ reader goes on to
 * comm parameters and device info and then an EMV checkout. A card swiped on a ChipSig reader is
 * checked and sent to the ecom checkout. Listeners are added in onStart and removed in onStop,
 * during PIN+ setup, and once an EMV checkout starts.
 */
package com.fenvevo.merchant.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.DatecsReaderHelper;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.PinPlusReaderHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.ReadCardUI;
import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.ReaderAllowedUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.PinPlusReaderError;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class CardReaderPresenter implements EventDispatcher.kcEventListener {

    /**
     * Rescans allowed for a cable audio reader. onDeviceNotFound increments the counter first and
     * rescans while it is at most 2, so the third not-found event ends the transaction.
     */
    public static final long AUDIO_READER_MAX_CONNECTION_RETRIES = 2;

    /**
     * Battery level at or below which the PIN+ battery is counted as low
     */
    public static final int PINPLUS_MIN_BATTERY_LEVEL = 75;

    /**
     * Number of failed PIN+ connection attempts after which a Bluetooth rescan is started
     */
    static final int PINPLUS_NUM_OF_RETRIES_TO_TRY_DISCOVERY = 2;

    /**
     * Key used by startEmvCheckout to read the map of transaction messages from the screen's
     * supplementary info.
     */
    private static final String SUPP_INFO_TRANSACTION_MESSAGES = "transaction_messages";

    /**
     * The time we wait after the first device scan before the pin plus setup button is shown
     */
    private static final long PINPLUS_CONNECTION_TIMEOUT_TO_SETUP_BTN_MS = 7 * 1000;
    private final Context mContext;

    private final ReadCardUI mReadCardUI;

    /**
     * Random key for this instance. All OrderModel and ReaderLibManager listeners are added under
     * it, so one rmvListener call removes them all without touching another presenter's listeners.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();

    private final Screen mScreenData;

    private final FlowState mFlowState;

    /**
     * Created on the constructing thread, so both runnables run on that thread's looper.
     * unRegisterListeners drops every pending callback.
     */
    private Handler mHandler = new Handler();

    /**
     * Set only when onDeviceReady finds the device in the allowed readers; onCardDetailsReceived
     * and doEcomCheckout read it without a null check.
     */
    private Reader mCurrentReader;
    /**
     * Null until an allowed device is ready. Cleared on unplug, on a ChipSig error code 1 with no
     * device, and in onStop when no EMV transaction runs.
     */
    private CardReaderDevice mDetectedDevice;
    /**
     * Never reset in this class, so the count carries over across scans in one presenter's life.
     */
    public long mChipSigConnectionRetries = 0;

    @Inject
    EmvCardReaderController mEmvCardReaderController;

    @Inject
    ReaderLibManager mReaderLibManager;

    @Inject
    EventTracker mTracker;

    @Inject
    ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

    private boolean mUnsupportedDeviceDetected;
    private boolean mPinPlusSetupButtonIsShown;
    private boolean mPinPlusSetupInProgress;
    private boolean mIsPinPlusDetectionRetryInProgress;

    /**
     * Incremented by each retryPinPlusDeviceScan and reset only in prepareForPinPlusSetup.
     * startDeviceScan forces a Bluetooth rescan only when it equals
     * PINPLUS_NUM_OF_RETRIES_TO_TRY_DISCOVERY exactly.
     */
    int mPinPlusConnectionRetries;
    DatecsReaderHelper mDatecsReaderHelper;
    PinPlusReaderHelper mPinPlusReaderHelper;

    /**
     * Posted once per first scan with the 7 second delay. handlePinPlusDeviceInfoEvent cancels it
     * when the PIN+ answers in time.
     */
    Runnable mShowSetupButtonRunnable = new Runnable() {
        @Override
        public void run() {
            mPinPlusSetupButtonIsShown = true;
            mReadCardUI.showPinPlusSetupButton(true);
        }
    };

    /**
     * Polls once a second through promptForVolumeIncrease until isMaxVolume holds, then scans.
     * isMaxVolume also requires a plugged-in device, so polling continues while the reader is
     * unplugged.
     */
    Runnable mCheckVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isMaxVolume()) {
                mReadCardUI.updateCardUi();
                startDeviceScan();
            } else {
                promptForVolumeIncrease();
            }
        }
    };

    public CardReaderPresenter(final Context context, final ReadCardUI readCardUI, final Screen screenData, final FlowState flowState) {
        // Injection comes first so the injected controllers and managers are set before any other
        // method uses them.
        CoreState.Instance().inject(this);
        mContext = context;
        mReadCardUI = readCardUI;
        mScreenData = screenData;
        mFlowState = flowState;
        mDatecsReaderHelper = new DatecsReaderHelper(context);
        mPinPlusReaderHelper = new PinPlusReaderHelper();
    }

    public void onStart() {
        registerListeners();
    }

    public void onStop() {
        unRegisterListeners();

        // A running EMV transaction keeps its device; otherwise the device is dropped. The library
        // only forgets it for non-PIN+ readers.
        if (!isEmvTransactionRunning()) {
            mDetectedDevice = null;

            if (!isPinPlusSelected()) {
                mReaderLibManager.forgetDevice();
            }
        }
    }

    /**
     * Should be called after the card reader UI is visible
     */
    public void initDetection() {
        mPinPlusSetupInProgress = false;

        // A missing checkout preference stops detection with an exception instead of scanning with
        // no preference.
        if (CoreState.Instance().get(UserModel.class).getSelectedCheckoutPreference() == null) {
            throw new IllegalStateException("No checkout preference selected in user model - Not sent by the backend?");
        }

        // A PIN+ that still needs setup goes to the setup flow, and no scan or setup-button timer
        // is started.
        if (isPinPlusSelected() && PinPlusReaderHelper.isSetupRequired()) {
            prepareForPinPlusSetup();

        } else {
            startFirstDeviceScan();
        }
    }

    private void startFirstDeviceScan() {
        // Only a PIN+ gets the timeout that reveals the setup button.
        if (isPinPlusSelected()) {
            // if the pin plus is not found in time, the setup button is shown to the user
            mHandler.postDelayed(mShowSetupButtonRunnable, PINPLUS_CONNECTION_TIMEOUT_TO_SETUP_BTN_MS);
        }
        startDeviceScan();
    }

    public void startDeviceScan() {
        // If bluetooth is disabled show a prompt
        if (CoreState.isPinPlusBluetoothReaderSelected() && !isBluetoothEnabled()) {
            mReadCardUI.promptForBluetooth();
            return;

        } else if (!CoreState.isPinPlusBluetoothReaderSelected() && mReaderLibManager.isDevicePluggedIn() && !mReaderLibManager.isMaxVolume()) {
            promptForVolumeIncrease();
            return;
        }

        // For the GMX over Bluetooth Smart, a rescan replaces detection after exactly two failed
        // connections or when BluetoothUtils asks for one. For example, with 2 retries it rescans;
        // with 3 and a stored device name it falls through to normal detection.
        if (
                CoreState.isPinPlusGMXBtSmartSelected()
                        &&
                        (
                                mPinPlusConnectionRetries == PINPLUS_NUM_OF_RETRIES_TO_TRY_DISCOVERY
                                        || BluetoothUtils.isBTRescanRequiredForDevice()
                        )) {
            // No rescan starts while a detection is still running, so the two do not overlap.
            if (!mReaderLibManager.isDetectionInProgress()) {
                mPinPlusReaderHelper.startPinPlusBTRescan();
            }

        } else if (
                CoreState.isPinPlusGMXBtSmartSelected()
                        && CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(ReaderType.PINPLUS_GMX, ConnectionMode.BLUETOOTH_SMART) == null) {
            // With no remembered device name there is nothing to connect to, so a scan must find
            // one first; handleScanResult stores it.
            if (!mReaderLibManager.isDetectionInProgress()) {
                mPinPlusReaderHelper.startPinPlusBTRescan();
            }

        } else if (!DatecsReaderHelper.haveCardInfo()) {
            startDeviceDetection();
        }
    }


    private void startDeviceDetection() {
        // The quality indicator and both timers start before detection, so the timings cover the
        // whole detection.
        mReaderQualityIndicatorEventHandler.start();
        mTracker.startReaderTiming("detection");
        mTracker.startCheckoutReaderTiming();
        mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
    }

    @Override
    public void onEvent(final kcEvent btlePayEvent) {
        new StringBuilder("Event received ").append(btlePayEvent);

        // Reader events are ignored while an EMV transaction runs, and the UI is not refreshed for
        // them.
        if (isEmvTransactionRunning()) {
            return;
        }

        if (btlePayEvent instanceof CardReaderErrorEvent) {
            onCardReaderError((CardReaderErrorEvent) btlePayEvent);

        } else if (btlePayEvent instanceof CardReaderHotPluggedEvent) {
            onDevicePlugStateChanged(((CardReaderHotPluggedEvent) btlePayEvent).getPluggedIn());

        } else if (btlePayEvent instanceof CardReaderNotFoundEvent) {
            mTracker.endReaderTiming();
            onDeviceNotFound();

        } else if (btlePayEvent instanceof CardReaderReadyEvent) {
            final CardReaderReadyEvent event = (CardReaderReadyEvent) btlePayEvent;
            onDeviceReady(event.getDevice());

        } else if (btlePayEvent instanceof CardDetailsReceivedEvent) {
            // For a ChipSig reader, card details end the reader timing that began in
            // startDeviceDetection.
            mTracker.endReaderTiming(mDetectedDevice);
            final CardDetailsReceivedEvent event = (CardDetailsReceivedEvent) btlePayEvent;
            onCardDetailsReceived(event.getCardDetails());

        } else if (btlePayEvent instanceof PinPlusDeviceInfoEvent) {
            // A PIN+ reader's timing ends here and not in onDeviceReady, so it includes reading
            // the device info.
            mTracker.endReaderTiming(mDetectedDevice);
            mTracker.setCardReaderForCheckoutReaderTiming(mDetectedDevice);
            handlePinPlusDeviceInfoEvent();

        } else if (btlePayEvent instanceof SetCommParamsResultEvent) {
            // Comm parameters are set, now request the device info
            PinPlusReaderDevice device = (PinPlusReaderDevice) mDetectedDevice;
            device.deviceInfo();
        }

        // The UI is refreshed after every event that passes the transaction check, including event
        // types not matched above.
        mReadCardUI.updateCardUi();
    }

    private void onDeviceReady(final CardReaderDevice deviceModel) {
        try {
            new StringBuilder("Device ready: \n").append(deviceModel.getDeviceInfo());

            // The device's name and version are matched against the readers the flow allows; null
            // means the device is not allowed.
            final Reader reader = ReaderAllowedUtils.findAllowedReader(mFlowState.getReaders(), deviceModel.getDeviceName(), deviceModel.getDeviceVersion());

            if (reader == null) {
                // device disallowed
                mTracker.endReaderTiming(deviceModel);
                mReadCardUI.handleUnsupportedDevice(deviceModel);
                // The flag stays set until the reader is unplugged.
                mUnsupportedDeviceDetected = true;

            } else {
                // reader is allowed
                mTracker.compatibilityEvent("detection_successful");

                mCurrentReader = reader;
                mDetectedDevice = deviceModel;

                if (!detectedDeviceIsPinPlusReader()) {
                    // For the PIN+ the timing is ended once its device info arrives
                    mTracker.endReaderTiming(deviceModel);
                    mTracker.setCardReaderForCheckoutReaderTiming(deviceModel);
                }

                // Both controllers take the API of the matched reader, so later checkout calls go
                // to that reader's API.
                CoreState.Instance().getCheckoutFlowController().setApi(mCurrentReader.getApi());
                CoreState.Instance().getPaymentController().setApi(mCurrentReader.getApi());

                // With card info already held, the device is recorded but no read button or PIN+
                // step follows.
                if (!DatecsReaderHelper.haveCardInfo()) {
                    switch (mDetectedDevice.getDeviceId().getType()) {
                        case TYPE_EMV:
                        case TYPE_ECOM:
                            mReadCardUI.initReadCardButton();
                            break;
                        case TYPE_PINPLUS:
                            onPinPlusDeviceReady();
                            break;
                        default:
                            // This exception is not caught by the NullPointerException handler
                            // below.
                            throw new IllegalStateException("Unknown reader type");
                    }

                }
            }

        } catch (final NullPointerException e) {
            // A null anywhere in the ready handling ends the transaction as reader-not-detected.
            Log.e("Unexpected NullPointerException: ", e);
            CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.READER_NOT_DETECTED));
        }
    }

    private void onPinPlusDeviceReady() {
        if (!(mDetectedDevice instanceof PinPlusReaderDevice)) {
            throw new IllegalStateException("Not a PIN+ reader");
        }

        PinPlusReaderDevice device = (PinPlusReaderDevice) mDetectedDevice;

        // A PIN+ over Manchester gets its comm parameters first, and device info is requested once
        // SetCommParamsResultEvent arrives; other PIN+ modes ask for device info at once.
        if (CoreState.isPinPlusGMXManchesterSelected()) {
            device.setComParameters(30, CoreState.Instance().getUserPreferences().getManchesterPreferences().getRxDivider());

        } else {
            ((PinPlusReaderDevice) mDetectedDevice).deviceInfo();
        }
    }

    private void handlePinPlusDeviceInfoEvent() {
        try {
            final PinPlusReaderDevice device = (PinPlusReaderDevice) mDetectedDevice;

            // Order: clear the retry flag, count battery level, hide the setup button and cancel
            // its timer, start the EMV checkout, then check firmware.
            mIsPinPlusDetectionRetryInProgress = false;
            onPinPlusBatteryLevelRead(device.getPinPlusDeviceInfo());
            mPinPlusSetupButtonIsShown = false;

            mReadCardUI.showPinPlusSetupButton(false);
            mHandler.removeCallbacks(mShowSetupButtonRunnable);

            // startEmvCheckout unregisters the listeners, so this presenter gets no more reader
            // events after this call.
            startEmvCheckout(mDetectedDevice);
            PinPlusReaderHelper.checkForFirmwareUpdates(device.getDeviceInfo());

        } catch (final PinPlusParseErrorException e) {
            Log.e(e.getMessage() + " - probably in protected mode");

            // A parse failure is taken as protected mode. The stored command is sent once and then
            // cleared, so a second failure falls to the rescan branch.
            if (mEmvCardReaderController.mLeaveProtectedModeCommand != null) {
                leaveProtectedMode();
                ((PinPlusReaderDevice) mDetectedDevice).deviceInfo();

            } else {
                startDeviceScan(); // retry
            }
        }
    }

    private void onDeviceNotFound() {
        if (isPinPlusSelected()) {
            // A PIN+ that is not found counts as one more retry, and the same happens on a PIN+
            // error.
            retryPinPlusDeviceScan();

        } else {
            mChipSigConnectionRetries++;

            new StringBuilder("Retried audio connection %s times").append(mChipSigConnectionRetries);

            if (mChipSigConnectionRetries <= AUDIO_READER_MAX_CONNECTION_RETRIES) {
                // Rescan
                mReaderLibManager.forgetDevice();
                // The rescan always uses the ChipSig reader over cable, whatever reader type
                // CoreState holds.
                mReaderLibManager.detectCardReader(ReaderType.CHIPSIG, ConnectionMode.CABLE);

            } else {
                mTracker.compatibilityEvent("detection_failed");
                // Reached on the third not-found event when the limit is 2; the transaction ends
                // as reader-not-detected.
                CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.READER_NOT_DETECTED));
            }
        }
    }

    private void onCardReaderError(final CardReaderErrorEvent errorEvent) {
        new StringBuilder("onCardReaderError() ").append(errorEvent.getReaderError());

        final ReaderError readerError = errorEvent.getReaderError();
        // Any error that is not a PIN+ error is cast to a ChipSig error.
        if (readerError instanceof PinPlusReaderError) {
            handlePinPlusError();
        } else {
            handleChipSigError((ChipSigReaderError) readerError);
        }
    }

    private void handlePinPlusError() {
        retryPinPlusDeviceScan();
    }

    private void handleChipSigError(ChipSigReaderError error) {
        // With a device already detected, a ChipSig error counts as an unreadable card. Without
        // one, only error code 1 reaches the UI, as an unsupported device; other codes are only
        // logged.
        if (mDetectedDevice != null) {
            mReadCardUI.handleUnreadableCard();
            mTracker.compatibilityEvent("read_card_error");

        } else {
            if (error.getErrorCode() == 1) {
                mDetectedDevice = null;
                mReadCardUI.handleUnsupportedDevice(null);

            } else {
                Log.e("Unhandled error" + error.getErrorCode());
            }
        }
    }

    private void onDevicePlugStateChanged(final boolean plugged) {

        // A PIN+ on Bluetooth ignores plug events; only a cable PIN+ or a ChipSig reader reacts.
        if (isPinPlusSelected() && CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() != ConnectionMode.CABLE) {
            // This event is only relevant when the PIN+ is connected by cable
            return;
        }

        if (plugged) {
            startDeviceScan();

        } else {
            // Unplugging clears the reader, the device and the unsupported flag, so the next plug
            // starts a fresh detection.
            mCurrentReader = null;
            mDetectedDevice = null;
            mUnsupportedDeviceDetected = false;
        }
    }

    private void promptForVolumeIncrease() {
        // Check the volume again after a second
        mReadCardUI.updateCardUi();
        // Removing first keeps only one volume check pending, however often this is called.
        mHandler.removeCallbacks(mCheckVolumeRunnable);
        mHandler.postDelayed(mCheckVolumeRunnable, 1000);
    }

    @Subscribe
    public void handleScanResult(final PinPlusBluetoothScanResultEvent event) {
        new StringBuilder("handleBluetoothScanResult: ").append(event);

        // A successful Bluetooth Smart scan stores the first device's name as the preferred name,
        // so the next startDeviceScan skips the no-name rescan.
        if (!event.getDevices().isEmpty()) {
            mTracker.pinPlusEvent("rescan_sucessful", ConnectionMode.BLUETOOTH_SMART, Long.valueOf(mPinPlusConnectionRetries));
            CoreState.Instance().getUserPreferences().setPinPlusBluetoothDeviceName(CoreState.getReaderType(), ConnectionMode.BLUETOOTH_SMART, event.getDevices().get(0).getName());

            startDeviceDetection();

        } else {
            mTracker.pinPlusEvent("rescan_failed", ConnectionMode.BLUETOOTH_SMART, Long.valueOf(mPinPlusConnectionRetries));
            // An empty scan result is passed to onEvent as a PIN+ transport error, which leads to
            // retryPinPlusDeviceScan. It is dropped when an EMV transaction is running.
            onEvent(new CardReaderErrorEvent(PinPlusReaderError.TRANSPORT_ERROR, false, null));
        }
    }

    public void prepareForPinPlusSetup() {
        // Listeners are removed and the setup flag is set, so reader events and retries cannot
        // restart scanning during setup.
        unRegisterListeners();
        mReaderLibManager.forgetDevice();
        mPinPlusSetupInProgress = true;
        mIsPinPlusDetectionRetryInProgress = false;
        mPinPlusConnectionRetries = 0;

        // The UI starts setup only after the Bluetooth scan reports it has stopped, using the
        // connection mode stored for the Air or the GMX.
        mPinPlusReaderHelper.abortBTScan(new PinPlusBTSmartDiscoveryController.ScanAbortListener() {

            @Override
            public void onScanAborted() {
                if (CoreState.isPinPlusAirSelected()) {
                    mReadCardUI.startPinPlusSetup(CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode());

                } else {
                    mReadCardUI.startPinPlusSetup(CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode());
                }
            }
        });
    }

    public void abortBTScan() {
        // Passing null aborts without a callback, so no setup starts.
        mPinPlusReaderHelper.abortBTScan(null);
    }

    public int getBatteryLevel() {
        if (mDetectedDevice == null) {
            // -1 means no device is detected.
            return -1;
        }
        return mDetectedDevice.getBatteryLevel();
    }

    /**
     * Counts consecutive low battery readings of the PIN+
     *
     * @param deviceInfo
     */
    private void onPinPlusBatteryLevelRead(final PinPlusDeviceInfo deviceInfo) {
        // The persisted counter grows on each reading at or below 75 and resets on any higher
        // reading. For example, 75 turns a counter of 3 into 4, while 76 sets it to 0.
        if (deviceInfo.getBatteryStatePercent() <= PINPLUS_MIN_BATTERY_LEVEL) {
            int counter = CoreState.Instance().getUserPreferences().getPinPlusBatteryLevelLowCounter();
            String.format("Battery is low at %d percent, %d concurrent events", deviceInfo.getBatteryStatePercent(), counter);

            CoreState.Instance().getUserPreferences().setPinPlusBatteryLevelLowCounter(++counter);

        } else {
            CoreState.Instance().getUserPreferences().setPinPlusBatteryLevelLowCounter(0);
        }
    }

    private void retryPinPlusDeviceScan() {
        // Does nothing during setup. Otherwise it forgets the device and counts the retry before
        // rescanning, so the second retry reaches startDeviceScan with a count of 2 and triggers
        // the Bluetooth rescan.
        if (!mPinPlusSetupInProgress) {
            mReaderLibManager.forgetDevice();
            mIsPinPlusDetectionRetryInProgress = true;
            mPinPlusConnectionRetries++;

            startDeviceScan();
        }
    }

    private void onCardDetailsReceived(CardReaderDevice.CardInfo cardInfo) {
        // The quality indicator is closed as soon as a card is read, whatever the outcome.
        mReaderQualityIndicatorEventHandler.finishAndSend(null);

        final CardScheme cardScheme = mCurrentReader.getCardScheme(cardInfo.getCard());

        // Checks run in order: unknown scheme, blocked scheme, expired card. The first match shows
        // its message and keeps the reader for another swipe.
        if (cardScheme == null) {
            mReadCardUI.handleUnsupportedCard(mCurrentReader.getNotificationUnmatchedCard());

        } else if (cardScheme.isBlocked()) {
            mReadCardUI.handleUnsupportedCard(cardScheme.getNotification());

        } else if (mDatecsReaderHelper.isCardExpired(cardInfo)) {
            mReadCardUI.handleExpiredCard();
        } else {
            // Only a valid card releases the reader and ends the checkout timing before the card
            // info is stored.
            mReaderLibManager.forgetDevice();
            mTracker.endCheckoutReaderTiming();
            mTracker.compatibilityEvent("read_card_successful");

            mDatecsReaderHelper.setCardInfo(cardInfo);

            // Check whether a double transaction is requested. If not, proceed as normal.
            if (isDoubleTransaction()) {
                mReadCardUI.showDoubleTransactionDialog(cardScheme, cardInfo);
            } else {
                doEcomCheckout(cardScheme, cardInfo);
            }
        }
    }

    public void startEmvCheckout(CardReaderDevice deviceModel) {
        // The messages map comes from the screen data under SUPP_INFO_TRANSACTION_MESSAGES and is
        // passed to the EMV controller with the device and the library manager.
        final Map<String, String> transactionCompleteMessages = mScreenData.getSuppInfo(SUPP_INFO_TRANSACTION_MESSAGES, Map.class);
        mEmvCardReaderController.startNewTransaction(deviceModel, mReaderLibManager, transactionCompleteMessages);
        mReadCardUI.onEmvCheckoutStarted();
        unRegisterListeners();
    }

    private void leaveProtectedMode() {
        // The tracked count is mChipSigConnectionRetries, even on this PIN+ path.
        mTracker.checkoutEvent("leave_protected_mode", "attempting", mChipSigConnectionRetries);
        ((PinPlusReaderDevice) mDetectedDevice).leaveProtectedMode(mEmvCardReaderController.mLeaveProtectedModeCommand);
        // Clearing the command means protected mode is left at most once per stored command.
        mEmvCardReaderController.mLeaveProtectedModeCommand = null;
    }

    public boolean cancelEmvTransactionOnPause() {
        // Returns true only when a running transaction was asked to cancel because the app went to
        // the background.
        if (isEmvTransactionRunning()) {
            mEmvCardReaderController.cancelTransactionByUser(EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND);

            return true;
        }
        return false;
    }

    public void doEcomCheckout(CardScheme cardScheme, CardReaderDevice.CardInfo cardInfo) {
        mDatecsReaderHelper.doEcomCheckout(mCurrentReader, cardScheme, cardInfo);
    }

    public boolean readCardInformation() {
        return mReaderLibManager.readCardInformation();
    }

    public boolean hasEmvMessage() {
        return mEmvCardReaderController.hasEmvMessage();
    }

    public String getEmvMessage() {
        return mEmvCardReaderController.getEmvMessage();
    }

    public void resumeTransaction() {
        mEmvCardReaderController.resumeTransaction();
    }

    public void pauseTransaction() {
        mEmvCardReaderController.pauseTransaction();
    }

    public boolean isEmvTransactionRunning() {
        return mEmvCardReaderController.isTransactionRunning();
    }

    private boolean isWaitingForCard() {
        return mEmvCardReaderController.isWaitingForCard();
    }

    public int getVolumePercent() {
        return mReaderLibManager.getVolumePercent();
    }

    public boolean isDevicePluggedIn() {
        return mReaderLibManager.isDevicePluggedIn();
    }

    public Reader getCurrentReader() {
        return mCurrentReader;
    }

    @Nullable
    public CardReaderDevice.DeviceType getDetectedDeviceType() {
        // Null when no device is detected, so both type checks below then return false.
        return mDetectedDevice == null ? null : mDetectedDevice.getDeviceId().getType();
    }

    @Nullable
    public CardReaderDevice getDetectedDevice() {
        return mDetectedDevice;
    }

    public boolean detectedDeviceIsChipSigReader() {
        // ECOM and EMV device types both count as ChipSig readers.
        return (getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_ECOM) || (getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_EMV);
    }

    public boolean detectedDeviceIsPinPlusReader() {
        return (getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_PINPLUS);
    }

    private boolean isPinPlusSelected() {
        return CoreState.isPinPlusSelected();
    }

    public boolean isPinPlusDetectionRetryInProgress() {
        return mIsPinPlusDetectionRetryInProgress;
    }

    public boolean isUnsupportedDeviceDetected() {
        return mUnsupportedDeviceDetected;
    }

    protected boolean isBluetoothEnabled() {
        return OSUtils.isBluetoothEnabled();
    }

    public boolean isMaxVolume() {
        // False whenever the reader is unplugged, whatever the volume.
        return mReaderLibManager.isDevicePluggedIn() && mReaderLibManager.isMaxVolume();
    }

    /**
     * Returns whether the current order is a double transaction of the last transaction.
     *
     * @return whether a double tx is requested with the current checkout
     */
    public boolean isDoubleTransaction() {
        // Compares the current order with the flow's last transaction; a true result makes
        // onCardDetailsReceived ask the user before checkout.
        return OrderModel.Instance().isDoubleTransaction(mFlowState.getLastTransaction());
    }

    @Override
    public void registerListeners() {
        // The bus registration delivers PinPlusBluetoothScanResultEvent to handleScanResult; the
        // reader events below all use the same key.
        CoreState.getBus().register(this);
        OrderModel.Instance().addListener(mEventListenerKey, this, OrderModel.kcEventUpdate.class);

        //the following events are managed by the event listener attached to a library
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderNotFoundEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderHotPluggedEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardDetailsReceivedEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, PinPlusDeviceInfoEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, SetCommParamsResultEvent.class);
    }

    @Override
    public void unRegisterListeners() {
        // Pending setup-button and volume callbacks are dropped here too, so they cannot fire
        // after the listeners are gone.
        mHandler.removeCallbacksAndMessages(null);
        OrderModel.Instance().rmvListener(mEventListenerKey);
        mReaderLibManager.rmvListener(mEventListenerKey);

        // The bus throws when this object is not registered, so the exception is swallowed to
        // allow repeated calls.
        try {
            // Calling unregister multiple times throws
            CoreState.getBus().unregister(this);
        } catch (IllegalArgumentException e) {
            // If already unregistered, we can safely ignore it
        }
    }

    /**
     * Handles back button from the ReadCardUI
     *
     * @return true if we should override the back button press, false to kill the view
     */
    public boolean onBackPressed() {
        // Front-end user pressed back button
        boolean isBackOverriden = true;

        // No transaction: the back press is not overridden, and the Bluetooth scan is aborted. A
        // timed-out detection with no device is recorded as a failure.
        if (!isEmvTransactionRunning()) {
            // The setup button was shown but no reader has been detected
            if (mPinPlusSetupButtonIsShown && getDetectedDevice() == null) {
                mTracker.compatibilityEvent("detection_failed");
            }

            abortBTScan();

            isBackOverriden = false;

        } else if (isWaitingForCard()) {
            // Waiting for a card: show how to cancel by powering off the reader
            mReadCardUI.showTxCancelPowerOffInstructions();

        } else {

            final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mReadCardUI.showTxCancelInProgressInstructions();
                    mEmvCardReaderController.cancelTransactionByUser(EmvCancelReason.CANCELLATION_BACK_BUTTON_PRESSED);
                }
            };
            final DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resumeTransaction();
                }
            };

            // The transaction is paused before the dialog; confirming cancels it, declining
            // resumes it, and the back press is consumed either way.
            pauseTransaction();
            mReadCardUI.showConfirmCancelPayment(positiveClickListener, negativeClickListener);
        }

        return isBackOverriden;
    }
}
