/*
 * Helpers for the card reader: restart a Bluetooth Smart scan for the stored reader address,
 * cancel a running scan, ask the firmware endpoint whether a connected reader needs an update, and
 * decide whether reader setup is still needed. Firmware answers are recorded in the shared
 * FirmwareUpdateInfoModel singleton. The setup check reads the user preferences held by CoreState.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;

public class PinPlusReaderHelper {

    public PinPlusReaderHelper() {
    }

    /**
     * Starts a new scan on the shared discovery controller, passing the current reader type and
     * the GMX Bluetooth Smart address saved in user preferences.
     */
    public void startPinPlusBTRescan() {
        String deviceAddress = CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress();
        PinPlusBTSmartDiscoveryController.getInstance().startScan(
                CoreState.getReaderType(),
                deviceAddress);
    }

    /**
     * Delegates to the controller's static abort and hands the listener over unchanged.
     */
    public void abortBTScan(PinPlusBTSmartDiscoveryController.ScanAbortListener listener) {
        PinPlusBTSmartDiscoveryController.abortScan(listener);
    }

    /**
     * When the model says no check is due, no request is sent; if a mandatory update deadline is
     * close, the notified flag is cleared so the user can be told again. Otherwise a firmware-info
     * request for this device is posted, and its answer is recorded per device.
     */
    public static void checkForFirmwareUpdates(final CardReaderDeviceInfo deviceInfo) {
        if (!FirmwareUpdateInfoModel.Instance().shouldCheckForUpdates(deviceInfo)) {
            if (FirmwareUpdateInfoModel.Instance().isMandatoryDeadlineSoon()) {
                FirmwareUpdateInfoModel.Instance().setUserWasNotified(false);
            }
            return;
        }

        rpcActionGetFirmwareUpdateInfo action = new rpcActionGetFirmwareUpdateInfo(deviceInfo);
        // Points the action at the URL resolved for the reader firmware API before it is posted.
        EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW_READER_FW);
        rpcManager.Instance().postAction(action, new RpcEventProgressHelper.ResponseHandler<rpcEventGetFirmwareUpdateInfo>() {
            @Override
            public void onSuccess(rpcEventGetFirmwareUpdateInfo event) {
                // An up-to-date answer marks the device as having no update; any other answer
                // stores the returned firmware info against this device.
                if (event.getFirmwareInfo().isUpToDate()) {
                    FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
                } else {
                    FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, event.getFirmwareInfo());
                }
            }

            // Overriding this replaces the default toast that ResponseHandler shows before calling
            // onError.
            @Override
            public void showErrorMessage(rpcEvent event) {
                // errors are only logged in onError, not shown to the user
            }


            @Override
            public void onError(rpcEvent event) {
                Log.e("Error accessing firmware update API", event.getErrorMessage());
            }
        });
    }

    /**
     * GMX needs setup while its connection mode is still NOT_SET. Air needs setup when no address
     * is stored for its chosen transport: the Bluetooth Smart address in that mode, otherwise the
     * Classic address. With neither reader selected, the result is false.
     */
    public static boolean isSetupRequired() {
        if (CoreState.isPinPlusGMXSelected()) {
            return CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.NOT_SET;
        } else if (CoreState.isPinPlusAirSelected()) {
            if (CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode() == ConnectionMode.BLUETOOTH_SMART) {
                return CoreState.Instance().getUserPreferences().getPinPlusAirBtSmartAddress() == null;
            } else {
                return CoreState.Instance().getUserPreferences().getPinPlusAirBtClassicAddress() == null;
            }
        }

        return false;
    }

}
