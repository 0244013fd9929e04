package com.fenvevo.readerlib.pinplus;

import com.fenvevo.readerlib.pinplus.model.BaseMessage;

/**
 * For links that carry raw frames: a frame is complete once STX, length, SQN, payload (with
 * security byte and MAC when protected), CRC and ETX have arrived. The length is the low 14 bits
 * of the header.
 */
public class AirInputCacheManager extends CacheManager {

    public interface MessageListener extends MessageCompleteListener {
    }

    public AirInputCacheManager(MessageCompleteListener listener) {
        super(listener);
    }

    @Override
    protected boolean isMessageComplete() {
        if (mCount < BaseMessage.HEADER_LENGTH) {
            return false;
        }
        int length = ((mCache[1] & 0x3F) << 8) | (mCache[2] & 0xFF);
        if ((mCache[1] & 0x80) != 0) {
            length += BaseMessage.CRYPTO_HEADER_LENGTH + BaseMessage.MAC_LENGTH;
        }
        return mCount >= BaseMessage.HEADER_LENGTH + BaseMessage.SEQUENCE_NUMBER_LENGTH + length
                + BaseMessage.CRC16_LENGTH + BaseMessage.ETX_LENGTH;
    }
}
