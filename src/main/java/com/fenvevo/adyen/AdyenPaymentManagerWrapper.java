/*
 * Forwards each AdyenClient call to a replaceable delegate, so a reference handed out once keeps
 * working after setPaymentClient swaps in a newer client.
 */
package com.fenvevo.adyen;

import android.content.Context;

import java.util.List;

/**
 * This class wraps an {@link AdyenClient} so that the instance handed out to clients always
 * delegates to the latest registered {@link AdyenClient}.
 * <p/>
 */
class AdyenPaymentManagerWrapper implements AdyenClient
{
    /**
     * Volatile, so a client set by setPaymentClient on one thread is seen by calls made on
     * another.
     */
    private volatile AdyenClient paymentClient;

    AdyenPaymentManagerWrapper(AdyenClient paymentClient)
    {
        this.paymentClient = paymentClient;
    }

    @Override
    public void setDefaultDevice(String deviceAddress,
            DefaultDeviceSelectionListener onDefaultDeviceSelectionListener)
    {
        this.paymentClient.setDefaultDevice(deviceAddress, onDefaultDeviceSelectionListener);
    }

    @Override
    public String getAddressDefaultDevice()
    {
        return paymentClient.getAddressDefaultDevice();
    }

    @Override
    public void prepareDevice(String deviceAddress,
            DevicePreparationListener devicePreparationListener)
    {
        this.paymentClient.prepareDevice(deviceAddress, devicePreparationListener);
    }

    @Override
    public List<MiuraTerminal> getPairedDevices()
    {
        return paymentClient.getPairedDevices();
    }

    @Override
    public PaymentTask createPaymentTask(PaymentRequest paymentRequest, String deviceAddress)
    {
        return paymentClient.createPaymentTask(paymentRequest, deviceAddress);
    }

    @Override
    public void logout(Context context)
    {
        paymentClient.logout(context);
    }

    @Override
    public boolean isDevicePrepared(String deviceId)
    {
        // Checked here as well, so a null ID throws before the delegate is read.
        if (deviceId == null)
        {
            throw new IllegalArgumentException("Device id can not be null");
        }
        return paymentClient.isDevicePrepared(deviceId);
    }

    @Override
    public void clearPairedMiuraDevices()
    {
        paymentClient.clearPairedMiuraDevices();
    }

    /**
     * Each forwarding method reads the field once, so a call already in progress finishes on the
     * client it started with.
     */
    void setPaymentClient(AdyenClient paymentClient)
    {
        this.paymentClient = paymentClient;
    }

}
