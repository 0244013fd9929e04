/*
 * Immutable receive and transmit divider values plus a voice recognition flag, fixed at
 * construction. toString prints all three values.
 */
package com.fenvevo.merchant.Models;

public class ManchesterPreferences {


    /**
     * No range check is made on the dividers, so any int is stored, including zero or a negative
     * value.
     */
    private final int mRxDivider;
    private final int mTxDivider;
    private final boolean mUseVoiceRec;

    public ManchesterPreferences(int rxDivider, int txDivider, boolean useVoiceRec) {
        this.mRxDivider = rxDivider;
        this.mTxDivider = txDivider;
        this.mUseVoiceRec = useVoiceRec;
    }

    public int getRxDivider() {
        return mRxDivider;
    }


    public int getTxDivider() {
        return mTxDivider;
    }

    public boolean isUseVoiceRec() {
        return mUseVoiceRec;
    }

    @Override
    public String toString() {
        return "ManchesterPreferences{" +
                "mRxDivider=" + mRxDivider +
                ", mTxDivider=" + mTxDivider +
                ", mUseVoiceRec=" + mUseVoiceRec +
                '}';
    }
}
