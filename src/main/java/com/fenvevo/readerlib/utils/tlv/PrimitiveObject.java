package com.fenvevo.readerlib.utils.tlv;

import java.util.Arrays;

/**
 * The value is cloned on set, but getValueBytes returns the internal array, so changes to that
 * array change this object.
 */
public class PrimitiveObject extends AbstractObject implements TlvObj {
	byte[] _val = null;

	public PrimitiveObject(int tag) {
		setTag(tag);
	}

	public PrimitiveObject(int tag, byte[] val) {
		setTag(tag);
		setValue(val);
	}

	public PrimitiveObject(byte[] tag) {
		setTag(tag);
	}

	public PrimitiveObject(byte[] tag, byte[] val) {
		setTag(tag);
		setValue(val);
	}

	/**
	 * Return the length of the object value length in bytes.
	 * 
	 * @see com.fenvevo.readerlib.utils.tlv.TlvObj#getValueLength()
	 * @return Length of the object value in bytes.
	 */
	@Override
	public int getValueLength() {
		// A null value counts as length 0 and is encoded as the single length byte 0x00.
		return (_val != null ? _val.length : 0);
	}

	/**
	 * Return the object value bytes.
	 * 
	 * @see com.fenvevo.readerlib.utils.tlv.TlvObj#getValueBytes()
	 * @return Value as byte array.
	 */
	@Override
	public byte[] getValueBytes() {
		return _val;
	}

	/**
	 * Returns if object is primitive or constructed.
	 * 
	 * @see com.fenvevo.readerlib.utils.tlv.TlvObj#isPrimitive()
	 * @return true if Tlv object is primitive otherwise false (constructed).
	 */
	@Override
	public boolean isPrimitive() {
		return true;
	}

	/**
	 * Return the total length of a Tlv object.
	 * 
	 * @return Tlv Object length.
	 */
	@Override
	public int getObjectLength() {
		int l = getValueLength();
		int total = _tag.length + l;
		total += TlvBERHelper.getSerializedLengthLen(l);

		return total;
	}

	/**
	 * Returns an byte array with serialized (Tag + Len + Val) object.
	 * 
	 * @return Object as byte array.
	 */
	@Override
	public byte[] serialize() {
		int i = 0;
		// Tag, then length field, then value: tag 0x5A with 8 value bytes gives 1 + 1 + 8 = 10
		// bytes.
		byte[] ret = new byte[getObjectLength()];
		int p = 0;

		for (i = 0; i < _tag.length; i++) {
			ret[p++] = _tag[i];
		}

		byte[] len = TlvBERHelper.serializeLength(getValueLength());
		for (i = 0; i < len.length; ++i) {
			ret[p++] = len[i];
		}

		// With a null value, only the tag and the 0x00 length are written.
		if (_val != null) {
			for (i = 0; i < _val.length; i++) {
				ret[p++] = _val[i];
			}
		}

		return ret;
	}

	public void setValue(byte[] value) {
		if (value != null) {
			_val = value.clone();
		} else {
			_val = null;
		}

	}

	public String toString() {
		return "PrimitiveObject{" + "_val=" + Arrays.toString(_val) + '}';
	}
}
