/*
 * Drives PIN+ reader setup: it picks a discovery path per connection mode, runs detection through
 * ReaderLibManager, and turns the library's events into a PinPlusConnectionResultEvent or
 * PinPlusConnectionRetryEvent on the CoreState bus. Listeners are registered before detection
 * starts. onEvent then walks through ready, optional comm-parameter setup, device info and, for
 * GMX, a display response. Detection errors get one retry, then fail. Each final report removes
 * listeners and pending timeouts and closes the quality-indicator event. Reader type, connection
 * mode and both discovery controllers come in through setters and must be set before the paths
 * that read them.
 */
package com.fenvevo.merchant.controllers;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.events.PinPlusBtClassicAirPairingFailedEvent;
import com.fenvevo.merchant.events.PinPlusConnectionResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionRetryEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.location.LocationUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.UUID;

import javax.inject.Inject;

/**
 * This controller coordinates the setup of a PIN+ device. It coordinates the Bluetooth device
 * scanning for PIN+, and the reader detection.
 */
public class PinPlusSetupController implements EventDispatcher.kcEventListener {
    @Inject
    protected ReaderLibManager mReaderLibManager;

    /**
     * One random key per instance. All six listeners are added under it, so rmvListener can drop
     * them in a single call.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    private CardReaderDeviceInfo mCardReaderDeviceInfo;
    /**
     * True once a failed detection has been retried, so the next failure gives up.
     * reportConnectionResult clears it, so each setup gets one retry.
     */
    private boolean mHasRetriedDetection;
    private PinPlusBTSmartDiscoveryController mPinPlusBTSmartDiscoveryController;
    private PinPlusBTClassicDiscoveryController mPinPlusBTClassicDiscoveryController;
    /**
     * Set only through setConnectionMode and setReaderType. startDeviceScan does not store its
     * arguments here, yet onDetectionError and onBtSmartDeviceSelected read these to choose how to
     * detect or retry.
     */
    private ConnectionMode mConnectionMode;
    private ReaderType mReaderType;
    /**
     * Set by CardReaderReadyEvent and cleared by forgetDevice. The comm-params and device-info
     * branches of onEvent use it, so they depend on a ready event having come first.
     */
    public PinPlusReaderDevice mPinPlusReaderDevice;
    @Inject
    ReaderQualityIndicatorEventHandler mQualityEventHandler;
    /**
     * 15 * 1000 = 15000 ms, the whole time a cable detection may take before the timeout handler
     * reports FAILURE.
     */
    private static final long AUDIO_TOTAL_DETECTION_TIMEOUT_MS = 15 * 1000;
    /**
     * Firmware whose integer version is below this value counts as legacy audio firmware.
     */
    private static final int FIRST_MANCHESTER_AUDIO_FW_VERSION_INT = 16912136;

    /**
     * Only the cable timeout is sent as a message, so any delivered message means audio detection
     * ran out of time. The Runnables posted for the Air step run their own code instead of this
     * method.
     */
    private final Handler mTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            reportFailure(PinPlusResultEvent.Result.FAILURE);
        }
    };

    @Inject
    public PinPlusSetupController() {
        CoreState.Instance().inject(this);
    }

    /**
     * Starts looking for a reader of the given type over the given connection mode
     */
    public void startDeviceScan(ReaderType readerType, ConnectionMode connectionMode, boolean skipBTDiscovery) {
        new StringBuilder("startDeviceScan() ").append(connectionMode);

        // Clearing the library's device and all listeners before registering ours keeps events
        // from an earlier scan out of this run. The info reset makes isDeviceFound start false.
        mReaderLibManager.forgetDevice();
        mReaderLibManager.clearListeners();
        registerListeners();
        mQualityEventHandler.start();
        mCardReaderDeviceInfo = null; //reset the discovered reader info

        // With skipBTDiscovery, detection starts at once in the given mode. Otherwise the BT modes
        // only start their discovery scan here and begin no detection.
        if (skipBTDiscovery) {
            startCardReaderDetection(readerType, connectionMode);
        } else {
            switch (connectionMode) {
                case BLUETOOTH_SMART:
                    // On Android M (API 23) and later, a BT Smart scan is refused with
                    // LOCATION_DISABLED while location services are off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !LocationUtils.isLocationEnabled()) {
                        reportFailure(PinPlusResultEvent.Result.LOCATION_DISABLED);
                    } else {
                        mPinPlusBTSmartDiscoveryController.startScan(readerType);
                    }
                    break;
                case BLUETOOTH_CLASSIC:
                    mPinPlusBTClassicDiscoveryController.startScan();
                    break;
                case CABLE:
                    startCardReaderDetection(readerType, connectionMode);
                    break;
                default:
                    throw new IllegalStateException("Unknown connection mode " + connectionMode);
            }
        }
    }

    private void startCardReaderDetection(final ReaderType readerType, final ConnectionMode connectionMode) {
        // For CABLE, a plugged-in device gets maximum volume and the 15000 ms timeout. An
        // unplugged one fails at once with NO_AUDIO_DEVICE_CONNECTED, and no detection starts.
        if (connectionMode == ConnectionMode.CABLE) {
            //start from the default manchester prefs on every audio detection
            CoreState.Instance().getUserPreferences().resetManchesterPreferences();

            if (mReaderLibManager.isDevicePluggedIn()) { //exit now if we don't have a device connected
                mReaderLibManager.setMaxVolume();
                mTimeoutHandler.sendEmptyMessageDelayed(0, AUDIO_TOTAL_DETECTION_TIMEOUT_MS);
            } else {
                reportFailure(PinPlusResultEvent.Result.NO_AUDIO_DEVICE_CONNECTED);
                return;
            }
        }

        if (readerType == ReaderType.PINPLUS_AIR) {
            //briefly run and cancel Bluetooth discovery before detecting the PIN+ Air
            final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            btAdapter.startDiscovery();
            // Discovery is cancelled after 1000 ms and detection runs 500 ms later, about 1500 ms
            // after this call. Both steps are posted on mTimeoutHandler, so unRegisterListeners
            // cancels them if setup ends first.
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btAdapter.cancelDiscovery();
                    mTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mReaderLibManager.detectCardReader(readerType, connectionMode);
                        }
                    }, 500);
                }
            }, 1000);
        } else {
            mReaderLibManager.detectCardReader(readerType, connectionMode);
        }
    }

    public void onBtSmartDeviceSelected(ScannedPinPlusBluetoothDevice scannedDevice) {
        // The address and capability flags go under Air or GMX preferences depending on the stored
        // reader type. The name is stored under BT Smart for either type.
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            CoreState.Instance().getUserPreferences().setPinPlusAirBtSmartAddress(scannedDevice.getAddress());
            CoreState.Instance().getUserPreferences().setPinPlusAirHasPinPad(scannedDevice.isAirPin());
        } else {
            CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(scannedDevice.getAddress());
            CoreState.Instance().getUserPreferences().setPinPlusIsWubleReader(scannedDevice.isPinPlusWuble());
            CoreState.Instance().getUserPreferences().setPinPlusIsPinCSRReader(scannedDevice.isPinPlusCSR());
            CoreState.Instance().getUserPreferences().setPinPlusIsPinLightReader(scannedDevice.isPinPlusLite());
        }
        CoreState.Instance().getUserPreferences().setPinPlusBluetoothDeviceName(getReaderType(), ConnectionMode.BLUETOOTH_SMART, scannedDevice.getName());

        // forgetDevice also removes our listeners, which is why they must be registered again
        // before detection.
        forgetDevice(); //clear the library for the previously scanned device

        registerListeners(); //activate our listeners again
        startCardReaderDetection(getReaderType(), ConnectionMode.BLUETOOTH_SMART);
    }

    public void onBtClassicAirSelected(ScannedPinPlusBluetoothDevice scannedPinPlusBluetoothDevice) {
        new StringBuilder("Connecting to PinPlus Blupad ").append(scannedPinPlusBluetoothDevice.getName());
        // Unlike the Smart path, this bypasses startCardReaderDetection. An already paired reader
        // is detected directly; otherwise pairing comes first and detection runs only on success.
        mPinPlusBTClassicDiscoveryController.stopScan();
        CoreState.Instance().getUserPreferences().setPinPlusAirBtClassicDeviceAddress(scannedPinPlusBluetoothDevice.getAddress());
        CoreState.Instance().getUserPreferences().setPinPlusBluetoothDeviceName(ReaderType.PINPLUS_AIR, ConnectionMode.BLUETOOTH_CLASSIC, scannedPinPlusBluetoothDevice.getName());

        mReaderLibManager.forgetDevice(); //clear the library for the previously scanned device
        mReaderLibManager.clearListeners(); //we have a previously registered listener for anything that we must clear

        registerListeners(); //activate our listeners again

        if (mPinPlusBTClassicDiscoveryController.isPairedDevice(scannedPinPlusBluetoothDevice.getAddress())) {
            mReaderLibManager.detectCardReader(ReaderType.PINPLUS_AIR, ConnectionMode.BLUETOOTH_CLASSIC);
        } else {
            mPinPlusBTClassicDiscoveryController.pairDevice(scannedPinPlusBluetoothDevice.getAddress(), new PinPlusBTClassicDiscoveryController.DevicePairedListener() {
                @Override
                public void onPairingSuccessful() {
                    mReaderLibManager.detectCardReader(ReaderType.PINPLUS_AIR, ConnectionMode.BLUETOOTH_CLASSIC);
                }

                @Override
                public void onPairingFailed() {
                    // A pairing failure posts only PinPlusBtClassicAirPairingFailedEvent; no
                    // PinPlusConnectionResultEvent is sent.
                    Log.e("Pairing failed");
                    CoreState.getBus().post(new PinPlusBtClassicAirPairingFailedEvent());
                }
            });
        }
    }

    @Override
    public void onEvent(kcEvent event) {
        String.format("PIN+ result received: %s", event);

        if (event instanceof CardReaderReadyEvent) {
            CardReaderDevice device = ((CardReaderReadyEvent) event).getDevice();

            if (device instanceof PinPlusReaderDevice) {
                mPinPlusReaderDevice = (PinPlusReaderDevice) device;
                // A cable reader on the Manchester library first gets comm parameters with the
                // stored RX divider, and its SetCommParamsResultEvent then requests device info.
                // Every other reader asks for device info straight away.
                if (mPinPlusReaderDevice.getConnectionMode() == ConnectionMode.CABLE
                        && CoreState.Instance().getUserPreferences().getPinPlusUsesManchesterLib()) {
                    ManchesterPreferences manchesterPreferences = CoreState.Instance().getUserPreferences().getManchesterPreferences();
                    mPinPlusReaderDevice.setComParameters(30, manchesterPreferences.getRxDivider());
                } else {
                    mPinPlusReaderDevice.deviceInfo();
                }
            } else {
                Log.e("Not a PIN+ device");
                reportFailure(PinPlusResultEvent.Result.FAILURE);
            }
        } else if (event instanceof PinPlusDeviceInfoEvent) {
            // A parse failure ends setup with FAILURE, and mCardReaderDeviceInfo keeps its earlier
            // value.
            try {
                mCardReaderDeviceInfo = mPinPlusReaderDevice.getDeviceInfo();
            } catch (PinPlusParseErrorException e) {
                Log.e("Error parsing device, probably in protected mode");
                reportFailure(PinPlusResultEvent.Result.FAILURE);
                return;
            }

            // This test uses the reader type held by CoreState, not this controller's
            // getReaderType.
            if (CoreState.getReaderType() == ReaderType.PINPLUS_GMX) {
                //for GMX, show the default message on the device; success is reported on its response
                mReaderLibManager.showDefaultMessageOnPinPlusDevice();
            } else {
                reportConnectionResult(PinPlusResultEvent.Result.SUCCESS, mCardReaderDeviceInfo);
            }
        } else if (event instanceof CardReaderResponseEvent) {
            // A response ends setup with success only once device info has been stored, as after
            // the GMX display request. A response that comes before any info is a failure.
            if (isDeviceFound()) {
                unRegisterListeners();
                reportConnectionResult(PinPlusResultEvent.Result.SUCCESS, mCardReaderDeviceInfo);
            } else {
                reportFailure(PinPlusResultEvent.Result.FAILURE);
            }
        } else if (event instanceof SetCommParamsResultEvent) {
            mPinPlusReaderDevice.deviceInfo();
        } else if (event instanceof CardReaderErrorEvent) {
            if (mPinPlusReaderDevice == null) { //error but we havent even discovered the device, this is unexpected
                Log.e("Unexpected event" + event);
                reportFailure(PinPlusResultEvent.Result.FAILURE);
            } else { //error connecting to the device
                new StringBuilder("Error connecting to PIN+ device ").append(event.toString());
                onDetectionError();
            }
        } else if (event instanceof CardReaderNotFoundEvent) {
            // Not-found events and errors from an already discovered device share the single-retry
            // logic.
            onDetectionError();
        } else {
            Log.e("Unknown event received " + event);
        }
    }

    private void onDetectionError() {
        Log.e("onDetectionError()");
        // For CABLE, each error flips the stored Manchester-library choice, so the retry uses the
        // other audio library. If true was in use, the first error sets false, and a second error
        // sets it back to true.
        if (getConnectionMode() == ConnectionMode.CABLE) {
            boolean usesManchesterLibTryingNow = CoreState.Instance().getUserPreferences().getPinPlusUsesManchesterLib();
            CoreState.Instance().getUserPreferences().setPinPlusUsesManchesterLib(!usesManchesterLibTryingNow);
            new StringBuilder("Audio connecting failed, next try will be with ").append(usesManchesterLibTryingNow ? "ytlib" : "Manchester");
        }

        // The first error posts a retry event, closes the current quality event as failure and
        // restarts detection. The second reports FAILURE and clears the flag.
        if (mHasRetriedDetection) {
            Log.e("Retried already, giving up");
            mHasRetriedDetection = false;
            reportFailure(PinPlusResultEvent.Result.FAILURE);
        } else {
            reportRetry();
            mHasRetriedDetection = true;
            finishQualityIndicatorEvent(PinPlusResultEvent.Result.FAILURE);
            // A cable retry goes through startDeviceScan, which starts the quality event itself,
            // so only the other modes start it here.
            if (getConnectionMode() != ConnectionMode.CABLE) {
                mQualityEventHandler.start();
            }
            // Clears the pending 15000 ms timeout and any Air steps so they cannot fire during the
            // retry.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            if (getConnectionMode() == ConnectionMode.CABLE) {
                // A cable retry always uses PINPLUS_GMX, whatever reader type is stored. Passing
                // false changes nothing for CABLE, which has no discovery step.
                startDeviceScan(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE, false);
            } else if (getConnectionMode() == ConnectionMode.BLUETOOTH_CLASSIC) {
                // A Classic retry detects the paired reader directly, as onBtClassicAirSelected
                // does; the Air's discovery step would be heard by the Classic scan's receiver.
                mReaderLibManager.detectCardReader(getReaderType(), ConnectionMode.BLUETOOTH_CLASSIC);
            } else {
                // A BT Smart retry repeats detection with the stored reader type.
                startCardReaderDetection(getReaderType(), ConnectionMode.BLUETOOTH_SMART);
            }
        }
    }

    private boolean isDeviceFound() {
        return mCardReaderDeviceInfo != null;
    }

    public CardReaderDeviceInfo getCardReaderDeviceInfo() {
        return mCardReaderDeviceInfo;
    }

    /**
     * Removes our listeners, pending timeouts and the library's device. Nulling
     * mPinPlusReaderDevice makes the error branch of onEvent treat later errors as unexpected.
     */
    public void forgetDevice() {
        unRegisterListeners();
        mReaderLibManager.forgetDevice();
        mPinPlusReaderDevice = null;
    }

    /**
     * A failure always carries null device info.
     */
    private void reportFailure(PinPlusResultEvent.Result result) {
        forgetDevice();
        reportConnectionResult(result, null);
    }

    /**
     * Every final result ends here, success or failure. Listeners and timeouts go, the retry flag
     * resets, the result is posted with the given info, and the quality event closes with the
     * matching tag.
     */
    private void reportConnectionResult(PinPlusResultEvent.Result result, @Nullable CardReaderDeviceInfo deviceInfo) {
        unRegisterListeners();
        mHasRetriedDetection = false;
        CoreState.getBus().post(new PinPlusConnectionResultEvent(result, deviceInfo));
        finishQualityIndicatorEvent(result);
    }

    private void reportRetry() {
        CoreState.getBus().post(new PinPlusConnectionRetryEvent());
    }

    /**
     * Only isSuccess picks the tag, so any other result, such as LOCATION_DISABLED or
     * NO_AUDIO_DEVICE_CONNECTED, is sent as a setup failure.
     */
    private void finishQualityIndicatorEvent(PinPlusResultEvent.Result result) {
        if (result.isSuccess()) {
            mQualityEventHandler.finishAndSend("pinplus#setup#success");
        } else {
            mQualityEventHandler.finishAndSend("pinplus#setup#failure");
        }
    }

    /**
     * Needs device info to have been read first, since it reads the firmware version from
     * getCardReaderDeviceInfo.
     */
    public boolean isLegacyAudioFirmware() {
        return getCardReaderDeviceInfo().getFirmwareVersionInt() < FIRST_MANCHESTER_AUDIO_FW_VERSION_INT;
    }

    /**
     * Adds the six event types that onEvent handles, all under mEventListenerKey. Calling this
     * after unRegisterListeners restores them.
     */
    @Override
    public void registerListeners() {
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderNotFoundEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, PinPlusDeviceInfoEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, SetCommParamsResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderResponseEvent.class);
    }

    @Override
    public void unRegisterListeners() {
        // One call with our key drops all six listeners.
        mReaderLibManager.rmvListener(mEventListenerKey);
        // Removes the audio timeout and any pending Air discovery or detection steps.
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }

    public PinPlusBTSmartDiscoveryController getPinPlusBTSmartDiscoveryController() {
        return mPinPlusBTSmartDiscoveryController;
    }

    /**
     * Must be set before startDeviceScan takes the BT Smart path without skipping discovery,
     * because that path calls startScan on it.
     */
    public void setPinPlusBTSmartDiscoveryController(PinPlusBTSmartDiscoveryController btSmartScanner) {
        mPinPlusBTSmartDiscoveryController = btSmartScanner;
    }

    public PinPlusBTClassicDiscoveryController getPinPlusBTClassicDiscoveryController() {
        return mPinPlusBTClassicDiscoveryController;
    }

    /**
     * Must be set before a Classic scan or selection, which call its startScan, stopScan, pairing
     * and paired-device methods.
     */
    public void setPinPlusBTClassicDiscoveryController(PinPlusBTClassicDiscoveryController pinPlusBTClassicDiscoveryController) {
        mPinPlusBTClassicDiscoveryController = pinPlusBTClassicDiscoveryController;
    }

    /**
     * Cancels listeners and pending handler work. Only the Classic controller is destroyed here,
     * and only when one was set.
     */
    public void destroy() {
        unRegisterListeners();

        if (mPinPlusBTClassicDiscoveryController != null) {
            mPinPlusBTClassicDiscoveryController.destroy();
        }
    }

    /**
     * With no Smart controller there is no scan to stop, so the listener is told at once instead
     * of waiting.
     */
    public void abortBtScan(PinPlusBTSmartDiscoveryController.ScanAbortListener scanAbortListener) {
        if (mPinPlusBTSmartDiscoveryController != null) {
            PinPlusBTSmartDiscoveryController.abortScan(scanAbortListener);
        } else {
            scanAbortListener.onScanAborted();
        }
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    /**
     * Read by onBtSmartDeviceSelected and onDetectionError, so it must be set before either runs.
     */
    public void setReaderType(ReaderType readerType) {
        mReaderType = readerType;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    /**
     * onDetectionError chooses its retry path from this value, so it must match the mode actually
     * being detected.
     */
    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }
}
