/*
 * Announces that a card reader device is ready and carries that device for subscribers. A null
 * device is accepted, and getDevice() then writes an error to the log before returning null.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.legacyEvents.LocalEvent;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class CardReaderReadyEvent extends LocalEvent {
    protected final CardReaderDevice mDevice;

    public CardReaderReadyEvent(final CardReaderDevice device) {
        mDevice = device;
    }

    public CardReaderDevice getDevice() {
        if (mDevice != null) {
            final StringBuilder sb = new StringBuilder("Device ready: \n");
            sb.append(mDevice.getDeviceInfo());
        } else {
            Log.e("No device connected");
        }
        return mDevice;
    }

}
