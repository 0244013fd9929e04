package com.fenvevo.readerlib.pinplus.util;

import java.io.ByteArrayOutputStream;

/**
 * Byte stuffing where 0x0E starts a two-byte escape and 0x0E is also the first byte of the end
 * marker.
 */
public class BtSmartGmxEncodeUtil {

    /**
     * Escapes the input and appends the end marker without the "Final Marker".
     */
    public static byte[] encode(byte[] input) {
        return encode(input, false);
    }

    /**
     * Escapes the input and appends the end marker,
     * using the "Final Marker" if "useFinalMarker" is set.
     */
    public static byte[] encode(byte[] input, boolean useFinalMarker) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (byte b : input) {
            switch (b) {
                // 0x00 goes out as a single 0x0C, so a literal 0x0C must itself be escaped.
                case 0:
                    baos.write(0xC);
                    break;
                case 8:
                case 0xE:
                case 0xA:
                case 0xC:
                case 0xD:
                    baos.write(0xE);
                    // The second byte keeps the value in its low nibble, e.g. 0x0A becomes 0x0E
                    // 0xFA; decode restores 0xFA & 0xF = 0x0A. Empty input yields only the two
                    // marker bytes.
                    baos.write(b | 0xF0);
                    break;
                default:
                    baos.write(b);
                    break;
            }
        }
        // Final marker and final marker extension
        baos.write(0xE);
        if (useFinalMarker) {
            baos.write(0xF);
        } else {
            baos.write(0xE);
        }

        return baos.toByteArray();
    }

    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean escapeSequence = false;
        for (int i = 0; i < data.length; i++) {
            if (escapeSequence) {
                // 0x0E or 0x0F after an escape is the end marker and produces no output.
                if (data[i] == 0xE || data[i] == 0xF) {
                    // ignored
                } else {
                    baos.write(data[i] & 0xF);
                }
                escapeSequence = false;
            } else {
                // A bare 0x0C is the encoded form of 0x00.
                if (data[i] == 0xC) {
                    baos.write(0);
                } else if (data[i] == 0xE) {
                    escapeSequence = true;
                } else {
                    baos.write(data[i]);
                }
            }
        }
        return baos.toByteArray();
    }
}
