package com.adyen.transport;

import java.util.zip.Checksum;

/**
 * CRC-8 (polynomial x^8 + x^2 + x + 1, initial value 0, no reflection) over the content of a
 * terminal message.
 */
public class CRC8 implements Checksum {

    private static final int POLYNOMIAL = 0x07;

    private int crc;

    @Override
    public void update(int b) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x80) != 0 ? ((crc << 1) ^ POLYNOMIAL) & 0xFF : (crc << 1) & 0xFF;
        }
    }

    @Override
    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            update(b[i]);
        }
    }

    @Override
    public long getValue() {
        return crc;
    }

    @Override
    public void reset() {
        crc = 0;
    }
}
