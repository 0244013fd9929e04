package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.json.JSONObject;

/**
 * RPC action used to start the transaction processing.
 * This includes information about the status of the Reader.
 */
public class rpcActionStartEmvFlow extends rpcActionEmvBase {

    public rpcActionStartEmvFlow(final CheckoutResponseData data,
                                 final ReaderResponse protectedModeState,
                                 final CardReaderDeviceInfo deviceInfo) {
        // No tx_id: this action starts the flow, so it sends only reader and checkout data.
        super("start");

        addReaderStart(protectedModeState, deviceInfo);

        addCheckoutInfo(data);
    }

    private void addCheckoutInfo(final CheckoutResponseData data) {

        final JSONObject checkout = new JSONObject();

        // Only the app and id are copied from the checkout data.
        jsonUtil.setString(checkout, "app", data.getApp());
        jsonUtil.setString(checkout, "id", data.getId());

        addKV("checkout", checkout);
    }

    /**
     * Creates a reader object and adds data to it.
     * This data represents the reader's current state.
     */
    protected void addReaderStart(final ReaderResponse protectedMode,
                                  final CardReaderDeviceInfo deviceInfo) {

        final JSONObject reader = createReaderInfo(deviceInfo);

        // Protected mode state is optional. When it is null the key is omitted and the reader
        // object keeps only the device info.
        if (protectedMode != null) {
            jsonUtil.setString(reader, "enter_protected_mode", protectedMode.getBase64String());
        }

        addKV(PARAM_READER, reader);
    }
}
