/*
 * Helpers that turn PinPlus version and serial-number bytes into numbers and strings.
 * wakePinPlusAudio plays a short sine tone through the speaker path.
 */
package com.fenvevo.readerlib.pinplus.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.readerlib.utils.HexUtils;

public class PinPlusUtils {

    public static final int SVPP_SOFTWARE_VERSION_BYTES_LENGTH = 4;

    /**
     * A null version yields 0 rather than an exception; otherwise the first
     * SVPP_SOFTWARE_VERSION_BYTES_LENGTH bytes are converted by HexUtils.
     */
    public static int getFirmwareVersionInteger(byte[] softwareVersion) {
        return softwareVersion != null ? HexUtils.binaryBsToInt(softwareVersion, SVPP_SOFTWARE_VERSION_BYTES_LENGTH) : 0;
    }

    /**
     * Each byte is printed unsigned and joined with dots, e.g. {1, 2, 200} gives "1.2.200"; null
     * gives an empty string.
     */
    public static String getFirmwareVersionAsString(byte[] softwareVersion) {
        if (softwareVersion == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < softwareVersion.length; i++) {
            sb.append(Utils.unsignedByte(softwareVersion[i]));
            if (i < softwareVersion.length - 1) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    public static String getSerialNumberAsString(byte[] serialNumberBytes) {
        // Zero-padded to at least 12 digits, so an empty array gives "000000000000".
        return String.format("%012d", getSerialNumberAsLong(serialNumberBytes));
    }

    public static long getSerialNumberAsLong(byte[] serialNumberBytes) {
        // An empty array is answered with 0 before HexUtils is called.
        if (serialNumberBytes.length == 0) return 0;

        long versionInteger = HexUtils.binaryBsToLong(serialNumberBytes);
        // The arithmetic shift discards the two lowest bits of the converted value, e.g. 0x1F
        // becomes 0x07.
        return versionInteger >> 2;
    }

    public static void wakePinPlusAudio() {
        int sampleRate = 8000;
        // The tone lasts 1500 ms at 8000 Hz, giving 12000 samples and a 24000-byte 16-bit PCM
        // buffer.
        int duration = 3 * 500;
        double sample[] = new double[sampleRate * duration / 1000];
        double freqOfTone = 1000;
        byte generatedSample[] = new byte[2 * sample.length];

        for (int i = 0; i < sample.length; i++) {
            // At 1000 Hz and 8000 samples per second, each sine period spans 8 samples.
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
        }

        int idx = 0;
        for (final double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSample[idx++] = (byte) (val & 0x00ff);
            // The high byte is shifted down after masking, so the pair is stored little-endian as
            // the PCM encoding requires.
            generatedSample[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, generatedSample.length, AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSample, 0, generatedSample.length);
        // The marker sits at the final frame, so the listener releases the track once the tone has
        // finished playing, and the caller has nothing to release.
        audioTrack.setNotificationMarkerPosition(sample.length);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                track.release();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });
        audioTrack.play();

    }
}
