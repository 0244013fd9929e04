/*
 * Immutable progress report for loading a firmware file, pairing a completion percentage with an
 * estimated remaining time in milliseconds.
 */
package com.fenvevo.merchant.events;

public class FirmwareFileLoadUpdateEvent {
    private final long mEstimatedRemainingTimeMs;
    private final int mProgressPercent;

    public FirmwareFileLoadUpdateEvent(long estimatedRemainingTimeMs, int progressPercent) {
        mEstimatedRemainingTimeMs = estimatedRemainingTimeMs;
        mProgressPercent = progressPercent;
    }

    public int getProgressPercent() {
        return mProgressPercent;
    }

    public long getEstimatedRemainingTimeMs() {
        return mEstimatedRemainingTimeMs;
    }

    @Override
    public String toString() {
        // Prints the percentage first, for example
        // FirmwareFileLoadUpdateEvent{mProgressPercent=40, mEstimatedRemainingTimeMs=90000}.
        return "FirmwareFileLoadUpdateEvent{" +
                "mProgressPercent=" + mProgressPercent +
                ", mEstimatedRemainingTimeMs=" + mEstimatedRemainingTimeMs +
                '}';
    }
}
