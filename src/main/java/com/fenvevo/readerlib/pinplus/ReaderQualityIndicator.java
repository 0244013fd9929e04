/*
 * Records how one reader exchange went: sizes, identifiers, timing and retry counters. The nested
 * Builder writes straight into a single instance that it owns. During the exchange the counters
 * are raised one event at a time, and setDuration is called once the exchange ends. create then
 * hands out that same instance, not a copy.
 */
package com.fenvevo.readerlib.pinplus;

import java.util.Date;

/**
 * Link quality of one reader exchange, sent to the backend as JSON. The field names are the JSON
 * keys (in snake case).
 */
public class ReaderQualityIndicator {

    private int cmdLength;
    private String seqNo;
    /**
     * Start of the exchange; setDuration measures from this value, so it has to be set first.
     */
    private Date timeStamp;
    private String randomServerValue;
    private String commandId;
    private String moduleId;
    private int rspLength;
    private String randomPedValue;
    /**
     * Milliseconds from timeStamp until setDuration was called; stays 0 if setDuration never ran
     * or ran without a time stamp.
     */
    private long durationMs;
    private int errorCode;
    /**
     * Each counter starts at 0 and only grows, by one per matching increase call on the Builder.
     */
    private int ackRecv;
    private int nackRecv;
    private int nackSent;
    private int resend;
    private int ackTimeouts;
    private int rspTimeouts;
    private int errorsRecv;

    public int getAckRecv() {
        return ackRecv;
    }

    public int getCmdLength() {
        return cmdLength;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getResend() {
        return resend;
    }

    public int getNackSent() {
        return nackSent;
    }

    public int getNackRecv() {
        return nackRecv;
    }

    public int getRspLength() {
        return rspLength;
    }

    public int getAckTimeouts() {
        return ackTimeouts;
    }

    public static class Builder {

        /**
         * The only instance this Builder writes into; create returns it as is, so Builder calls
         * made after create still change the object already handed out.
         */
        private final ReaderQualityIndicator mIndicator = new ReaderQualityIndicator();

        public Builder setCmdLength(int cmdLength) {
            mIndicator.cmdLength = cmdLength;
            return this;
        }

        public Builder setSeqNo(String seqNo) {
            mIndicator.seqNo = seqNo;
            return this;
        }

        public Builder setTimeStamp(Date timeStamp) {
            mIndicator.timeStamp = timeStamp;
            return this;
        }

        public Builder setRandomServerValue(String randomServerValue) {
            mIndicator.randomServerValue = randomServerValue;
            return this;
        }

        public Builder setCommandId(String commandId) {
            mIndicator.commandId = commandId;
            return this;
        }

        public Builder setModuleId(String moduleId) {
            mIndicator.moduleId = moduleId;
            return this;
        }

        public Builder setRspLength(int rspLength) {
            mIndicator.rspLength = rspLength;
            return this;
        }

        public Builder setRandomPEDValue(String randomPedValue) {
            mIndicator.randomPedValue = randomPedValue;
            return this;
        }

        /**
         * Time from the time stamp until now.
         */
        public Builder setDuration() {
            // Without a time stamp the duration is left unchanged. Example: a stamp at 10000 ms
            // and a call at 10450 ms gives 450.
            if (mIndicator.timeStamp != null) {
                mIndicator.durationMs = System.currentTimeMillis() - mIndicator.timeStamp.getTime();
            }
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            mIndicator.errorCode = errorCode;
            return this;
        }

        /**
         * The increase methods return void, so unlike the setters they cannot be chained.
         */
        public void increaseAcksReceived() {
            mIndicator.ackRecv++;
        }

        public void increaseNacksReceived() {
            mIndicator.nackRecv++;
        }

        public void increaseNackSent() {
            mIndicator.nackSent++;
        }

        public void increaseResends() {
            mIndicator.resend++;
        }

        public void increaseAckTimeouts() {
            mIndicator.ackTimeouts++;
        }

        public void increaseResponseTimeouts() {
            mIndicator.rspTimeouts++;
        }

        public void increaseErrorsReceived() {
            mIndicator.errorsRecv++;
        }

        /**
         * Calling create twice gives back the same object both times.
         */
        public ReaderQualityIndicator create() {
            return mIndicator;
        }
    }
}
