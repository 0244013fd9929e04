package com.fenvevo.adyen;

import android.content.Context;

import java.util.List;

/**
 * Implementations work with Miura readers that are addressed by MAC address. Every device-specific
 * call below takes that address as a String rather than a MiuraTerminal.
 */
public interface AdyenClient {

    /**
     * Callback interface to return the result of Miura device selection operation.
     */
    interface DefaultDeviceSelectionListener {
        /**
         * Carries no value. The selected address can be read back through getAddressDefaultDevice.
         */
        void onComplete();
        /**
         * Failure arrives as plain text, not as an AdyenError, so no Status is available here.
         */
        void onError(String error);
    }

    /**
     * Get the list of paired Miura devices.
     */
    List<MiuraTerminal> getPairedDevices();

    /**
     * Remove app pairing with Miura devices.
     */
    void clearPairedMiuraDevices();

    /**
     * Select the Miura device with the given MAC address as the default device.
     *
     * @param deviceAddress MAC address of the Miura device
     * @param listener      receives the result of the selection
     */
    void setDefaultDevice(String deviceAddress, DefaultDeviceSelectionListener listener);

    /**
     * Returns MAC address of default device if set.
     */
    String getAddressDefaultDevice();

    /**
     * Returns whether the device has been prepared.
     *
     * @param deviceAddress MAC address of the Miura device
     */
    boolean isDevicePrepared(String deviceAddress);

    /**
     * The final modifier does not bind implementations.
     */
    void logout(final Context context);

    /**
     * Returns {@link PaymentTask} instance that handles payment execution.
     *
     * @param paymentRequest
     * @param deviceAddress
     */
    PaymentTask createPaymentTask(PaymentRequest paymentRequest, String deviceAddress);

    /**
     * Prepares the Miura device with the given address.
     *
     * @param deviceAddress MAC address of the Miura device
     * @param callback      receives the result of the preparation
     */
    void prepareDevice(String deviceAddress, DevicePreparationListener callback);
}
