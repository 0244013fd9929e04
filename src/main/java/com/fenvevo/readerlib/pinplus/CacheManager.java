package com.fenvevo.readerlib.pinplus;

import java.util.Arrays;

/**
 * Joins the chunks a transport receives into whole messages. Bytes are taken one at a time; when
 * they form a complete message it is handed to the listener and the cache starts over.
 */
public abstract class CacheManager {

    public interface MessageCompleteListener {
        void onMessageComplete(byte[] message);
    }

    private final MessageCompleteListener mListener;
    protected byte[] mCache = new byte[64];
    protected int mCount;

    protected CacheManager(MessageCompleteListener listener) {
        mListener = listener;
    }

    public synchronized void reset() {
        mCount = 0;
    }

    public synchronized void addChunk(byte[] chunk) {
        for (byte b : chunk) {
            if (mCount == mCache.length) {
                mCache = Arrays.copyOf(mCache, mCount * 2);
            }
            mCache[mCount++] = b;
            if (isMessageComplete()) {
                byte[] message = Arrays.copyOf(mCache, mCount);
                mCount = 0;
                mListener.onMessageComplete(message);
            }
        }
    }

    /**
     * Whether the mCount bytes in mCache form a whole message.
     */
    protected abstract boolean isMessageComplete();
}
