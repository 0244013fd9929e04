/*
 * Holds the start and stop divider values for the phone's sending side and the reader's receiving
 * side; all four are set once in the constructor and only read afterwards.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation.model;

/**
 * Divider ranges the speed negotiation sweeps: phone = sending (tx), reader = receiving (rx).
 */
public class NegotiationParameters {

    private final int mPhoneDividerStart;
    private final int mReaderDividerStart;
    private final int mPhoneDividerStop;
    private final int mReaderDividerStop;

    /**
     * The arguments interleave the two sides: both starts come first (phone, reader), then both
     * stops, so swapping the middle two still compiles but mixes the ranges.
     */
    public NegotiationParameters(int phoneDividerStart, int readerDividerStart, int phoneDividerStop, int readerDividerStop) {
        mPhoneDividerStart = phoneDividerStart;
        mReaderDividerStart = readerDividerStart;
        mPhoneDividerStop = phoneDividerStop;
        mReaderDividerStop = readerDividerStop;
    }

    public int getPhoneDividerStart() {
        return mPhoneDividerStart;
    }

    public int getReaderDividerStart() {
        return mReaderDividerStart;
    }

    public int getPhoneDividerStop() {
        return mPhoneDividerStop;
    }

    public int getReaderDividerStop() {
        return mReaderDividerStop;
    }
}
