package com.fenvevo.adyen;

/**
 * Result of preparing (boarding and selecting) a terminal.
 */
public interface DevicePreparationListener {

    void onDone();

    void onError(AdyenError error);
}
