package com.fenvevo.readerlib.utils.tlv;

/**
 * Holds the tag of a TLV object. An int tag is stored in its shortest big-endian form, e.g. 0xE1
 * as E1 and 0x9F02 as 9F 02.
 */
public abstract class AbstractObject implements TlvObj {

	protected byte[] _tag = null;

	public void setTag(int tag) {
		int len = 1;
		while (len < 4 && (tag >>> (8 * len)) != 0) {
			++len;
		}
		_tag = new byte[len];
		for (int i = 0; i < len; ++i) {
			_tag[i] = (byte) (tag >>> (8 * (len - 1 - i)));
		}
	}

	public void setTag(byte[] tag) {
		_tag = tag.clone();
	}

	@Override
	public int getTagAsInteger() {
		int ret = 0;
		for (int i = 0; i < _tag.length; ++i) {
			ret = (ret << 8) | (_tag[i] & 0xFF);
		}
		return ret;
	}
}
