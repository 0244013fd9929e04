/*
 * Builds the reader command that sets Manchester receive parameters, and converts sample-rate
 * dividers into carrier frequencies. createSetComParametersCommand nests two integer TLVs inside
 * one constructed TLV, then prefixes block-length bytes and three header bytes. The frequency
 * helpers divide the device's native output sample rate, or a given rate, by a divider.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.tlv.ConstructedObject;
import com.fenvevo.readerlib.utils.tlv.PrimitiveObject;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

public class ManchesterUtil {

    private static final int MODULE_ID = 1;
    private static final int COMMAND_ID = 16;
    private static final int SEQUENCE_NUMBER = 1;
    private static final int MODULE_ID_AND_COMMAND_ID_LENGTH = 2;

    public static final int DEFAULT_RX_DIVIDER = 20;
    public static final int DEFAULT_TX_DIVIDER = 20;
    public static final int DEFAULT_RX_DIVIDER_TARGET = 4;
    public static final int DEFAULT_TX_DIVIDER_TARGET = 4;
    public static final int DEFAULT_TX_DIVIDER_MAX = 20;
    public static final int DEFAULT_RX_DIVIDER_MAX = 40;
    public static final int PRECARRIER_MS = 30;

    public static byte[] createSetComParametersCommand(int timeoutMilliseconds, int thresholdMilliVolt) {
        final byte[] timeoutMilliSecondsBytes = Utils.intToBytes(timeoutMilliseconds);
        final byte[] thresholdMilliVoltBytes = Utils.intToBytes(thresholdMilliVolt);

        // Despite the local names, the threshold bytes sit in destinationTlv and the timeout bytes
        // in baudrateTlv. The timeout TLV is placed first in the constructed object.
        final PrimitiveObject destinationTlv = new PrimitiveObject(DataPointers.INIT_MC_RECEIVE_THRESHOLD_MV, thresholdMilliVoltBytes);
        final PrimitiveObject baudrateTlv = new PrimitiveObject(DataPointers.INIT_MC_RECEIVE_TIMEOUT_MS, timeoutMilliSecondsBytes);
        final TlvObj[] componentTlvList = new TlvObj[] { baudrateTlv, destinationTlv };
        final byte[] valueByteArray = new ConstructedObject(DataPointers.INIT_MC_COMPONENT, componentTlvList).serialize();

        final byte[] moduleIdAndCommandidBytes = { MODULE_ID, SEQUENCE_NUMBER, COMMAND_ID };
        final byte[] blockLengthBytes = Utils.getBlockLengthBytes(MODULE_ID_AND_COMMAND_ID_LENGTH + valueByteArray.length);
        // The frame is laid out as the length prefix, then the module, sequence and command bytes,
        // then the serialized constructed TLV.
        return Utils.concatByteArrays(blockLengthBytes, moduleIdAndCommandidBytes, valueByteArray);
    }

    /**
     * Native output rate of the music stream. SpeedNegotiation reads it once, in its constructor.
     */
    public static int getDeviceSampleRate() {
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    }

    public static float calcFrequencyMilliHz(int divider) {
        return calcFrequencyMilliHz(getDeviceSampleRate(), divider);
    }

    public static float calcFrequencyMilliHz(int sampleRate, int divider) {
        return 1000 * calcFrequencyHz(sampleRate, divider);
    }

    /**
     * A zero divider returns 0 instead of the Infinity that float division would give. For
     * example, 48000 / 20 = 2400.0 Hz, which calcFrequencyMilliHz scales to 2,400,000.
     */
    public static float calcFrequencyHz(int sampleRate, int divider) {
        if (divider == 0) {
            return 0.0f;
        }
        return (float) sampleRate / divider;
    }

    /**
     * Tag numbers used by createSetComParametersCommand: the constructed component tag wraps the
     * timeout and threshold primitive tags.
     */
    private static class DataPointers {
        private static final int INIT_MC_COMPONENT = 0xe1;
        private static final int INIT_MC_RECEIVE_TIMEOUT_MS = 0xc2;
        private static final int INIT_MC_RECEIVE_THRESHOLD_MV = 0xc1;
    }
}
