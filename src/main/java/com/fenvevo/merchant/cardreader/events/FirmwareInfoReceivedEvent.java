/*
 * Carries two counts fixed at construction, bytes sent and total bytes, with a getter for each and
 * both printed by toString(). Neither value is range-checked here, so subscribers get them exactly
 * as passed in.
 */
package com.fenvevo.merchant.cardreader.events;

import com.fenvevo.merchant.legacyEvents.LocalEvent;

public class FirmwareInfoReceivedEvent extends LocalEvent{

    private final int mBytesSent;
    private final int mTotalBytes;

    public FirmwareInfoReceivedEvent(final int bytesSent, final int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

    @Override
    public String toString() {
        return "FirmwareInfoReceivedEvent{" +
                "mBytesSent=" + mBytesSent +
                ", mTotalBytes=" + mTotalBytes +
                '}';
    }

}
