/*
 * Connection outcome that adds reader device info to the result held by PinPlusResultEvent. Its
 * toString shows only the device info, not the result.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * Reader events.
 */
public class PinPlusConnectionResultEvent extends PinPlusResultEvent {

    private final CardReaderDeviceInfo mDeviceInfo;

    public PinPlusConnectionResultEvent(Result result, CardReaderDeviceInfo deviceInfo) {
        super(result);
        mDeviceInfo = deviceInfo;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public String toString() {
        return "PinPlusConnectionResultEvent{" + getDeviceInfo() + "\'}";
    }
}
