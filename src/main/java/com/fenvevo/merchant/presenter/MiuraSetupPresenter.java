/*
 * Guides the user through choosing or pairing a Bluetooth payment terminal and making it the
 * default device. init either shows the paired terminals, with the default first, or starts
 * discovery. Discovery logs in to the Adyen library with the user's credentials and then scans; a
 * newly paired device is prepared through AdyenLibManager with one retry, after which its bond is
 * removed and an error is shown. Every step reports back through MiuraSetupDeviceUI, and a count
 * of discovery attempts decides when a failed pairing is shown as a recoverable error.
 */
package com.fenvevo.merchant.presenter;

import android.bluetooth.BluetoothDevice;

import com.fenvevo.adyen.AdyenClient;
import com.fenvevo.adyen.AdyenError;
import com.fenvevo.adyen.DevicePreparationListener;
import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.controllers.MiuraBTClassicDiscoveryController;
import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.merchant.util.LoginUtils;
import com.fenvevo.merchant.util.MiuraBluetoothDeviceUtils;
import com.fenvevo.merchant.util.OSUtils;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Presents the steps to set up an Adyen device: listing the paired terminals or discovering and pairing
 * a new one, then preparing it with a single retry on failure.
 */
public class MiuraSetupPresenter {
    /**
     * Compared with the attempt count when pairing fails: failures on attempts 1 and 2 call
     * showNoDeviceFound, and the failure on attempt 3 calls showRecoverableError.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 3;
    MiuraSetupDeviceUI mMiuraSetupDeviceUI;
    @Inject
    MiuraBTClassicDiscoveryController mMiuraBTClassicDiscoveryController;
    @Inject
    AdyenLibManager mAdyenLibManager;
    @Inject
    UserModel mUserModel;
    /**
     * When true, a successful default selection ends on the success screen instead of a refreshed
     * list.
     */
    private boolean mIsCalledFromCheckout;
    private int mNumOfConnectionAttempts;
    private ArrayList<MiuraTerminal> mPairedTerminalList;
    /**
     * Set on each successful pairing and cleared on the first preparation error, so each paired
     * device gets exactly one extra preparation attempt.
     */
    private boolean mShouldRetryPreparation;

    public MiuraSetupPresenter(MiuraSetupDeviceUI miuraSetupDeviceUI, boolean isCalledFromCheckout) {
        CoreState.Instance().inject(this);
        mMiuraSetupDeviceUI = miuraSetupDeviceUI;
        mIsCalledFromCheckout = isCalledFromCheckout;
    }

    public void init() {
        if (!OSUtils.isBluetoothEnabled()) {
            mMiuraSetupDeviceUI.requestBluetoothPermission();
        } else {
            mPairedTerminalList = (ArrayList<MiuraTerminal>) mAdyenLibManager.getPairedDevices();
            // A null or empty list means nothing is paired yet, so discovery starts at once.
            if (mPairedTerminalList == null || mPairedTerminalList.size() == 0) {
                startDeviceDiscovery();
            } else {
                sortPairedDeviceList();
                mMiuraSetupDeviceUI.showPairedDeviceList(mPairedTerminalList);
            }
        }
    }

    public void attemptConnection(boolean firstTry) {
        // Only a first try resets the count. Retries keep counting, so the third failed pairing
        // reaches MAX_CONNECTION_ATTEMPTS.
        if (firstTry) {
            mNumOfConnectionAttempts = 0;
        }

        startDeviceDiscovery();
    }

    public void setDefaultDevice(String addressOfTheNewDefaultDevice,
            AdyenClient.DefaultDeviceSelectionListener listener) {
        mAdyenLibManager.setDefaultDevice(addressOfTheNewDefaultDevice, listener);
    }

    public void onSetDefaultSuccessful() {
        // When opened from checkout, setup is done once a default is chosen; otherwise the list
        // stays on screen.
        if (mIsCalledFromCheckout) {
            mMiuraSetupDeviceUI.showSetupSuccessful();
        } else {
            // Re-sorting moves the new default to the front and updates every terminal's default
            // flag before the list is shown again.
            sortPairedDeviceList();
            mMiuraSetupDeviceUI.updatePairedDeviceList(mPairedTerminalList);
        }
    }

    public void forgetDevice(String nameOfTheDeviceToForget) {
        // Remove bond for device and drop it from the list
        for (int i = 0; i < mPairedTerminalList.size(); i++) {
            // Needs the list loaded by init. Only the first terminal with a matching name is
            // unbonded and removed, and the break also stops the loop from reading shifted indices
            // after the removal.
            if (mPairedTerminalList.get(i).getName().equals(nameOfTheDeviceToForget)) {
                BluetoothDevice device = MiuraBluetoothDeviceUtils.getBluetoothDeviceByAddress(mPairedTerminalList.get(i)
                        .getAddress());
                MiuraBluetoothDeviceUtils.removeBond(device);
                mPairedTerminalList.remove(i);
                break;
            }
        }

        // Forgetting the last terminal leaves nothing to choose, so discovery starts again.
        if (mPairedTerminalList.size() == 0) {
            startDeviceDiscovery();
        } else {
            sortPairedDeviceList();
            mMiuraSetupDeviceUI.updatePairedDeviceList(mPairedTerminalList);
        }
    }

    public void finish() {
        // Stops the discovery controller before the UI closes the setup.
        mMiuraBTClassicDiscoveryController.finish();
        mMiuraSetupDeviceUI.finishSetup();
    }

    private void startDeviceDiscovery() {
        mMiuraSetupDeviceUI.showBluetoothScanRunning();
        // The count goes up before login, so an attempt whose login fails still counts toward
        // MAX_CONNECTION_ATTEMPTS.
        mNumOfConnectionAttempts++;

        // Log in to the Adyen lib before scanning
        mAdyenLibManager.login(mUserModel.getAdyenCredentials(),
                new AdyenLibManager.LoginCompleteListener() {
                    @Override
                    public void onSuccess() {
                        startScan();
                    }

                    @Override
                    public void onError() {
                        // If login fails, no scan starts; only the login-failed dialog is shown.
                        LoginUtils.showLoginFailedDialog(CoreState.Instance().getContext(), null);
                    }
                });
    }

    private void startScan() {
        mMiuraBTClassicDiscoveryController.startScan(
                new MiuraBTClassicDiscoveryController.PairingStateListener() {
                    @Override
                    public void onPairingSuccessful(BluetoothDevice pairedDevice) {
                        mMiuraSetupDeviceUI.showSetupInProgress();
                        // Enables the single retry for this device before its preparation starts.
                        mShouldRetryPreparation = true;
                        registerDevice(pairedDevice);
                    }

                    @Override
                    public void onPairingConfirmationPending(MiuraTerminal.Type deviceType) {
                        mMiuraSetupDeviceUI.showPairingOnTerminalRequested(deviceType);
                    }

                    @Override
                    public void onPairingFailed() {
                        if (mNumOfConnectionAttempts == MAX_CONNECTION_ATTEMPTS) {
                            mMiuraSetupDeviceUI.showRecoverableError();
                        } else {
                            mMiuraSetupDeviceUI.showNoDeviceFound();
                        }
                    }
                });
    }

    private void registerDevice(final BluetoothDevice pairedDevice) {
        mAdyenLibManager.prepareDevice(pairedDevice.getAddress(), new DevicePreparationListener() {
            @Override
            public void onDone() {
                // Shows success whether or not setup was opened from checkout.
                mMiuraSetupDeviceUI.showSetupSuccessful();
            }

            @Override
            public void onError(AdyenError error) {
                Log.e("showPrepareDevice - onError(): " + error.getMessage());

                // The first error retries the same device with the flag cleared. A second error
                // removes the bond; Bluetooth and network errors are then shown as recoverable,
                // registration and terminal errors as unrecoverable, and any other status is only
                // logged to the backend, with no screen change here.
                if (mShouldRetryPreparation) {
                    LogUtils.sendLogToBackend(
                            "#setup#retrying_prepare_device#status_code#" + error.getStatus() + "#error_message#" +
                                    error.getMessage());
                    mShouldRetryPreparation = false;
                    registerDevice(pairedDevice);
                } else {
                    MiuraBluetoothDeviceUtils.removeBond(pairedDevice);
                    switch (error.getStatus()) {
                        case BTLE_ERROR:
                        case NETWORK_ERROR:
                            mMiuraSetupDeviceUI.showRecoverableError();
                            break;
                        case APP_NOT_REGISTERED_ERROR:
                        case TERMINAL_ERROR:
                            mMiuraSetupDeviceUI.showUnrecoverableError();
                            break;
                        default:
                            AdyenCheckoutHelper.sendLogToBackend("prepareAdyenDeviceFailed", error.getMessage(),
                                                                 new AdyenCheckoutHelper.LogEndpointResponseHandler(
                                                                         error));
                            break;
                    }
                }
            }
        });
    }

    private void sortPairedDeviceList() {
        String defaultAdyenDeviceAddress = mAdyenLibManager.getAddressDefaultDevice();
        ArrayList<MiuraTerminal> sortedList = new ArrayList<>();
        for (MiuraTerminal currentDevice : mPairedTerminalList) {
            String address = currentDevice.getAddress();
            new StringBuilder().append("current device address ").append(address).append(" and name").append(
                    currentDevice.getName());
            // The default terminal is put at the front and the rest keep their order; for example,
            // [A, B, C] with B as the default becomes [B, A, C]. With a null default address,
            // equals never matches and every flag is cleared.
            if (currentDevice.getAddress().equals(defaultAdyenDeviceAddress)) {
                currentDevice.setDefault(true);
                sortedList.add(0, currentDevice);
            } else {
                currentDevice.setDefault(false);
                sortedList.add(currentDevice);
            }
        }
        // The sorted copy replaces the field, so callers must read mPairedTerminalList again after
        // sorting, as the UI calls in this class do.
        mPairedTerminalList = sortedList;
    }

    /**
     * The view the Presenter interfaces with.
     */
    public interface MiuraSetupDeviceUI {
        void requestBluetoothPermission();

        void finishSetup();

        void showSetupInProgress();

        void showSetupSuccessful();

        void showUnrecoverableError();

        void showRecoverableError();

        void showNoDeviceFound();

        void showBluetoothScanRunning();

        void showPairingOnTerminalRequested(MiuraTerminal.Type type);

        void updatePairedDeviceList(ArrayList<MiuraTerminal> pairedDeviceList);

        /**
         * Used by init for the first display; later changes go through updatePairedDeviceList.
         */
        void showPairedDeviceList(ArrayList<MiuraTerminal> pairedDeviceList);
    }
}
