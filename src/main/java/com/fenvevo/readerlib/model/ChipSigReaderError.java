package com.fenvevo.readerlib.model;

/**
 * Error of the audio chip reader. Code 1 is the generic error, other codes come from the reader.
 */
public class ChipSigReaderError implements ReaderError {

    private final int mErrorCode;

    public ChipSigReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ChipSigReaderError{mErrorCode=" + mErrorCode + '}';
    }
}
