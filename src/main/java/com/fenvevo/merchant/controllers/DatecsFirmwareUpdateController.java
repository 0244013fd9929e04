/*
 * Drives firmware updates for a Datecs chip reader attached by cable. It detects the reader,
 * publishes its firmware version to the UI, asks FirmwareDownloadController whether newer firmware
 * exists, and writes the downloaded image with progress and result dialogs. The usual path is init
 * or a reader-ready event, then startFirmwareInfoDownload, which stores mFirmwareInfo and shows
 * the update button. After that, downloadAndUpdateFirmware runs, then updateFirmware, and finally
 * progress events in onUpdateFirmwareInfoReceived. Reader events reach onEvent only after
 * registerListeners, and every dialog and toast needs the Context set by init.
 * mUpdateProgressDialog is shared between the download and write phases.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.datecs.audioreader.AudioReader;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.events.ShowFirmwareUpdateButtonEvent;
import com.fenvevo.merchant.events.ShowFirmwareVersionEvent;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Manages all the events concerning the Firmware Update for the reader
 */
public class DatecsFirmwareUpdateController implements EventDispatcher.kcEventListener {

    /**
     * Random per instance, so unRegisterListeners removes exactly the registrations this
     * controller made on OrderModel and ReaderLibManager.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();

    private ReaderLibManager mReaderLibManager;

    private AlertDialog mDetectionProgressDialog;
    private AlertDialog mUpdateProgressDialog;
    private ProgressBar mUpdateProgressBar;

    /**
     * Source of firmware metadata and files; its callbacks lead into startFirmwareInfoDownload and
     * downloadAndUpdateFirmware.
     */
    FirmwareDownloadController mFirmwareDownloadController;

    /**
     * Assigned only in init; any dialog or toast shown before init would get a null Context.
     */
    private Context mContext;
    /**
     * Stays null until onFirmwareUpdateFound fires; downloadAndUpdateFirmware dereferences it
     * without a check.
     */
    private FirmwareInfo mFirmwareInfo;


    @Inject
    public DatecsFirmwareUpdateController(ReaderLibManager readerLibManager) {
        mReaderLibManager = readerLibManager;
        mFirmwareDownloadController = new FirmwareDownloadController();

        CoreState.Instance().inject(this);
    }

    /**
     * Initializes the controller if the reader is already plugged into the device.
     */
    public void init(Context context) {
        mContext = context;

        // With version info, plug state and device all present, no detection is needed and the
        // known version is shown at once.
        if (pluggedInDeviceHasDeviceInfo()) {
            new StringBuilder("Device already plugged in: Version: ").append(mReaderLibManager.getCurrentDeviceInfo()
                    .getFirmwareVersionString());
            updateUi(mReaderLibManager.getCurrentDeviceInfo().getFirmwareVersionString(), false);
            startFirmwareInfoDownload();
        } else if (isDevicePluggedIn()) {
            // Plugged in but without usable info, so the device is forgotten and detection
            // restarts; the outcome comes back later through onEvent.
            mReaderLibManager.forgetDevice();
            startReaderDetection();
        }
    }

    /**
     * Callback for the FirmwareDownloadController to update the firmware of the reader.
     * @param result the downloaded firmware files; the first one is written to the reader.
     */
    public void updateFirmware(List<FirmwareBytes> result) {
        if (!pluggedInDeviceHasDeviceInfo()) {
            Log.e("No device plugged in.");
            return;
        }
        // The firmware parsing and writing calls below exist only on DatecsTRRSChipReaderDevice.
        if (!(mReaderLibManager.getDevice() instanceof DatecsTRRSChipReaderDevice)) {
            Log.e("Not a C&S device, aborting");
            return;
        }

        try {
            DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) mReaderLibManager.getDevice();

            // Only the first file is parsed. An empty list throws IndexOutOfBoundsException, which
            // the IOException handler does not catch.
            AudioReader.FirmwareInformation firmwareInformation = device.getFirmwareFileInformation(
                    new ByteArrayInputStream(result.get(0).getBinaryBytes()));

            new StringBuilder("firmwareInformation: ").append(firmwareInformation);
            new StringBuilder("firmwareInformation.firmware.length: ").append(firmwareInformation.firmware.length);
            new StringBuilder("firmwareInformation.header.length: ").append(firmwareInformation.header.length);
            new StringBuilder("firmwareInformation.header.name: ").append(firmwareInformation.name);
            new StringBuilder("firmwareInformation.header.version: ").append(firmwareInformation.version);

            // Fills the message with the installed version and the version parsed from the file
            // header.
            String firmwarePath = String.format(mContext.getString(R.string.support_datecs_from_version_to_version),
                    device.getDeviceInfo().getFirmwareVersionString(),
                    firmwareInformation.version);

            // Cancelling asks the reader manager to stop the write. The dialog is kept in
            // mUpdateProgressDialog so that progress events and hideProgressDialog can reach it.
            mUpdateProgressDialog = new MaterialProgressDialogBuilder(mContext)
                    .setMessage(firmwarePath)
                    .setHorizontal(true)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mReaderLibManager.stopFirmwareUpdate();
                        }
                    }).create();

            mUpdateProgressDialog.show();
            // The progress bar is looked up after show(), once the dialog's content view exists.
            mUpdateProgressBar = (ProgressBar) mUpdateProgressDialog.findViewById(R.id.progress_bar);
            // The maximum is the image length in bytes, so bytesSent from progress events maps
            // straight onto the bar; for example, 50000 of 200000 bytes fills a quarter.
            mUpdateProgressBar.setMax(firmwareInformation.firmware.length);
            mUpdateProgressBar.setProgress(0);

            // false means the write did not start, so the dialog is closed here; on true, it stays
            // open until a FirmwareInfoReceivedEvent reports completion.
            boolean useFirmware = device.updateFirmware(firmwareInformation);
            if (!useFirmware) {
                hideProgressDialog();
            }
        } catch (IOException e) {
            Log.e("IOException while reading firmware file");
            hideProgressDialog();
            Toast.makeText(mContext, mContext.getString(R.string.support_datecs_communication_failed_try_again), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nulls the field after dismissing it, so a second call does nothing and later null checks see
     * no dialog.
     */
    private void hideProgressDialog() {
        if( mUpdateProgressDialog != null) {
            mUpdateProgressDialog.dismiss();
            mUpdateProgressDialog = null;
        }
    }

    public void startFirmwareInfoDownload() {
        // Passes the current device info so the lookup can compare it against available firmware;
        // the answer arrives asynchronously in one of the two callbacks.
        mFirmwareDownloadController.getFirmwareUpdateInfo(new FirmwareDownloadController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo firmwareInfo) {
                new StringBuilder("onFirmwareUpdateFound(): ").append(firmwareInfo);
                mFirmwareInfo = firmwareInfo;
                // Rechecks the device, because it may have been unplugged while the lookup was
                // pending; the button is shown only if the device is still present.
                if (pluggedInDeviceHasDeviceInfo()) {
                    CoreState.getBus().post(new ShowFirmwareUpdateButtonEvent(true));
                }
            }

            @Override
            public void onNoFirmwareUpdateFound() { }
        }
        , mReaderLibManager.getCurrentDeviceInfo());
    }

    private boolean isDevicePluggedIn() {
        return mReaderLibManager.isDevicePluggedIn();
    }

    private boolean pluggedInDeviceHasDeviceInfo() {
        // All three must hold: device info, plug state, and a device object.
        return mReaderLibManager.getCurrentDeviceInfo() != null
                && isDevicePluggedIn()
                && mReaderLibManager.getDevice() != null;
    }

    /*
    **  Event Listeners
    */

    @Override
    public void onEvent(kcEvent event) {
        new StringBuilder("onEvent(): event.type: ").append(event.getType());
        // Dispatches on the runtime event type; anything else, such as events from the OrderModel
        // registration, is only logged.
        if (event instanceof CardReaderErrorEvent) {
            onCardReaderError((CardReaderErrorEvent) event);
        } else if (event instanceof CardReaderHotPluggedEvent) {
            onDevicePlugStateChanged(((CardReaderHotPluggedEvent) event).getPluggedIn());
        } else if (event instanceof CardReaderNotFoundEvent) {
            onDeviceNotFound();
        } else if (event instanceof CardReaderReadyEvent) {
            onDeviceReady(((CardReaderReadyEvent) event).getDevice());
        } else if (event instanceof FirmwareInfoReceivedEvent) {
            onUpdateFirmwareInfoReceived((FirmwareInfoReceivedEvent) event);
        } else {
            Log.e("Unknown event type: " + event);
        }
    }

    private void onUpdateFirmwareInfoReceived(FirmwareInfoReceivedEvent event) {
        new StringBuilder("UpdateFirmwareInfo received: ").append(event);
        // Equal counts mean the transfer has ended. A positive count means success, while 0 of 0
        // is treated as cancelled and gets a message-only alert.
        if (event.getBytesSent() == event.getTotalBytes()) {
            // update done
            hideProgressDialog();
            if (event.getBytesSent() > 0) {
                createUpdateDoneAlert(R.string.support_datecs_update_successful,
                        R.string.support_datecs_charge_reader_details, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After a successful write, the reader is forgotten and detected
                                // again, so the new firmware version is read back and shown.
                                mReaderLibManager.forgetDevice();
                                startReaderDetection();
                            }
                        });
            } else {
                createUpdateDoneAlert(null, R.string.support_datecs_update_canceled, null);
            }
        } else {
            // Expects updateFirmware to have created the dialog and bar. Integer division rounds
            // down and the floor is 1, so 1000 of 200000 bytes gives 0, which is shown as 1%.
            mUpdateProgressBar.setProgress(event.getBytesSent());
            int percent = Math.max(1, 100 * event.getBytesSent() / event.getTotalBytes());
            TextView tvProgress = (TextView) mUpdateProgressDialog.findViewById(R.id.tv_progress);
            tvProgress.setText(percent + "%");
        }
    }

    /**
     * msg is unboxed and must be non-null; title is optional. The alert cannot be cancelled, so it
     * closes only through OK, and a null listener just dismisses it.
     */
    private void createUpdateDoneAlert(Integer title, Integer msg, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setMessage(msg.intValue())
                .setPositiveButton(R.string.L10N_Dialog_OK, onClickListener)
                .setCancelable(false);
        if (title != null) {
            builder.setTitle(title.intValue());
        }
        builder.create().show();
    }

    private void onDeviceReady(final CardReaderDevice device) {
        new StringBuilder("onDeviceReady: ").append(device);
        hideConnectingReaderProgress();
        // Shows the reader's version with the update button hidden until the lookup started next
        // reports newer firmware.
        updateUi(device.getDeviceInfo().getFirmwareVersionString(), false);
        startFirmwareInfoDownload();
    }

    private void updateUi(String deviceSoftwareVersion, boolean showFirmwareUpgradeButton) {
        CoreState.getBus().post(new ShowFirmwareVersionEvent(deviceSoftwareVersion));
        CoreState.getBus().post(new ShowFirmwareUpdateButtonEvent(showFirmwareUpgradeButton));
    }

    private void onDevicePlugStateChanged(boolean pluggedIn) {
        // Plugging in starts detection. Unplugging during a write closes the write dialog with a
        // toast, then clears the version and button and closes any detection dialog.
        if (pluggedIn) {
            startReaderDetection();
        } else {
            if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
                hideProgressDialog();
                Toast.makeText(mContext, mContext.getString(R.string.support_datecs_reader_removed), Toast.LENGTH_LONG).show();
            }
            updateUi(null, false);
            hideConnectingReaderProgress();
        }
    }

    private void onDeviceNotFound() {
        handleDetectionError();
    }


    private void onCardReaderError(CardReaderErrorEvent event) {
        new StringBuilder("onCardReaderError()").append(event);
        handleDetectionError();
    }

    private void handleDetectionError() {
        // The toast appears only while a detection dialog is visible, so errors outside a
        // detection run stay silent apart from closing the dialog.
        if( mDetectionProgressDialog != null && mDetectionProgressDialog.isShowing()) {
            Toast.makeText(mContext, mContext.getString(R.string.support_datecs_communication_failed_try_again), Toast.LENGTH_LONG).show();
        }
        hideConnectingReaderProgress();
    }

    @Override
    public void registerListeners() {
        // Every registration uses the same key, so unRegisterListeners needs one removal call per
        // source.
        OrderModel.Instance().addListener(mEventListenerKey, this, OrderModel.kcEventUpdate.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderNotFoundEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderHotPluggedEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, FirmwareInfoReceivedEvent.class);
    }

    @Override
    public void unRegisterListeners() {
        OrderModel.Instance().rmvListener(mEventListenerKey);
        mReaderLibManager.rmvListener(mEventListenerKey);
    }


    /**
     * Starts to detect the reader
     */
    public void startReaderDetection() {
        // The dialog is shown before detection starts; the handlers for ready, not-found and error
        // events close it.
        showConnectingReaderProgress();
        mReaderLibManager.detectCardReader(ReaderType.CHIPSIG, ConnectionMode.CABLE);
    }

    private void showConnectingReaderProgress() {
        mDetectionProgressDialog = new MaterialProgressDialogBuilder(mContext)
                .setMessage(R.string.support_datecs_connecting_to_reader)
                .create();
        // Prevents a tap outside the dialog from dismissing it while detection runs.
        mDetectionProgressDialog.setCanceledOnTouchOutside(false);
        mDetectionProgressDialog.show();
    }

    private void hideConnectingReaderProgress() {
        // Closes and forgets the dialog only while it is showing; a dialog closed some other way
        // stays referenced until the next showConnectingReaderProgress replaces it.
        if (mDetectionProgressDialog != null && mDetectionProgressDialog.isShowing()) {
            mDetectionProgressDialog.dismiss();
            mDetectionProgressDialog = null;
        }
    }

    /**
     * Needs mFirmwareInfo from onFirmwareUpdateFound. The same field first holds this loading
     * dialog; it is dismissed before updateFirmware replaces it with the progress dialog.
     */
    public void downloadAndUpdateFirmware() {
        // Loading dialog for the download phase; cancelling it cancels the download rather than a
        // reader write.
        mUpdateProgressDialog = new MaterialProgressDialogBuilder(mContext)
                .setMessage(R.string.support_datecs_loading_firmware)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mFirmwareDownloadController.cancelFirmwareDownload();
                    }
                })
                .create();
        mUpdateProgressDialog.show();

        // On success, the loading dialog is closed before updateFirmware puts its progress dialog
        // into the same field. Failure only closes the dialog, with no message.
        mFirmwareDownloadController.startFirmwareDownload(new FirmwareDownloadController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadFailed() {
                hideProgressDialog();
            }

            @Override
            public void onFirmwareDownloadSucceeded(List<FirmwareBytes> result) {
                hideProgressDialog();
                updateFirmware(result);
            }
        }, mFirmwareInfo.getFirmwareFiles());
    }

}
