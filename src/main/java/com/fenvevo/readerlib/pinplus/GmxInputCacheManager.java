package com.fenvevo.readerlib.pinplus;

/**
 * For the byte-stuffed GMX link (BtSmartGmxEncodeUtil): a message ends with 0E 0E or 0E 0F. The
 * second byte of an escape is always 0xF0 or above, so those pairs only occur as the end marker.
 * The message is handed on still encoded.
 */
public class GmxInputCacheManager extends CacheManager {

    public GmxInputCacheManager(MessageCompleteListener listener) {
        super(listener);
    }

    @Override
    protected boolean isMessageComplete() {
        return mCount >= 2 && mCache[mCount - 2] == 0x0E && (mCache[mCount - 1] == 0x0E || mCache[mCount - 1] == 0x0F);
    }
}
