package com.fenvevo.readerlib.utils;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * The class with HEX utility methods.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /** Transform hexadecimal char array into byte array.
     *
     * @param cs hexadecimal chars, two per byte
     * @return decoded byte array
     */
    public static byte[] charsToBytes(char[] cs) {
        int outIndex;
        byte[] bs;

        // Each byte takes two hex chars, so an odd count is rejected; an empty array gives an
        // empty result.
        if ((cs.length % 2) != 0) {
            throw new IllegalArgumentException("Invalid chars");
        }
        bs = new byte[cs.length / 2];

        for (int i = outIndex = 0; outIndex < bs.length; ++outIndex) {
            // The first char of a pair is the high nibble: "3F" gives 0x30 here, then 0x3F after
            // the next line.
            bs[outIndex] = (byte) (c2b(cs[i++]) << 4);
            bs[outIndex] = (byte) (bs[outIndex] | c2b(cs[i++]));
        }

        return bs;
    }

    /** Transform byte array into hexadecimal char array.
     *
     * @param bs byte array
     * @return hexadecimal chars, two per byte
     */
    public static char[] bytesToChars(byte[] bs) {
        int outIndex;
        char[] cs = new char[bs.length * 2];
        for (int i = outIndex = 0; i < bs.length; ++i) {
            // The mask is needed because >> sign-extends a negative byte: (byte) 0xAB >> 4 is
            // 0xFA, and masking leaves 0x0A, which becomes 'A'.
            cs[outIndex++] = b2c((byte) ((bs[i] >> 4) & 0x0f));
            cs[outIndex++] = b2c((byte) (bs[i] & 0x0f));
        }
        return cs;
    }

    /** Returns a human readable string representation of a byte array.
     *
     * @param bs byte array
     * @param split byte separator flag
     * @return string representation of byte array
     */
    @Nullable
    public static String bsToString(@Nullable byte[] bs, boolean split) {
        String s;

        if (bs == null) {
            s = null;
        } else {
            s = csToString(HexUtils.bytesToChars(bs), split);
        }

        return s;
    }

    /** Returns a human readable string representation of a byte array (all in one sequence).
     *
     * @param bs byte array
     * @return string representation of byte array
     */
    @Nullable
    public static String bsToString(@Nullable byte[] bs) {
        return (bs == null) ? null : bsToString(bs, false);
    }

    /** Presents String representation of char[] in human readable format.
     * @param s source
     * @param split byte separator flag
     * @return hex string of string data
     */
    @Nullable
    public static String csToString(@Nullable char[] s, boolean split) {
        String ret;

        if (s == null) {
            ret = null;
        } else if (!split) {
            ret = new String(s);
        } else {
            int in;
            int out;
            char[] narr;

            // One space goes between pairs but none after the last, so 6 chars "0A1B2C" become 8
            // chars "0A 1B 2C".
            narr = new char[s.length + ((s.length > 0) ? ((s.length / 2) - 1) : 0)];
            for (in = out = 0; in < s.length; ++in) {
                narr[out] = s[in++];
                ++out;
                narr[out] = s[in];
                ++out;
                // Only a pair that is not the last one is followed by a separator.
                if (in < s.length - 1) {
                    narr[out] = ' ';
                    ++out;
                }
            }

            ret = new String(narr);
        }

        return ret;
    }

    /** Returns hexadecimal string representation of integer.
     * @param i Integer
     * @return string representation
     */
    public static String intToHexString(int i) {
        // Minimal big-endian bytes with no padding, so 255 gives "FF" and 256 gives "0100".
        return HexUtils.bsToString(HexUtils.intToBinaryBs(i, 0, 0, true));
    }

    /**
     * Returns string representation of the byte array, or an empty string for a null or empty array.
     *
     * @param bs    byte array
     * @param split flag for separating bytes with spaces
     * @return a human readable representation of the byte array
     */
    public static String nullSafeBsToString(byte[] bs, boolean split) {

        String result;
        // Null and empty arrays both map to "" here, while bsToString returns null for null input.
        if ((bs == null) || (bs.length == 0)) {
            result = "";
        } else {
            result = bsToString(bs, split);
        }
        return result;
    }

    /** Transform string representation of encoded array into byte array.
     * @param s string
     * @return byte array
     */
    public static byte[] stringToBytes(String s) {
        return charsToBytes(s.toCharArray());
    }

    /** Returns byte array representation of integer. For example: 80 becomes {80},
     * 10000 becomes {39, 16}.
     *
     * @param i          Integer requested as byte array.
     * @param minLen     minimum length of the output byte array.
     * @param maxLen     maximum length of the output byte array.
     * @param rightJusti right justification is made in case output array is with lenght from minLen to maxLen.
     * @return byte array representation of the given integer.
     */
    public static byte[] intToBinaryBs(int i, int minLen, int maxLen, boolean rightJusti) {
        int tmp;
        int len;
        byte[] b;

        if ((maxLen > 0) && (minLen > maxLen)) {
            throw new IllegalArgumentException("minLen " + minLen + " > " + maxLen + " maxLen");
        }

        // The byte count is the number of 8-bit shifts needed to reach zero, plus one: 10000
        // (0x2710) gives 2, and 0 gives a single byte {0}.
        tmp = i >>> 8;

        len = 1;
        while (tmp != 0) {
            tmp >>>= 8;
            ++len;
        }
        b = new byte[len];

        // Filled from the end, so the most significant byte comes first.
        while (len > 0) {
            --len;
            b[len] = (byte) (i & 0x00ff);
            i >>= 8;
        }

        b = createJustifiedBs(b, minLen, maxLen, rightJusti);

        return b;
    }

    /** Returns byte array represantion of integer with minLen = maxLen = 0 and rightJusti = false.
     *
     * @param u Integer requested as byte array.
     * @return byte array representation of the given integer.
     */
    public static byte[] intToBinaryBs(int u) {
        return intToBinaryBs(u, 0, 0, false);
    }

    /** Returns byte array represantion of integer with minLen = maxLen = len and rightJusti = true.
     *
     * @param i          Integer requested as byte array.
     * @param len        minimum and maximum length of the output byte array.
     * @return byte array representation of the given integer.
     */
    public static byte[] intToFixBinaryBs(int i, int len) {
        return intToBinaryBs(i, len, len, true);
    }

    /** Returns the integer represented from byte array.
     *
     * @param b byte array holding the data
     * @return int represented from byte array.
     */
    public static int binaryBsToInt(byte[] b) {
        return binaryBsToInt(b, 0, b.length);
    }

    /** Returns the integer represented from the start of a byte array.
     *
     * @param b  byte array holding the data
     * @param to the last byte, not included.
     * @return int represented from byte array.
     */
    public static int binaryBsToInt(byte[] b, int to) {
        return binaryBsToInt(b, 0, to);
    }

    /** Returns the integer represented from byte array.
     *
     * @param b byte array holding the data
     * @param o    the first byte.
     * @param to   the last byte, not included.
     * @return int represented from byte array.
     */
    public static int binaryBsToInt(byte[] b, int o, int to) {

        int result;

        if (b == null) {
            throw new IllegalArgumentException("Byte array is null");
        }

        if (to == 0) {
            throw new IllegalArgumentException("Length can not be 0");
        }

        if (to > b.length) {
            throw new IllegalArgumentException("Byte array is smaller than requested length");
        }

        result = 0;
        // Big-endian over [o, to) with each byte read unsigned: {0x27, 0x10} gives 10000. With
        // more than four bytes, the earliest ones are shifted out.
        while (o < to) {
            result <<= 8;
            result += byteToInt(b[o]);
            ++o;
        }

        return result;
    }

    /** Casts byte to unsigned byte and cast to integer.
     *
     * @param b byte to be cast
     * @return integer value
     */
    public static int byteToInt(byte b) {
        int i = (int) b;
        // Same result as b & 0xff: (byte) 0x90, which is -112, becomes 144.
        if ((i & 0x80) == 0x80) {
            i = (i & 0x7f) + 128;
        }
        return i;
    }

    /** Returns the long represented from byte array.
     *
     * @param b byte array holding the data
     * @return long represented from byte array.
     */
    public static long binaryBsToLong(byte[] b) {
        return binaryBsToLong(b, 0, b.length);
    }

    public static long binaryBsToLong(byte[] b, int o, int to) {

        long result;

        if (b == null) {
            throw new IllegalArgumentException("Byte array is null");
        }

        if (to == 0) {
            throw new IllegalArgumentException("Length can not be 0");
        }

        if (to > b.length) {
            throw new IllegalArgumentException("Byte array is smaller than requested length");
        }

        result = 0;
        while (o < to) {
            result <<= 8;
            // The & 0xff stops a negative byte from sign-extending over the bits already gathered;
            // up to eight bytes fit in a long.
            result |= b[o] & 0xff;
            ++o;
        }

        return result;
    }

    /** Returns the byte array represented from int.
     *
     * @param i          Integer requested as byte array.
     * @param minLen     minimum length of the output byte array.
     * @param maxLen     maximum length of the output byte array.
     * @param rightJusti right justification is made in case output array is with length from minLen to maxLen.
     * @return byte array represented from int.
     */
    public static byte[] intToNumericBs(int i, int minLen, int maxLen, boolean rightJusti) {

        int tmp;
        int len;
        byte[] b;

        if ((maxLen > 0) && (minLen > maxLen)) {
            throw new IllegalArgumentException("minLen " + minLen + " > " + maxLen + " maxLen");
        }

        // Packed BCD uses two decimal digits per byte, so the byte count is the number of /100
        // steps: 1234 needs 2 bytes, 5 needs 1.
        tmp = i / 100;

        len = 1;
        while (tmp != 0) {
            tmp = tmp / 100;
            ++len;
        }
        b = new byte[len];

        while (len > 0) {
            --len;

            tmp = (i % 100);
            // The tens digit goes in the high nibble: 34 becomes (3 << 4) + 4 = 0x34. So 1234
            // yields {0x12, 0x34}.
            tmp = ((tmp / 10) << 4) + (tmp % 10);
            b[len] = (byte) tmp;

            i = i / 100;
        }

        b = createJustifiedBs(b, minLen, maxLen, rightJusti);

        return b;
    }

    /** Returns the byte array represented from int.
     * minLen = maxLen = 0 and rightJusti = false.
     *
     * @param u Integer requested as byte array.
     * @return byte array represented from int.
     */
    public static byte[] intToNumericBs(int u) {
        return intToNumericBs(u, 0, 0, false);
    }

    /** Returns the byte array represented from int.
     * minLen = maxLen = len and rightJusti = true.
     *
     * @param u Integer requested as byte array.
     * @param len minimum and maximum length of the output byte array.
     * @return byte array represented from int.
     */
    public static byte[] intToFixNumericBs(int u, int len) {
        return intToNumericBs(u, len, len, true);
    }

    /** Returns byte array.
     *
     * @param bsIn source byte array.
     * @param minLen     requested minimum length of the output byte array.
     * @param maxLen     requested maximum length of the output byte array.
     * @param rightJusti right justification is made in case output array is with lenght from minLen to maxLen.
     * @return byte array.
     */
    static byte[] createJustifiedBs(byte[] bsIn, int minLen, int maxLen, boolean rightJusti) {
        int in;
        int inLen;
        byte[] bsOut;

        bsOut = null;
        inLen = bsIn.length;

        // When both limits are 0, the input array itself is returned, not a copy.
        if ((minLen != 0) || (maxLen != 0)) {
            // Pad if shorter than minLen; truncate if longer than a non-zero maxLen.
            if ((minLen > inLen) || ((inLen > maxLen) && (maxLen != 0))) {

                /* pad */
                if (inLen < minLen) {
                    bsOut = new byte[minLen];
                    for (in = 0; in < minLen; ++in) {
                        bsOut[in] = 0x00;
                    }

                    /* right jusitify */
                    if (rightJusti) {
                        // Right justification puts the input at the end, so the low-order bytes
                        // stay last: {0x27, 0x10} with minLen 4 becomes {0, 0, 0x27, 0x10}. Left
                        // justification would give {0x27, 0x10, 0, 0}.
                        for (in = 1; in <= inLen; ++in) {
                            bsOut[minLen - in] = bsIn[bsIn.length - in];
                        }
                        /* left justify */
                    } else {
                        for (in = 0; in < inLen; ++in) {
                            bsOut[in] = bsIn[in];
                        }
                    }

                    /* truncate */
                } else if (inLen > maxLen) {
                    bsOut = new byte[maxLen];

                    /* right jusitify */
                    if (rightJusti) {
                        // Right justification keeps the last maxLen bytes, which are the least
                        // significant. Left justification keeps the first maxLen bytes.
                        for (in = 1; in <= maxLen; ++in) {
                            bsOut[maxLen - in] = bsIn[inLen - in];
                        }
                        /* left justify */
                    } else {
                        for (in = 0; in < maxLen; ++in) {
                            bsOut[in] = bsIn[in];
                        }
                    }
                }
            } else {
                // Already within the limits, so the same array is returned.
                bsOut = bsIn;
            }
        } else {
            bsOut = bsIn;
        }

        return bsOut;
    }

    /**
     * Accepts upper- and lower-case hex digits and throws on any other char.
     */
    static byte c2b(char c) {
        byte b;

        if (('0' <= c) && (c <= '9')) {
            b = (byte) (c - '0');
        } else if (('A' <= c) && (c <= 'F')) {
            b = (byte) ((c - 'A') + 10);
        } else if (('a' <= c) && (c <= 'f')) {
            b = (byte) ((c - 'a') + 10);
        } else {
            throw new IllegalArgumentException("Character '" + c + "' is no hex char!");
        }

        return b;
    }

    /**
     * Only values 0 to 15 are valid, and the output is always upper case.
     */
    static char b2c(byte b) {
        char c;

        if ((0 <= b) && (b < 10)) {
            c = (char) ((b + '0'));
        } else if ((9 < b) && (b < 16)) {
            c = (char) ((b - 10) + 'A');
        } else {
            throw new IllegalArgumentException("Byte '" + b + "' is no right justified hex nibble!");
        }

        return c;
    }

    /**
     * The total is summed first so the result is allocated once; the arrays are copied in list
     * order.
     */
    public static byte[] concatByteArrays(List<byte[]> arraysList) {
        int total = 0;
        for (int i = 0; i < arraysList.size(); i++) {
            total += arraysList.get(i).length;
        }
        byte[] returnArray = new byte[total];
        int counter = 0;
        for (int i = 0; i < arraysList.size(); i++) {
            System.arraycopy(arraysList.get(i), 0,
                    returnArray, counter, arraysList.get(i).length);
            counter += arraysList.get(i).length;
        }
        return returnArray;
    }

}
