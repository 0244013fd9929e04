/*
 * Activity that runs a step-by-step setup for a PIN+ card reader over Bluetooth Smart, Bluetooth
 * Classic or cable. The reader type and connection mode are kept in the injected
 * PinPlusSetupController, and every getter reads them back from there. Otto bus events drive each
 * step: a scan result leads to device selection, and a connection success leads to optional
 * Manchester speed negotiation, then a firmware check, a possible download and upload, and finally
 * the success screen. Failures advance through a per-mode array of help fragments, indexed by
 * mFragmentIndex, and the activity finishes once that array is exhausted. The bus is registered in
 * onSafeCreate and onRestart and unregistered in onStop.
 */
package com.fenvevo.merchant.ui.Activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.PinPlusBTClassicDiscoveryController;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.PinPlusSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.events.PinPlusBtClassicAirPairingFailedEvent;
import com.fenvevo.merchant.events.PinPlusConnectionResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionRetryEvent;
import com.fenvevo.merchant.events.PinPlusFirmwareUpdateResultEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.PinPlusAirUnsupportedFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtPairingFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtScanFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectCableFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusFirmwareUploadCancelledFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusFirmwareUploadFailedFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusFirmwareUploadOngoingFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusModeFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoAudioCableFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoLocationFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusPowerOnFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSelectBtClassicDiscoveryFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSelectBtSmartDiscoveryFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSpeedNegotiationFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSupportFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusVolumeFragment;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;
import com.fenvevo.merchant.util.FirmwareUpdateUtil;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * This is PIN+ Setup Wizard Activity
 */
public class PinPlusSetupActivity extends SumUpBaseActivity {

    /**
     * Ids passed to showDialog and removeDialog and resolved in onCreateDialog; each must stay
     * distinct.
     */
    private static final int DIALOG_CONFIRM_FIRMWARE_UPDATE = 2;
    private static final int DIALOG_CHECKING_FOR_FIRMWARE_UPDATE = 3;
    private static final int DIALOG_DOWNLOADING_FIRMWARE = 4;

    public static final int REQUEST_PINPLUS_SETUP = 1001;
    /**
     * Intent extra keys read in onSafeCreate. Reader type and connection mode must be present. The
     * firmware update flag is optional and reads as false when absent, which is the case for
     * intents built by getIntent.
     */
    public static final String EXTRA_READER_TYPE = "reader_type";
    public static final String EXTRA_CONNECTION_MODE = "connection_mode";
    public static final String EXTRA_FIRMWARE_UPDATE_MODE = "firmware_update_mode";

    /**
     * Help sequences shown one step per failed scan or connection through showNextFragment.
     * Example for cable reached from NOT_SET: showIntroForModeSwitch raises the index to 1 and
     * shows the mode fragment. Failures then show PowerOn (index becomes 2), Volume (3) and
     * Support (4). The next failure finds 4 equal to the length 4 and calls cleanAndFinish.
     */
    private static final Class[] FRAGMENTS_GMX_CABLE = new Class[]{PinPlusModeFragment.class, PinPlusPowerOnFragment.class, PinPlusVolumeFragment.class, PinPlusSupportFragment.class};
    private static final Class[] FRAGMENTS_BT_SMART_GMX = new Class[]{PinPlusSupportFragment.class};
    private static final Class[] FRAGMENTS_BT_SMART_AIR = new Class[]{PinPlusSupportFragment.class};
    private static final Class[] FRAGMENTS_BT_CLASSIC = new Class[]{PinPlusPowerOnFragment.class, PinPlusSupportFragment.class};

    @Inject
    PinPlusSetupController mSetupController;

    @Inject
    PinPlusFirmwareUpdateController mPinPlusFirmwareUpdateController;

    @Inject
    SpeedNegotiationController mSpeedNegotiationController;

    @Inject
    ReaderLibManager mReaderLibManager;

    @Inject
    EventTracker mTracker;

    /**
     * When true, the scan screen and speed negotiation are skipped, and a found update is
     * downloaded without asking. onFirmwareUpdateResult can flip this flag after an update.
     */
    boolean mIsFirmwareUpdateMode;

    /**
     * index of the next fragment in the current setup sequence
     */
    int mFragmentIndex;
    /**
     * Counters sent with the tracking events. startDeviceDiscovery and onBtSmartDeviceSelected
     * increment them, and switchGmxConnectionMode resets both to 0.
     */
    private long mNumOfConnectionAttempts;
    private long mNumOfBluetoothScans;
    /**
     * Set just before a plain back press starts cleanAndFinish, so that a second press cannot
     * start it again.
     */
    private boolean mIsAlreadyBackPressed;
    /**
     * Read by the delayed check on a pairing request in the bonding receiver.
     */
    private boolean mIsActivityPaused;
    /**
     * Registered only for AIR devices picked over BT Smart. Non-null exactly while registered;
     * cleanAndFinish and onDestroy unregister it and clear it.
     */
    private BroadcastReceiver mBluetoothPairingReceiver;

    /**
     * Builds the start intent with the two required extras only, so the activity starts outside
     * firmware update mode.
     */
    public static Intent getIntent(Context context, ReaderType readerType, ConnectionMode connectionMode) {
        final Intent intent = new Intent(context, PinPlusSetupActivity.class);
        intent.putExtra(EXTRA_READER_TYPE, readerType);
        intent.putExtra(EXTRA_CONNECTION_MODE, connectionMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Use translucent action bar theme
        setTheme(R.style.SumUpTheme_WithTranslucentActionBar);
        // The theme is set before super.onCreate because Android needs it before any view is
        // inflated.
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Init DI Framework
        CoreState.Instance().inject(this);

        // Registration comes after injection because bus handlers use the injected controllers.
        // onStop unregisters and onRestart registers again.
        CoreState.getBus().register(this);

        getSupportActionBar().hide();
        setTitle(null);
        setContentView(R.layout.fragment_container_transparent);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final Bundle extras = getIntent().getExtras();
        // Both extras are checked before the casts below, so a missing value fails with a clear
        // message instead of a null reader type or mode.
        if (extras.get(EXTRA_READER_TYPE) == null) {
            throw new IllegalArgumentException("Missing reader type");
        }
        if (extras.get(EXTRA_CONNECTION_MODE) == null) {
            throw new IllegalArgumentException("Missing connection type");
        }
        final ReaderType readerType = (ReaderType) extras.getSerializable(EXTRA_READER_TYPE);
        final ConnectionMode connectionMode = (ConnectionMode) extras.getSerializable(EXTRA_CONNECTION_MODE);
        // getReaderType and getConnectionMode read from the controller, so these setters must run
        // before the branch below.
        mSetupController.setReaderType(readerType);
        mSetupController.setConnectionMode(connectionMode);
        mIsFirmwareUpdateMode = extras.getBoolean(EXTRA_FIRMWARE_UPDATE_MODE);

        // An AIR reader needs Bluetooth LE. Without it only the unsupported fragment is shown and
        // discovery never starts.
        if (getReaderType() == ReaderType.PINPLUS_AIR && !OSUtils.isBTLECapable(this)) {
            showAirUnsupportedFragment();
        } else {
            switch (getConnectionMode()) {
                case BLUETOOTH_SMART:
                case BLUETOOTH_CLASSIC:
                    startBluetoothSetup();
                    break;
                case CABLE:
                    startCableSetup();
                    break;
                case NOT_SET:
                    // ConnectionMode.NOT_SET is only valid for GMX. we are starting in CABLE mode...
                    if (getReaderType() == ReaderType.PINPLUS_AIR) {
                        throw new IllegalStateException("NOT_SET not allowed for ReaderType AIR");
                    }
                    // Example: a GMX reader on a phone with Bluetooth LE starts in Bluetooth
                    // Smart. Without LE it starts in cable mode, with the hot-plug listener and
                    // the mode fragment.
                    if (OSUtils.isBTLECapable(this)) {
                        // ... if our connection mode is cable but the device is bluetooth capable we start in bt smart mode
                        mSetupController.setConnectionMode(ConnectionMode.BLUETOOTH_SMART);
                        startBluetoothSetup();
                    } else {
                        // cable -> show mode fragment
                        mSetupController.setConnectionMode(ConnectionMode.CABLE);
                        mReaderLibManager.installHotPlugListener();
                        showIntroForModeSwitch();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Illegal Argument: ConnectionMode " + getConnectionMode());
            }
        }
    }

    private void startBluetoothSetup() {
        // showFragment places the scan fragment first. handleConnectionRequest then either shows a
        // message or starts discovery, which can show the scan fragment again.
        final Fragment btStartFragment = Fragment.instantiate(this, PinPlusBtScanFragment.class.getName());
        showFragment(btStartFragment, false);
        handleConnectionRequest();
    }

    private void startCableSetup() {
        final Fragment cableStartFragment = Fragment.instantiate(this, PinPlusConnectCableFragment.class.getName());
        showFragment(cableStartFragment, false);
        handleConnectionRequest();
    }

    private void showIntroForModeSwitch() {
        // In cable mode the index moves past the mode fragment at index 0, so the first failure
        // shows PowerOn. In other modes the index is unchanged, so the first failure shows that
        // mode's fragment at index 0.
        if (getConnectionMode() == ConnectionMode.CABLE) {
            // the mode fragment is shown right away, so skip it in the cable sequence
            mFragmentIndex++;
        }
        showSetupFragment(PinPlusModeFragment.class.getName());
    }

    private void showAirUnsupportedFragment() {
        showSetupFragment(PinPlusAirUnsupportedFragment.class.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActivityPaused = false;

        // Reports the screen on every resume, including returns from the Bluetooth enable request.
        mTracker.screen("/pinplus_setup");
    }

    /**
     * Register Otto event bus again when activity was restarted
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        CoreState.getBus().register(this);
    }

    /**
     * Unregister Otto event bus when activity stopped
     */
    @Override
    protected void onStop() {
        super.onStop();
        CoreState.getBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver can still be registered if the activity is destroyed without passing
        // through cleanAndFinish, so it is released here too.
        if (mBluetoothPairingReceiver != null) {
            unregisterReceiver(mBluetoothPairingReceiver);
            mBluetoothPairingReceiver = null;
        }
        // The field stays null if injection in onSafeCreate did not run.
        if (mSetupController != null) {
            mSetupController.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {

            case DIALOG_CHECKING_FOR_FIRMWARE_UPDATE:
                dialog = getCancelableDialogBuilder(R.string.pp_setup_progress_checking_firmware_info);
                dialog.show();
                return dialog;

            case DIALOG_DOWNLOADING_FIRMWARE:
                dialog = getCancelableDialogBuilder(R.string.pp_setup_progress_downloading_firmware);
                dialog.show();
                return dialog;

            case DIALOG_CONFIRM_FIRMWARE_UPDATE:
                // Uses the firmware info that checkForFirmwareUpdate loaded into the controller.
                // That is why this dialog is only requested from onFirmwareUpdateFound.
                final String description = FirmwareUpdateUtil.getFirmwareUpdateMessage(mPinPlusFirmwareUpdateController.getFirmwareInfo(), this);

                return new AlertDialog.Builder(this)
                        .setMessage(description)
                        .setPositiveButton(R.string.sumup_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTracker.event("PIN+", "firmware_notification", "from_setup_now");
                                startFirmwareDownload();
                            }
                        })
                        .setNegativeButton(getString(R.string.sumup_later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel() goes through the OnCancelListener, so both Later and a
                                // back press on the dialog record the "from_setup_later" event.
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mTracker.event("PIN+", "firmware_notification", "from_setup_later");
                            }
                        })
                        .create();

            default:
                throw new RuntimeException("Unexpected Dialog id: " + id);
        }
    }

    /**
     * Returns a built Dialog, not a builder. Cancelling it calls cleanAndFinish, which aborts the
     * scan and finishes the activity.
     */
    private Dialog getCancelableDialogBuilder(int messageResId) {
        return new MaterialProgressDialogBuilder(this)
                .setMessage(messageResId)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cleanAndFinish();
                    }
                })
                .create();
    }

    /**
     * calls startDeviceDiscovery
     */
    public void handleConnectionRequest() {
        // Bluetooth Smart without LE support only shows a message. Discovery is not started, and
        // the current screen stays.
        if (getConnectionMode() == ConnectionMode.BLUETOOTH_SMART && !OSUtils.isBTLECapable(this)) {
            Utils.showMessage(this, getString(R.string.pp_setup_btle_not_available));
        } else {
            startDeviceDiscovery();
        }
    }

    /**
     * resets the fragment counter. Also needs to be called before switching the ConnectionMode as the fragment index restarts from 0
     */
    public void resetFragmentCounter() {
        // Must run before a new help sequence starts, since showNextFragment indexes the array
        // with this value.
        mFragmentIndex = 0;
    }

    @Subscribe
    public synchronized void handleBluetoothScanResult(PinPlusBluetoothScanResultEvent scanEvent) {
        if (scanEvent.getDevices().isEmpty()) {
            // A failed scan reports the number of scans so far; a successful one reports the
            // number of devices found.
            mTracker.compatibilityEvent("scan_failed", Long.valueOf(mNumOfBluetoothScans));
            showNextFragmentForMode();
        } else {
            mTracker.compatibilityEvent("scan_successful", Long.valueOf(scanEvent.getDevices().size()));
            if (getConnectionMode() == ConnectionMode.BLUETOOTH_CLASSIC) {
                showOrUpdateBtClassicScanResults(scanEvent.getDevices());
            } else {
                // BT Smart
                fadeInFragment(PinPlusSelectBtSmartDiscoveryFragment.newInstance(scanEvent.getDevices()));
            }
        }
    }

    private void showOrUpdateBtClassicScanResults(ArrayList<ScannedPinPlusBluetoothDevice> devices) {
        // Looks up an existing selection fragment by class. null means none is on screen yet, so
        // one is faded in.
        final PinPlusSelectBtClassicDiscoveryFragment fragment = (PinPlusSelectBtClassicDiscoveryFragment) getFragment(PinPlusSelectBtClassicDiscoveryFragment.class);

        if (fragment == null) {
            fadeInFragment(PinPlusSelectBtClassicDiscoveryFragment.newInstance(devices));
        } else {
            fragment.onDeviceListUpdated(devices);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void handleConnectionResult(PinPlusConnectionResultEvent connectionResultEvent) {
        // note: firmware update check only happens after a success event, not after an error
        // thus our latest current firmware version info will still be valid when downloading and updating

        //debug
        StringBuilder sb = new StringBuilder();
        sb.append("handleConnectionResult: ");
        sb.append(connectionResultEvent);

        if (connectionResultEvent.isSuccess()) {
            // for a gmx pinplus remember the connection mode that worked
            if (getReaderType() == ReaderType.PINPLUS_GMX) {
                CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(getConnectionMode());
            }

            // speed negotiation for manchester, unless we are in firmware update mode
            if (CoreState.isPinPlusGMXManchesterSelected() && !mIsFirmwareUpdateMode) {
                doManchesterSpeedNegotation();
            } else {
                checkForFirmwareUpdates(connectionResultEvent.getDeviceInfo());
            }

        } else if (connectionResultEvent.getResult() == PinPlusResultEvent.Result.NO_AUDIO_DEVICE_CONNECTED) {
            // A missing audio cable or disabled location shows a dedicated fragment without moving
            // the help sequence index.
            showSetupFragment(PinPlusNoAudioCableFragment.class.getName());
        } else if (connectionResultEvent.getResult() == PinPlusResultEvent.Result.LOCATION_DISABLED) {
            showSetupFragment(PinPlusNoLocationFragment.class.getName());
        } else {
            // Any other failure reports the attempt count and advances to the next help fragment
            // for the current mode.
            mTracker.compatibilityEvent("setup_failed", Long.valueOf(mNumOfConnectionAttempts));
            String.format("Connection attempt #%s has failed", Long.valueOf(mNumOfConnectionAttempts));
            showNextFragmentForMode();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void handleConnectionRetry(PinPlusConnectionRetryEvent retryEvent) {
        // Shows the connecting fragment only if it is not already on screen.
        showConnectingFragment();
    }

    public void switchGmxConnectionMode() {
        final ConnectionMode connectionMode;
        // Bluetooth Smart switches to cable. Any other mode, cable or classic, switches to
        // Bluetooth Smart. That choice is refused with a message when LE is missing, and then
        // nothing changes.
        if (getConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
            // switch to cable
            connectionMode = ConnectionMode.CABLE;
        } else {
            // switch to Smart if possible
            connectionMode = ConnectionMode.BLUETOOTH_SMART;
        }
        if (connectionMode == ConnectionMode.BLUETOOTH_SMART && !OSUtils.isBTLECapable(this)) {
            Utils.showMessage(this, getString(R.string.pp_setup_btle_not_available));
        } else {
            mSetupController.setConnectionMode(connectionMode);
            if (getConnectionMode() == ConnectionMode.CABLE) {
                // enable cable detection since we are waiting for a connection now.
                mReaderLibManager.installHotPlugListener();
            } else {
                // Cable detection is turned off once the mode is no longer cable.
                mReaderLibManager.clearHotPlugListener();
            }
            // The sequence index and both counters restart for the new mode. Example for Smart
            // with a GMX reader: index 0, the first failure shows Support, and the next failure
            // finishes.
            resetFragmentCounter();
            mNumOfConnectionAttempts = 0;
            mNumOfBluetoothScans = 0;
            showIntroForModeSwitch();
        }
    }

    /**
     * fetches new configurations for speed negotiation, starts speed negotation...
     */
    private void doManchesterSpeedNegotation() {
        // Only fetches the configuration; negotiation itself starts in the success callback.
        fetchManchesterConfigurations();
    }

    /**
     * fetches manchester bps setting configurations from the backend
     */
    private void fetchManchesterConfigurations() {
        final String url = getString(R.string.url_manchester_speed_configurations);
        mSpeedNegotiationController.fetchConfigurations(url, new NetworkUtils.DownloadTask.Callback() {

            @Override
            public void onSuccess(String result) {
                SpeedNegotiationConfigurations.Configuration configs;
                try {
                    // Parses the JSON into configurations and picks the one for this device. A
                    // parse error goes through onError, which ends setup like a failed
                    // negotiation.
                    configs = SpeedNegotiationController.getConfigurationForDevice(JsonHelperFactory.getParser().parseModel(result, SpeedNegotiationConfigurations.class));
                } catch (JsonParsingException e) {
                    onError();
                    return;
                }

                // show negotiation fragment
                final int durationMinutes = SpeedNegotiationController.getDurationForConfigMinutes(configs);
                showFragment(PinPlusSpeedNegotiationFragment.newInstance(durationMinutes), false);

                // forget device first
                mSetupController.forgetDevice();

                // start speed negotiation
                mSpeedNegotiationController.startNegotiation(configs);
            }

            @Override
            public void onError() {
                // Feeds a synthetic failed result into the bus handler, so a fetch error, a cancel
                // or a parse error all finish with RESULT_OK.
                handleSpeedNegotiationResult(new SpeedNegotiationController.ResultEvent(false));
            }

            @Override
            public void onCancelled() {
                onError();
            }
        });
    }

    /**
     * Checks for a new firmware update and then calls handlePinPlusConnectionSuccess
     *
     * @param deviceInfo the device info of the connected PIN+, including its firmware version
     */
    private void checkForFirmwareUpdates(CardReaderDeviceInfo deviceInfo) {
        // A version of -1 means the version is unknown, and the check refuses to continue.
        if (deviceInfo.getFirmwareVersionInt().intValue() == -1) {
            // should not happen
            throw new IllegalStateException("Firmware version can not be determined");
        }

        // removeDialog in both callbacks dismisses this dialog and drops the cached one, so the
        // next showDialog builds a fresh dialog.
        showDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);
        mPinPlusFirmwareUpdateController.checkForFirmwareUpdate(new PinPlusFirmwareUpdateController.OnFirmwareInfoResult() {

            @Override
            public void onFirmwareUpdateFound(FirmwareInfo info) {
                removeDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);

                // dont notify about updates after setup
                FirmwareUpdateInfoModel.Instance().setUserWasNotified(true);

                // In update mode the download starts at once. Otherwise the confirmation dialog is
                // shown over the success fragment, so setup completes even if the user picks
                // Later.
                if (mIsFirmwareUpdateMode) {
                    startFirmwareDownload();
                } else {
                    showDialog(DIALOG_CONFIRM_FIRMWARE_UPDATE);
                    handlePinPlusConnectionSuccess();
                }
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                removeDialog(DIALOG_CHECKING_FOR_FIRMWARE_UPDATE);
                handlePinPlusConnectionSuccess();
            }
        }, deviceInfo);
    }

    private void showNextFragmentForMode() {
        // Only the three modes shown have sequences; for NOT_SET nothing happens.
        switch (getConnectionMode()) {
            case BLUETOOTH_SMART:
                if (getReaderType() == ReaderType.PINPLUS_AIR) {
                    showNextFragment(FRAGMENTS_BT_SMART_AIR);
                } else {
                    showNextFragment(FRAGMENTS_BT_SMART_GMX);
                }
                break;
            case BLUETOOTH_CLASSIC:
                showNextFragment(FRAGMENTS_BT_CLASSIC);
                break;
            case CABLE:
                showNextFragment(FRAGMENTS_GMX_CABLE);
                break;
        }
    }


    @Subscribe
    public void handleSpeedNegotiationResult(SpeedNegotiationController.ResultEvent resultEvent) {

        // Success continues with the firmware check, using the device info the controller kept
        // from the connection. Failure finishes with RESULT_OK through finish() rather than
        // cleanAndFinish, so the pairing receiver is released in onDestroy.
        if (resultEvent.isSuccessful()) {
            checkForFirmwareUpdates(mSetupController.getCardReaderDeviceInfo());
        } else {
            // finish setup
            setResult(RESULT_OK);
            finish();
        }
    }

    @Subscribe
    public void handleBtClassicAirPairingFailedEvent(PinPlusBtClassicAirPairingFailedEvent pairingFailedEvent) {
        // Only shows a message; the current fragment and scan state stay as they are.
        Utils.showMessage(this, "Pairing request was denied. Please try again and accept the pairing request to continue");
    }

    /**
     * show the next fragment for the given array and increment our fragment index
     *
     * @param fragments a sequence fragments
     */
    private void showNextFragment(Class[] fragments) {
        // The index is read first and then incremented. Example for Bluetooth Classic (length 2):
        // index 0 shows PowerOn, index 1 shows Support, and index 2 calls cleanAndFinish.
        if (mFragmentIndex == fragments.length) {
            cleanAndFinish();
        } else {
            showSetupFragment(fragments[mFragmentIndex++].getName());
        }
    }

    public void showSetupFragment(String classname) {
        // Builds the fragment by class name with no arguments, then fades it in.
        final Fragment newFragment = Fragment.instantiate(this, classname);
        fadeInFragment(newFragment);
    }

    /**
     * @throws IllegalArgumentException if no valid connection mode has been set.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startDeviceDiscovery() {
        // don't show scan fragment for cable
        if (getConnectionMode() != ConnectionMode.CABLE && !mIsFirmwareUpdateMode) {

            showSetupFragment(PinPlusBtScanFragment.class.getName());

            if (!OSUtils.isBluetoothEnabled()) {
                // Bluetooth is not enabled. Request to start from system.
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 is matched in onActivityResult, which restarts discovery when the
                // result is OK.
                startActivityForResult(enableBtIntent, 1);
                // this will start the BT scan after user returns from bt setting with result OK
                return;
            }

            if (getConnectionMode() == ConnectionMode.BLUETOOTH_CLASSIC) {
                // init classic controller if not done yet
                if (mSetupController.getPinPlusBTClassicDiscoveryController() == null) {
                    mSetupController.setPinPlusBTClassicDiscoveryController(new PinPlusBTClassicDiscoveryController(this));
                }
            } else {
                // init smart controller if not done yet
                if (mSetupController.getPinPlusBTSmartDiscoveryController() == null) {
                    mSetupController.setPinPlusBTSmartDiscoveryController(PinPlusBTSmartDiscoveryController.getInstance());
                }
            }
        } else {
            // skip scan screen for cable
            showConnectingFragment();
        }

        // Bluetooth modes count scans and cable counts connection attempts. These are the numbers
        // reported in the scan and setup tracking events.
        switch (getConnectionMode()) {
            case BLUETOOTH_SMART:
            case BLUETOOTH_CLASSIC:
                mNumOfBluetoothScans++;
                break;
            case CABLE:
                mNumOfConnectionAttempts++;
                break;
            default:
                throw new IllegalArgumentException("Illegal Argument: ConnectionMode " + getConnectionMode());
        }

        // Results come back as PinPlusBluetoothScanResultEvent or PinPlusConnectionResultEvent
        // through the bus.
        mSetupController.startDeviceScan(getReaderType(), getConnectionMode(), mIsFirmwareUpdateMode);
    }

    public void onSetupSuccessful() {
        // The device is forgotten unless this activity was started for a result by
        // CheckoutAPIDrivenPageActivity. cleanAndFinish applies the same condition again in its
        // abort callback.
        setResult(RESULT_OK);

        if (!isCalledFromCheckout()) {
            mSetupController.forgetDevice();
        }

        cleanAndFinish();
    }

    private boolean isCalledFromCheckout() {
        // getCallingActivity is null when the activity was not started for a result, and that
        // counts as not from checkout.
        return (getCallingActivity() != null && getCallingActivity().getClassName().equals(CheckoutAPIDrivenPageActivity.class.getName()));
    }

    /**
     * Called by activities started with startActivityForResult()
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 1 is REQUEST_ENABLE_BT
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Once Bluetooth is on, discovery runs again and now passes the enabled check. A
                // refusal is handled like a back press, which ends setup.
                startDeviceDiscovery();
            } else {
                // Bluetooth was not enabled in the system settings
                onBackPressed();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Once leaving has started, further presses are ignored. A confirmation dialog answered
        // with No leaves back working.
        if (mIsAlreadyBackPressed) {
            return;
        }

        // During a firmware upload or speed negotiation, back only asks for confirmation and does
        // not set the flag.
        final Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            if (currentFragment instanceof PinPlusFirmwareUploadOngoingFragment) {
                showConfirmCancelFWUpdateDialog();
                return;
            } else if (currentFragment instanceof PinPlusSpeedNegotiationFragment) {
                showConfirmCancelSpeedNegotiationDialog();
                return;
            }
        }

        mIsAlreadyBackPressed = true;
        cleanAndFinish();
    }

    /**
     * Unregisters the pairing receiver, aborts the bluetooth scan and finishes
     */
    private void cleanAndFinish() {
        // Order: release the receiver, clean up the firmware controller, then abort the scan.
        // finish() happens only in the abort callback, so the activity stays open until the
        // controller reports the scan aborted.
        if (mBluetoothPairingReceiver != null) {
            unregisterReceiver(mBluetoothPairingReceiver);
            mBluetoothPairingReceiver = null;
        }

        mPinPlusFirmwareUpdateController.cleanup();

        mSetupController.abortBtScan(new PinPlusBTSmartDiscoveryController.ScanAbortListener() {
            @Override
            public void onScanAborted() {
                // The controller is destroyed and, unless called from checkout, the device is
                // forgotten before finishing.
                mSetupController.destroy();

                if (!isCalledFromCheckout()) {
                    mSetupController.forgetDevice();
                }

                finish();
            }
        });
    }

    private void showConfirmCancelSpeedNegotiationDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.pp_setup_cancel_negotiation)
                .setPositiveButton(getResources().getText(R.string.L10N_Yes), new DialogInterface.OnClickListener() {
                    // Yes cancels the configuration download and aborts the negotiation. No only
                    // closes the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        mSpeedNegotiationController.cancelDownload();
                        mSpeedNegotiationController.abort();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.L10N_No), null)
                .create()
                .show();
    }

    public void showConfirmCancelFWUpdateDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sumup_pp_setup_firmware_cancel_sure)
                .setPositiveButton(getResources().getText(R.string.L10N_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes asks the controller to cancel the update. No only closes the dialog.
                        mPinPlusFirmwareUpdateController.cancelFirmwareUpdate();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.L10N_No), null)
                .create()
                .show();
    }


    public void onBtSmartDeviceSelected(ScannedPinPlusBluetoothDevice device) {
        showConnectingFragment();

        // Each selected Smart device counts as one connection attempt. That count is reported on
        // success or failure.
        mNumOfConnectionAttempts++;

        // The bonding receiver is registered only for AIR devices, and only once, because the null
        // check prevents a second registration.
        if (device.isAirPin() && mBluetoothPairingReceiver == null) {
            initBondingReceiver();
        }

        mSetupController.onBtSmartDeviceSelected(device);
    }

    public void onBtClassicAirSelected(ScannedPinPlusBluetoothDevice device) {
        // Unlike the Smart path, this counts no attempt and registers no bonding receiver.
        showConnectingFragment();

        mSetupController.onBtClassicAirSelected(device);
    }

    public void showConnectingFragment() {
        // connecting fragment could already be visible here
        final Fragment currentFragment = getCurrentFragment();
        // The check compares the exact class, so only a PinPlusConnectFragment itself prevents it
        // from being shown again.
        if (currentFragment == null || !currentFragment.getClass().equals(PinPlusConnectFragment.class)) {
            showSetupFragment(PinPlusConnectFragment.class.getName());
        }
    }

    /**
     * Shows the downloading dialog, then starts the download and immediately puts the upload
     * fragment behind the dialog. On success the upload starts, and its result arrives as
     * PinPlusFirmwareUpdateResultEvent. A download failure is mapped to FW_DOWNLOAD_FAILED.
     */
    public void startFirmwareDownload() {
        showDialog(DIALOG_DOWNLOADING_FIRMWARE);

        mPinPlusFirmwareUpdateController.startFirmwareDownload(new PinPlusFirmwareUpdateController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadSucceeded() {
                removeDialog(DIALOG_DOWNLOADING_FIRMWARE);
                mPinPlusFirmwareUpdateController.startFirmwareUpload();
            }

            @Override
            public void onFirmwareDownloadFailed() {
                removeDialog(DIALOG_DOWNLOADING_FIRMWARE);
                onFirmwareUpdateResult(PinPlusResultEvent.Result.FW_DOWNLOAD_FAILED);
            }
        });

        showSetupFragment(PinPlusFirmwareUploadOngoingFragment.class.getName());
    }

    private void handlePinPlusConnectionSuccess() {
        // Reports the connection attempt count, then shows the success fragment with the reader's
        // firmware version string under "firmware_version".
        mTracker.compatibilityEvent("setup_successful", Long.valueOf(mNumOfConnectionAttempts));

        // show success fragment
        final Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("firmware_version", mSetupController.getCardReaderDeviceInfo().getFirmwareVersionString());
        final PinPlusConnectionSuccessFragment pinPlusConnectionSuccessFragment = new PinPlusConnectionSuccessFragment();
        pinPlusConnectionSuccessFragment.setArguments(fragmentArguments);
        fadeInFragment(pinPlusConnectionSuccessFragment);
    }

    public void retryUpdate() {
        // Starts the upload again without downloading, reusing the firmware the controller already
        // holds. Over cable, the block size is set to 100 before the upload.
        showSetupFragment(PinPlusFirmwareUploadOngoingFragment.class.getName());
        if (getConnectionMode() == ConnectionMode.CABLE) {
            // use a small block size when retrying over cable
            mPinPlusFirmwareUpdateController.setLoadFileBlockSize(100);
        }
        mPinPlusFirmwareUpdateController.startFirmwareUpload();
    }

    @Subscribe
    public void handleFirmwareUpdateResult(PinPlusFirmwareUpdateResultEvent resultEvent) {
        //debug
        StringBuilder sb = new StringBuilder();
        sb.append("handleFirmwareUpdateResult: ");
        sb.append(resultEvent);

        onFirmwareUpdateResult(resultEvent.getResult());
    }


    /**
     * Every result path sends one tracking event with the current mode. On success the index
     * resets and the connection is requested again. For legacy audio firmware on cable, update
     * mode turns off, so the next connection runs speed negotiation if Manchester is selected.
     * Otherwise update mode turns on, so the reconnect skips the scan screen and negotiation and
     * downloads any further update directly.
     */
    private void onFirmwareUpdateResult(PinPlusResultEvent.Result result) {
        final String event;
        switch (result) {
            case SUCCESS:
                if (getConnectionMode() == ConnectionMode.CABLE && mSetupController.isLegacyAudioFirmware()) {
                    // we are currently on legacy firmware running a self update.
                    // switching back to manchester mode and restarting speed negotiation and fw update afterward
                    mIsFirmwareUpdateMode = false;
                    event = "fw_update_successful_to_man";
                } else {
                    event = "fw_update_successful";
                    mIsFirmwareUpdateMode = true;
                }

                resetFragmentCounter();
                handleConnectionRequest();
                break;
            case CANCELLED:
                event = "fw_update_cancelled";
                showSetupFragment(PinPlusFirmwareUploadCancelledFragment.class.getName());
                break;
            case FW_DOWNLOAD_FAILED:
                event = "fw_download_failed";
                showSetupFragment(PinPlusFirmwareUploadFailedFragment.class.getName());
                break;
            default:
                event = "fw_update_failed";
                // error result. show error screen
                showSetupFragment(PinPlusFirmwareUploadFailedFragment.class.getName());
                break;
        }
        mTracker.pinPlusEvent(event, getConnectionMode());
    }

    public ReaderType getReaderType() {
        // The activity keeps no copy of its own; the setup controller holds the reader type and
        // mode.
        return mSetupController.getReaderType();
    }

    public void setReaderType(ReaderType readerType) {
        mSetupController.setReaderType(readerType);
    }

    public ConnectionMode getConnectionMode() {
        return mSetupController.getConnectionMode();
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        mSetupController.setConnectionMode(connectionMode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActivityPaused = true;
    }

    /**
     * Bonded shows the connect fragment and bonding shows the pairing fragment. A drop from
     * bonding to none is logged as a failed bond. ACTION_STATE_CHANGED is in the filter but has no
     * case, so those broadcasts are ignored. The receiver must be unregistered, which
     * cleanAndFinish and onDestroy do.
     */
    private void initBondingReceiver() {
        mBluetoothPairingReceiver = new BroadcastReceiver() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final Bundle bundle = intent.getExtras();

                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        final BluetoothDevice device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        final int prevBondState = bundle.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        final int newBondState = bundle.getInt(BluetoothDevice.EXTRA_BOND_STATE);

                        switch (newBondState) {
                            case BluetoothDevice.BOND_BONDED:
                                new StringBuilder("Bonded to ").append(device.getName());
                                showSetupFragment(PinPlusConnectFragment.class.getName());
                                mTracker.compatibilityEvent("bonding_successful");
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                new StringBuilder("Bonding to ").append(device.getName());
                                showSetupFragment(PinPlusBtPairingFragment.class.getName());
                                break;
                            case BluetoothDevice.BOND_NONE:
                                // BOND_NONE counts as a failure only after BOND_BONDING. Any other
                                // transition to none is ignored.
                                if (prevBondState == BluetoothDevice.BOND_BONDING) {
                                    Log.w("Bonding failed with " + device.getName());
                                    mTracker.compatibilityEvent("bonding_failed");
                                }
                                break;
                        }
                        break;
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                        // BluetoothDevice.ACTION_PAIRING_REQUEST is called for background pairing requests.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // After 500 ms, a toast pointing to the notification bar is shown if the
                        // activity has not been paused in the meantime.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Timeout before checking because the activity gets paused before the notification is shown
                                if (!mIsActivityPaused) {
                                    mTracker.event("debug", "air_pairing_background");
                                    Toast.makeText(PinPlusSetupActivity.this, R.string.sumup_pairing_in_notification_bar, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, 500);
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // ACTION_PAIRING_REQUEST is only added on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }

        registerReceiver(mBluetoothPairingReceiver, filter);
    }
}
