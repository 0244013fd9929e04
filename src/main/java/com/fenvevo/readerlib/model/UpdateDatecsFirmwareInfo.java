package com.fenvevo.readerlib.model;

/**
 * Progress of a Datecs firmware update. 0/0 means cancelled, total/total means done.
 */
public class UpdateDatecsFirmwareInfo {

    private final int mBytesSent;
    private final int mTotalBytes;

    public UpdateDatecsFirmwareInfo(int bytesSent, int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }
}
