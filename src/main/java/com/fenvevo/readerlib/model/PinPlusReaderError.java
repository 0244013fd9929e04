/*
 * Lists PinPlus reader failures as ReaderError values. All four constants carry error code 3, so
 * callers can tell them apart only by the constant itself or its name, which toString includes.
 */
package com.fenvevo.readerlib.model;

public enum PinPlusReaderError implements ReaderError{

	GENERAL_ERROR(3),
    TRANSPORT_ERROR(3),
    TRANSPORT_DISCONNECTED(3),
    TRANSMISSION_ERROR(3);

    int mErrorCode;

    PinPlusReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public final int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public final String toString() {
        return "PinPlusReaderError{" +
                "Name = " + name() +
                " mErrorCode=" + mErrorCode +
                '}';
    }
}
