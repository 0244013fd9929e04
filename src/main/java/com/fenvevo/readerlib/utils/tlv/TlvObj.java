package com.fenvevo.readerlib.utils.tlv;

/**
 * A BER TLV object: tag, length and value, where the value is bytes or child objects.
 */
public interface TlvObj {

    int getValueLength();

    byte[] getValueBytes();

    boolean isPrimitive();

    int getObjectLength();

    byte[] serialize();

    int getTagAsInteger();
}
