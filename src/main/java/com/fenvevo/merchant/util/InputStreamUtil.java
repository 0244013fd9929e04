/*
 * Reads bytes from a stream into an array, either until end of stream in 4096-byte chunks or for
 * exactly an expected count.
 */
package com.fenvevo.merchant.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtil {
    public static byte[] getBytesFromInputStream(InputStream input) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int length;
        while ((length = input.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, length);
        }
        return bos.toByteArray();
    }

    public static byte[] getBytesFromInputStream(InputStream input, int expected) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[expected];
        int length;
        int got = 0;
        // Only request the bytes still missing so no more than expected are consumed.
        while ((length = input.read(buf, 0, expected - got)) != -1) {
            bos.write(buf, 0, length);
            got += length;
            if (got >= expected) break;
        }
        // With expected 10 and a first read of 6, the next request is for 4; reaching end of
        // stream before 10 throws here. Expected 0 returns an empty array, since a zero-length
        // read returns 0 and the loop breaks.
        if (got < expected) {
            throw new IOException("Input stream is shorter than expected");
        }

        return bos.toByteArray();
    }
}
