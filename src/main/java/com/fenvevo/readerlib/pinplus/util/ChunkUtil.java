/*
 * Splits a byte array into consecutive copies of at most chunkSize bytes, keeping their order.
 */
package com.fenvevo.readerlib.pinplus.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChunkUtil {

    public static List<byte[]> chunk(byte[] input, int chunkSize) {
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < input.length; i += chunkSize) {
            // The last chunk holds the remainder, e.g. 10 bytes with size 4 give chunks of 4, 4
            // and 2; empty input gives an empty list.
            chunks.add(Arrays.copyOfRange(input, i, Math.min(input.length, i + chunkSize)));
        }
        return chunks;
    }
}
