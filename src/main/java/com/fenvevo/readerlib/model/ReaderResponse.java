/*
 * Holds the raw bytes returned by a reader for one command together with an optional ReaderError.
 * Success means only that no error was attached, so a successful response may still carry null or
 * empty bytes. Accessors render the bytes as Base64 or hex.
 */
package com.fenvevo.readerlib.model;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.fenvevo.readerlib.utils.HexUtils;

public class ReaderResponse {
    private final byte[] mResponse;
    private final ReaderError mReaderError;

    public ReaderResponse(byte[] response) {
        this(response, null);
    }

    public ReaderResponse(byte[] response, @Nullable ReaderError readerError) {
        mResponse = response;
        mReaderError = readerError;
    }

    public boolean isSuccessful() {
        return mReaderError == null;
    }

    /**
     * Returns null for null or empty bytes, and also when encoding throws AssertionError; NO_WRAP
     * keeps the output on one line without line breaks.
     */
    public String getBase64String() {
        String result = null;
        if (mResponse != null && mResponse.length != 0) {
            try {
                result = Base64.encodeToString(mResponse, Base64.NO_WRAP);
            } catch (AssertionError e) {
                // conversion failed, result stays null
            }
        }
        return result;
    }

    public String getHexString() {
        return HexUtils.bsToString(mResponse);
    }

    public byte[] getBytes() {
        return mResponse;
    }

    public ReaderError getReaderError() {
        return mReaderError;
    }

    @Override
    public String toString() {
        return "ReaderResponse{" +
                ", mResponse='" + mResponse + '\'' +
                ", mReaderError='" + mReaderError + '\'' +
                '}';
    }
}
