/*
 * Holds the outcome of a speed negotiation: the pre-carrier time in ms, the receive and transmit
 * dividers with their rates in Hz, and the reader parameters and device info they belong to. Every
 * value is fixed in the constructor.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation.model;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;

/**
 * Snapshot of a speed negotiation: the dividers and rates in use and the reader they apply to.
 */
public class SpeedNegotiationInfo {

    private final int mPrecarrierMs;
    private final int mRxDivider;
    private final int mTxDivider;
    private final float mRxHz;
    private final float mTxHz;
    private final ReaderParameters mParameters;
    private final PinPlusDeviceInfo mDeviceInfo;

    public SpeedNegotiationInfo(int precarrierMs, int rxDivider, int txDivider, float rxHz, float txHz,
                                ReaderParameters parameters, PinPlusDeviceInfo deviceInfo) {
        mPrecarrierMs = precarrierMs;
        mRxDivider = rxDivider;
        mTxDivider = txDivider;
        mRxHz = rxHz;
        mTxHz = txHz;
        mParameters = parameters;
        mDeviceInfo = deviceInfo;
    }

    public int getRxDivider() {
        return mRxDivider;
    }

    public int getTxDivider() {
        return mTxDivider;
    }

    public ReaderParameters getParameters() {
        return mParameters;
    }

    /**
     * Leaves out mParameters. The pre-carrier time and the two rates have no getter, so this text
     * is the only place they can be seen.
     */
    @Override
    public String toString() {
        return "SpeedNegotiationInfo{" +
                "mPrecarrierMs=" + mPrecarrierMs +
                ", mRxDivider=" + mRxDivider +
                ", mTxDivider=" + mTxDivider +
                ", mRxHz=" + mRxHz +
                ", mTxHz=" + mTxHz +
                ", mDeviceInfo=" + mDeviceInfo +
                '}';
    }
}
