/*
 * Runs a PIN Plus reader firmware update in three stages: checkForFirmwareUpdate finds and stores
 * the FirmwareInfo, startFirmwareDownload fetches its files and hands the bytes to the file-load
 * controller, and startFirmwareUpload writes the files to the reader one by one. Reader events
 * arrive through onEvent, and the file-load controller reports each finished file through
 * onFileLoadResult. After each successful file the reader reboots, and the next file starts only
 * once a device-info event arrives. The index mCurrentFile, the flag mIsRebooting and one
 * main-thread Handler carry the state between these callbacks. Every run ends in handleResult,
 * which posts a PinPlusFirmwareUpdateResultEvent on the bus.
 */
package com.fenvevo.merchant.controllers;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.events.PinPlusFirmwareUpdateResultEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class PinPlusFirmwareUpdateController implements PinPlusFirmwareFileLoadController.FirmwareFileLoadResultListener, EventDispatcher.kcEventListener {

    /**
     * Once this delay passes, mIsRebooting is cleared, so later reader errors count as a failure
     * instead of triggering another poll.
     */
    private static final long REBOOT_TIMEOUT_MS = 60000;
    /**
     * Bound to the main looper so delayed runnables run on the main thread; it holds both the
     * reboot timeout and the delayed poll, and removeCallbacksAndMessages(null) drops both at
     * once.
     */
    private final Handler mHandler;

    public interface OnFirmwareInfoResult {
        void onFirmwareUpdateFound(FirmwareInfo firmwareInfo);

        void onNoFirmwareUpdateFound();
    }

    public interface OnFirmwareDownloadResult {
        void onFirmwareDownloadSucceeded();

        void onFirmwareDownloadFailed();
    }

    /**
     * Filled by CoreState.inject in the constructor.
     */
    @Inject
    ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

    /**
     * One random key per instance, so rmvListener removes only this controller's seven
     * registrations.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    private FirmwareDownloadController mFirmwareDownloadController;
    private final PinPlusFirmwareFileLoadController mPinPlusFirmwareFileLoadController;
    private ReaderLibManager mReaderLibManager;
    private FirmwareInfo mFirmwareInfo;
    /**
     * True from a successful file load until the next device-info event, the timeout or cleanup;
     * while true, reader errors, not-found and hot-plug events mean "keep polling", otherwise they
     * fail the update.
     */
    private boolean mIsRebooting;
    /**
     * Index of the file to upload next, which also equals the number of files already written.
     */
    private int mCurrentFile;

    @Inject
    public PinPlusFirmwareUpdateController(ReaderLibManager readerLibManager) {
        CoreState.Instance().inject(this);
        mFirmwareDownloadController = new FirmwareDownloadController();
        // This controller is the file-load listener, so per-file results come back to
        // onFileLoadResult.
        mPinPlusFirmwareFileLoadController = new PinPlusFirmwareFileLoadController(this);
        mReaderLibManager = readerLibManager;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Records the outcome for deviceInfo in FirmwareUpdateInfoModel; when an update is found it is
     * stored here, so a later download and upload use it.
     */
    public void checkForFirmwareUpdate(final OnFirmwareInfoResult callback, final CardReaderDeviceInfo deviceInfo) {
        mFirmwareDownloadController.getFirmwareUpdateInfo(new FirmwareDownloadController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo firmwareInfo) {
                FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, firmwareInfo);
                PinPlusFirmwareUpdateController.this.setFirmwareInfo(firmwareInfo);
                callback.onFirmwareUpdateFound(firmwareInfo);
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
                callback.onNoFirmwareUpdateFound();
            }
        }, deviceInfo);
    }

    /**
     * mFirmwareInfo must already be set, through checkForFirmwareUpdate or setFirmwareInfo,
     * because its file list is read here.
     */
    public void startFirmwareDownload(final OnFirmwareDownloadResult callback) {
        mFirmwareDownloadController.startFirmwareDownload(new FirmwareDownloadController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadFailed() {
                callback.onFirmwareDownloadFailed();
            }

            @Override
            public void onFirmwareDownloadSucceeded(List<FirmwareBytes> result) {
                // The downloaded bytes must reach the file-load controller before
                // startFirmwareUpload is called.
                mPinPlusFirmwareFileLoadController.setFirmwareBytes(result);
                callback.onFirmwareDownloadSucceeded();
            }
        }, mFirmwareInfo.getFirmwareFiles());
    }

    @Override
    public void registerListeners() {
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, PinPlusDeviceInfoEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, PrepareFileLoadResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, LoadFileResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderHotPluggedEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderNotFoundEvent.class);
    }

    @Override
    public void unRegisterListeners() {
        mReaderLibManager.rmvListener(mEventListenerKey);
    }

    @Override
    public void onEvent(kcEvent event) {
        String.format("Event received: %s", event);
        if (event instanceof CardReaderReadyEvent) {
            // Re-fetches the device from the manager, so the file-load controller talks to the
            // reconnected reader, then asks it for device info.
            mPinPlusFirmwareFileLoadController.setPinPlusReaderDevice((PinPlusReaderDevice) mReaderLibManager.getDevice());
            pollDeviceInfo();
        } else if (event instanceof PinPlusDeviceInfoEvent) {
            // Device info means the reader answers again, after a reboot or first detection;
            // goToNextFile then picks upload or finish.
            mIsRebooting = false;
            goToNextFile();
        } else if (event instanceof PrepareFileLoadResultEvent) {
            // The reader accepted the prepare step, so the binary of the current file is sent
            // next.
            mPinPlusFirmwareFileLoadController.uploadBinary(mCurrentFile);
        } else if (event instanceof LoadFileResultEvent) {
            mPinPlusFirmwareFileLoadController.onFileBlockLoaded();
        } else if (event instanceof CardReaderErrorEvent || event instanceof CardReaderNotFoundEvent) {
            // While rebooting, a missing reader is expected and triggers another poll; otherwise
            // the update fails.
            if (mIsRebooting) {
                pollDeviceInfo();
            } else {
                onFileLoadResult(PinPlusResultEvent.Result.FAILURE);
            }
        } else if (event instanceof CardReaderHotPluggedEvent) {
            if (mIsRebooting) {
                pollDeviceInfo();
            } else {
                Log.e("User removed device during firmware update: PluggedIn: " + ((CardReaderHotPluggedEvent) event).getPluggedIn());
                onFileLoadResult(PinPlusResultEvent.Result.FAILURE);
            }
        }
    }

    /**
     * Listeners are registered before the first upload so that no event from the first file is
     * missed.
     */
    public void startFirmwareUpload() {
        mCurrentFile = 0;
        mReaderQualityIndicatorEventHandler.start();
        mPinPlusFirmwareFileLoadController.setPinPlusReaderDevice((PinPlusReaderDevice) mReaderLibManager.getDevice());
        mPinPlusFirmwareFileLoadController.resetProgress();
        registerListeners();
        uploadNextFile();
    }

    private void uploadNextFile() {
        // If the reader is not ready, detection leads to CardReaderReadyEvent, then device info,
        // then goToNextFile, and back here with the same index.
        if (mReaderLibManager.isReadyToTransmit()) {
            mPinPlusFirmwareFileLoadController.uploadNextFile(mCurrentFile);
        } else {
            mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
        }
    }

    private void goToNextFile() {
        // With two files: after file 0 the index is 1 and 1 < 2 uploads again; after file 1 the
        // index is 2, and 2 < 2 is false, so the run succeeds.
        if (mCurrentFile < mFirmwareInfo.getFirmwareFiles().size()) {
            uploadNextFile();
        } else {
            handleResult(PinPlusResultEvent.Result.SUCCESS);
        }
    }

    private void handleResult(final PinPlusResultEvent.Result result) {
        if (result == PinPlusResultEvent.Result.SUCCESS) {
            FirmwareUpdateInfoModel.reset();
            mReaderQualityIndicatorEventHandler.finishAndSend("pinplus#firmware_update#success");
        } else {
            // A failed or cancelled run powers the reader off and reports the failure tag.
            mReaderLibManager.powerOffPinPlusDevice();
            mReaderQualityIndicatorEventHandler.finishAndSend("pinplus#firmware_update#failure");
        }
        // Timers and listeners are stopped before the result is posted, so later reader events no
        // longer reach this controller.
        cleanup();
        CoreState.getBus().post(new PinPlusFirmwareUpdateResultEvent(result));
    }

    @Override
    public void onFileLoadResult(PinPlusResultEvent.Result result) {
        new StringBuilder("onFileLoadResult() ").append(result);
        // The file-load controller is cleaned after every file, whatever the result.
        mPinPlusFirmwareFileLoadController.cleanup();

        if (result == PinPlusResultEvent.Result.SUCCESS) {
            mCurrentFile++;

            // if no event is received, stop waiting after timeout
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsRebooting = false;
                }
            }, REBOOT_TIMEOUT_MS);

            // try to reconnect
            mReaderLibManager.forgetDevice();
            mIsRebooting = true;
            // First poll after 8 seconds; further polls come from error, not-found or hot-plug
            // events while mIsRebooting is still true.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollDeviceInfo();
                }
            }, 8000);
        } else {
            // Failure and cancel go straight to the final result without waiting for a reboot.
            handleResult(result);
        }
    }

    /**
     * Detects the reader if it cannot transmit yet, otherwise requests device info, which answers
     * with PinPlusDeviceInfoEvent.
     */
    private void pollDeviceInfo() {
        if (!mReaderLibManager.isReadyToTransmit()) {
            mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
        } else {
            ((PinPlusReaderDevice) mReaderLibManager.getDevice()).deviceInfo();
        }
    }

    /**
     * CANCELLED takes the non-success path of handleResult: the reader is powered off and the
     * failure tag is sent.
     */
    public void cancelFirmwareUpdate() {
        onFileLoadResult(PinPlusResultEvent.Result.CANCELLED);
    }

    /**
     * Also usable on its own; it cancels a running download, drops timers, clears the reboot flag
     * and unregisters listeners.
     */
    public void cleanup() {
        mFirmwareDownloadController.cancelFirmwareDownload();
        mHandler.removeCallbacksAndMessages(null);
        mIsRebooting = false;
        unRegisterListeners();
    }

    public void setLoadFileBlockSize(int numOfBytes) {
        mPinPlusFirmwareFileLoadController.setLoadFileBlockSize(numOfBytes);
    }

    public void setFirmwareInfo(FirmwareInfo firmwareInfos) {
        mFirmwareInfo = firmwareInfos;
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }
}
