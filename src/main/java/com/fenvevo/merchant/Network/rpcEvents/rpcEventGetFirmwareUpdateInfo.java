/*
 * Parses the result object into a FirmwareInfo model when the reply carries no error.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

public class rpcEventGetFirmwareUpdateInfo extends rpcEvent {

    public rpcEventGetFirmwareUpdateInfo(final JSONObject jo) {
        super(jo);
    }

    public FirmwareInfo getFirmwareInfo() {
        // Null both for an error reply and for a failed parse; the failure is only printed as a
        // stack trace, so callers can't tell the two apart.
        FirmwareInfo firmwareInfo = null;

        if (!isError()) {
            try {
                firmwareInfo = JsonHelperFactory.getParser().parse(getResultObject(), FirmwareInfo.class);
            } catch (JsonParsingException e) {
                e.printStackTrace();
            }
        }

        return firmwareInfo;
    }
}
