package com.adyen.library.callbacks;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;

/**
 * Follows the link to the default terminal. onStatusChanged is told every change, also when there
 * is no default device (deviceInfo is then null).
 */
public interface TerminalConnectionListener {

    void onConnected(DeviceInfo deviceInfo);

    void onDisconnected(DeviceInfo deviceInfo);

    void onConnecting(DeviceInfo deviceInfo, int retryCounter);

    void onConnectingFailed(DeviceInfo deviceInfo, String message);

    void onStatusChanged(TerminalConnectionStatus status, DeviceInfo deviceInfo, String message);
}
