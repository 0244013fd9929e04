/*
 * Checks a terminal's network link. connectDevice polls the device's connection state up to five
 * times and broadcasts its progress locally, while isActive probes the terminal's service URL.
 */
package com.adyen.library.real;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

/**
 * handle Wifi connections
 */
public class WifiConnection {

    private static final String tag = "example-lib-" + WifiConnection.class.getSimpleName();
    private static final int CONNECTION_RETRY_COUNT = 5;

    //
    // public API
    //

    public static void connectDevice(DeviceInfo device, Context context) {
        // A fresh intent is made for each status, so each broadcast keeps its own status.
        Intent intent = new Intent("terminalConnectionStatus");

        // Each pass broadcasts CONNECTING, then either CONNECTED and returns, or CONNECTING_FAILED
        // and waits 500 ms. The pause also follows the fifth failure, so DISCONNECTED comes after
        // about 2.5 s of sleeping.
        for (int i = 0; i < CONNECTION_RETRY_COUNT; i++) {
            intent = new Intent("terminalConnectionStatus").putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            if (device.isConnected()) {
                intent = new Intent("terminalConnectionStatus").putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                return;
            } else {
                intent = new Intent("terminalConnectionStatus").putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING_FAILED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            try {
                // An interruption is logged and the next pass starts at once.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogDiagnose.error(tag, "", e, true);
            }
        }

        intent = new Intent("terminalConnectionStatus").putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISCONNECTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isActive(DeviceInfo device, Context context) {
        DevicePreferences devicePreferences = new DevicePreferences(context);
        String protocolVersion = devicePreferences.getApiVersion();
        // The stored API version selects the service URL, with "v10" when none is stored.
        if (Text.isEmpty(protocolVersion)) {
            protocolVersion = "v10";
        }

        String testUrl = device.getServiceUrl(protocolVersion);

        return UrlPostClient.checkUrl(testUrl, true);
    }
}
