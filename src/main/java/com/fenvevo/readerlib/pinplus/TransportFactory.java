/*
 * Picks the PinPlusTransport implementation for a reader from its type and connection mode, and
 * hands each one the listener that will get its callbacks. GMX readers use Bluetooth Smart or
 * cable, and AIR readers use Bluetooth Smart or Bluetooth Classic. Any other type or mode throws
 * IllegalStateException, so a bad setup fails while the controller initializes rather than later.
 */
package com.fenvevo.readerlib.pinplus;

import android.content.Context;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.transport.BtClassicTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;
import com.fenvevo.readerlib.pinplus.transport.ManchesterTransport;
import com.fenvevo.readerlib.pinplus.transport.PinPlusTransport;
import com.fenvevo.readerlib.pinplus.transport.TransportListener;
import com.fenvevo.readerlib.pinplus.transport.UbidreamsAudioTransport;

public class TransportFactory {
    /**
     * Dispatches on reader type first; the helper for that type then dispatches on connection
     * mode.
     */
    public static PinPlusTransport getTransport(
            final Context context, final TransportListener listener, final ReaderParameters readerParameters) {
        switch (readerParameters.getReaderType()) {
            case PINPLUS_GMX:
                return getGmxTransport(context, listener, readerParameters);
            case PINPLUS_AIR:
                return getAirTransport(context, listener, readerParameters);
            default:
                throw new IllegalStateException("Invalid reader type "+readerParameters.getReaderType());
        }
    }

    private static PinPlusTransport getAirTransport(final Context context, final TransportListener listener, final ReaderParameters readerParameters) {
        switch (readerParameters.getConnectionMode()) {
            case BLUETOOTH_SMART:
                return new BtSmartAirTransport(context, listener, readerParameters);
            case BLUETOOTH_CLASSIC:
                // The Classic transport is built from the listener and the reader address alone,
                // without a Context or the full parameters.
                return new BtClassicTransport(listener, readerParameters.getAddress());
            default:
                throw new IllegalStateException("Invalid connection mode " + readerParameters.getConnectionMode());
        }
    }

    private static PinPlusTransport getGmxTransport(final Context context, final TransportListener listener, final ReaderParameters readerParameters) {
        switch (readerParameters.getConnectionMode()) {
            case BLUETOOTH_SMART:
                return new BtSmartGmxTransport(context, listener, readerParameters);
            case CABLE:
                new StringBuilder("mUseManchesterLib: ").append(readerParameters.isUseManchester());
                // On cable, the Manchester flag decides between the two audio transports; the
                // other one gets only the context and the listener.
                if (readerParameters.isUseManchester()) {
                    return new ManchesterTransport(context, listener, readerParameters);
                } else {
                    return new UbidreamsAudioTransport(context, listener);
                }
            default:
                throw new IllegalStateException("Invalid connection mode "+readerParameters.getConnectionMode());
        }
    }
}
