package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.utils.HexUtils;

/**
 * Posted on the bus when an exchange ends, with the reader's framed response (null on failure).
 */
public class ReaderQualityIndicatorEvent {

    private final ReaderQualityIndicator mReaderQualityIndicator;
    private final byte[] mResponse;

    public ReaderQualityIndicatorEvent(ReaderQualityIndicator readerQualityIndicator, byte[] response) {
        mReaderQualityIndicator = readerQualityIndicator;
        mResponse = response;
    }

    public ReaderQualityIndicator getReaderQualityIndicator() {
        return mReaderQualityIndicator;
    }

    @Override
    public String toString() {
        return "ReaderQualityIndicatorEvent{mResponse=" + HexUtils.nullSafeBsToString(mResponse, false) + '}';
    }
}
