package com.adyen.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * Socket Util
 */
public class SocketUtil {

    /**
     * Read data from inputstream into given byte array.
     * 
     * @param in
     *            the inputstream
     * @param data
     *            the byte array or null if you want only to consume it
     * @param start
     *            the start position
     * @param length
     *            the max amount to be read
     * @return the number of bytes read
     * @throws IOException
     *             the IO exception
     */
    public static int readInto(final InputStream in, final byte[] data, final int start, final int length) throws IOException {

        int b;
        int dataIndex = start;
        // Zero or negative length reads nothing and returns 0, not -1.
        if (length <= 0) {
            return 0;
        }

        b = in.read();
        // Returns -1 only when the stream ends before the first byte.
        if (b == -1) {
            return -1;
        }

        // A null data array consumes bytes without storing them. Otherwise data needs room for
        // start + length bytes.
        if (data != null) {
            data[dataIndex++] = (byte) b;
        }

        int bytesRead = 1;

        // Reads one byte at a time and can return fewer than length bytes if the stream ends, for
        // example 3 of 8.
        while (bytesRead < length && (b = in.read()) != -1) {
            if (data != null) {
                data[dataIndex++] = (byte) b;
            }

            bytesRead++;
        }

        return bytesRead;

    }

}
