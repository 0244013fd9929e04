/*
 * Settings for connecting to one card reader: connection mode, reader type, address, Bluetooth
 * name, audio encoding flags and the transmit sample-rate divider. Instances come only from the
 * nested Builder, whose create passes every collected field to the private constructor. Builder
 * fields that were never set arrive as null, false or 0. The constructor replaces any divider
 * below 4 with 20. The connection mode is the only value with a setter after construction.
 */
package com.fenvevo.readerlib.model;

public class ReaderParameters {
    private final String mBluetoothName;
    private final ReaderType mReaderType;
    private final String mAddress;
    private final boolean mUseManchester;
    private final boolean mUseVoiceRecognitionMode;
    private final boolean mIsWubleReader;
    private final boolean mIsPinCSR;
    private final int mTxSampleRateDivider;
    private final boolean mIsPinLight;
    private boolean mUseOpenSL;
    /**
     * Not final so setConnectionMode can switch the mode on an existing instance.
     */
    private ConnectionMode mConnectionMode;

    private ReaderParameters(ConnectionMode connectionMode, ReaderType readerType, String address, String name,
                             boolean useManchester, boolean useVoiceRecognitionMode, boolean useOpenSL,
                             int txSampleRateDivider, boolean isWubleReader, boolean isPinCSR, boolean isPinLight) {
        mConnectionMode = connectionMode;
        mBluetoothName = name;
        mReaderType = readerType;
        mAddress = address;
        mUseManchester = useManchester;
        mUseVoiceRecognitionMode = useVoiceRecognitionMode;
        mIsWubleReader = isWubleReader;
        mIsPinCSR = isPinCSR;
        mIsPinLight = isPinLight;
        // Examples: 0 (an unset builder value) or 3 become 20, while 4 is kept as 4; negative
        // values also become 20.
        if(txSampleRateDivider < 4) {
            mTxSampleRateDivider = 20;
        } else {
            mTxSampleRateDivider = txSampleRateDivider;
        }
        mUseOpenSL = useOpenSL;

    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBluetoothName() {
        return mBluetoothName;
    }

    public boolean isUseManchester() {
        return mUseManchester;
    }

    public boolean isUseVoiceRecognitionMode() {
        return mUseVoiceRecognitionMode;
    }

    /**
     * The only setter on the built object; all other values are fixed at construction.
     */
    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    public int getTxSampleRateDivider() {
        return mTxSampleRateDivider;
    }

    public boolean isWubleReader() {
        return mIsWubleReader;
    }

    public boolean isPinCSR() {
        return mIsPinCSR;
    }

    public boolean isPinLight() {
        return mIsPinLight;
    }

    public boolean isUseOpenSL() {
        return mUseOpenSL;
    }

    @Override
    public String toString() {
        return "ReaderParameters{" +
                "mAddress='" + mAddress + '\'' +
                ", mBluetoothName='" + mBluetoothName + '\'' +
                ", mUseManchester=" + mUseManchester +
                ", mUseVoiceRecognitionMode=" + mUseVoiceRecognitionMode +
                ", mIsWubleReader=" + mIsWubleReader +
                ", mIsPinCSR=" + mIsPinCSR +
                ", mTxSampleRateDivider=" + mTxSampleRateDivider +
                ", mUseOpenSL=" + mUseOpenSL +
                ", mConnectionMode=" + mConnectionMode +
                ", mReaderType=" + mReaderType +
                '}';
    }

    /**
     * Collects values for ReaderParameters. Most setters return this for chaining, but
     * setIsPinCSR, setIsWubleReader and setIsPinLight return void and must be called as separate
     * statements.
     */
    public static class Builder {
        private String mBluetoothName;
        private ReaderType mReaderType;
        private String mAddress;
        private boolean mUseManchester;
        private boolean mUseVoiceRecognitionMode;
        private boolean mIsWubleReader;
        private boolean mIsPinCSR;
        private boolean mIsPinLight;
        private int mTxSampleRateDivider;
        private boolean mUseOpenSL;
        private ConnectionMode mConnectionMode;

        public Builder() {
        }

        public Builder setConnectionMode(ConnectionMode connectionMode) {
            mConnectionMode = connectionMode;
            return this;
        }

        public Builder setReaderType(ReaderType readerType) {
            mReaderType = readerType;
            return this;
        }

        public Builder setAddress(String address) {
            mAddress = address;
            return this;
        }

        public Builder setBluetoothName(String bluetoothName) {
            mBluetoothName = bluetoothName;
            return this;
        }

        public Builder setUseManchester(boolean useManchester) {
            mUseManchester = useManchester;
            return this;
        }

        public Builder setUseVoiceRecognitionMode(boolean useVoiceRecognitionMode) {
            mUseVoiceRecognitionMode = useVoiceRecognitionMode;
            return this;
        }

        public Builder setUseOpenSL(boolean useOpenSL) {
            mUseOpenSL = useOpenSL;
            return this;
        }

        public Builder setTxSampleRateDivider(int txSampleRateDivider) {
            mTxSampleRateDivider = txSampleRateDivider;
            return this;
        }

        /**
         * Returns void, so this cannot sit inside a chained builder expression.
         */
        public void setIsPinCSR(boolean isPinCSR) {
            mIsPinCSR = isPinCSR;
        }

        public void setIsWubleReader(boolean isWubleReader) {
            mIsWubleReader = isWubleReader;
        }

        public void setIsPinLight(boolean isPinLight) {
            mIsPinLight = isPinLight;
        }

        /**
         * Performs no validation, so a null reader type or address passes straight through. Each
         * call makes a new instance from the builder's current state, so one builder can produce
         * several.
         */
        public ReaderParameters create() {
            return new ReaderParameters(mConnectionMode, mReaderType, mAddress, mBluetoothName,
                    mUseManchester, mUseVoiceRecognitionMode, mUseOpenSL, mTxSampleRateDivider,
                    mIsWubleReader, mIsPinCSR, mIsPinLight);
        }
    }
}
