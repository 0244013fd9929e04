/*
 * Abstract base for reader result events, holding one Result value. Only SUCCESS counts as
 * success; every other value, such as CANCELLED or LOCATION_DISABLED, makes isSuccess false.
 */
package com.fenvevo.merchant.events;

public abstract class PinPlusResultEvent {

    public enum Result {

        SUCCESS,
        FAILURE,
        NO_AUDIO_DEVICE_CONNECTED,
        CANCELLED,
        FW_DOWNLOAD_FAILED,
        LOCATION_DISABLED;

        public final boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    private final Result mResult;

    public PinPlusResultEvent(Result result) {
        mResult = result;
    }

    public Result getResult() {
        return mResult;
    }

    /**
     * Delegates to the stored Result, so a null result passed to the constructor throws
     * NullPointerException here.
     */
    public boolean isSuccess() {
        return mResult.isSuccess();
    }

    @Override
    public String toString() {
        return "PinPlusResultEvent{" +
                "mResult=" + mResult +
                '}';
    }
}
