package com.fenvevo.readerlib.utils;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF, no reflection) over the PIN+ frames.
 */
public class CRC16 {

    private int mValue = 0xFFFF;

    public void update(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            mValue ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                mValue = (mValue & 0x8000) != 0 ? (mValue << 1) ^ 0x1021 : mValue << 1;
            }
            mValue &= 0xFFFF;
        }
    }

    public long getValue() {
        return mValue;
    }

    /**
     * Most significant byte first.
     */
    public byte[] toByteArray() {
        return new byte[] { (byte) (mValue >> 8), (byte) mValue };
    }

    /**
     * Least significant byte first.
     */
    public byte[] toInvertedByteArray() {
        return new byte[] { (byte) mValue, (byte) (mValue >> 8) };
    }
}
