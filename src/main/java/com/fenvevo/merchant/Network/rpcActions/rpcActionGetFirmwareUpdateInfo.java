/*
 * Asks the reader API for firmware update information, sending the card reader description built
 * by createReaderInfo.
 */
package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONObject;

public class rpcActionGetFirmwareUpdateInfo extends rpcAction {

    private static final String sCommand = "get_firmware_update";

    public rpcActionGetFirmwareUpdateInfo(CardReaderDeviceInfo deviceInfo) {
        super(sCommand, "reader");
        // A null deviceInfo yields an empty reader object, and an unknown connection mode throws
        // from this constructor.
        JSONObject readerInfos = createReaderInfo(deviceInfo);
        addKV("reader", readerInfos);
    }

    @Override
    public Class getEventClass() {
        return rpcEventGetFirmwareUpdateInfo.class;
    }

}
