package com.fenvevo.readerlib.utils.tlv;

import java.util.Vector;

/**
 * A TLV object whose value is a list of child objects. Children are kept by reference, and _vals
 * stays null until the first non-null append.
 */
public class ConstructedObject extends AbstractObject implements TlvObj {

	Vector<TlvObj> _vals = null;

	public ConstructedObject(int tag) {
		setTag(tag);
	}

	public ConstructedObject(int tag, TlvObj val) {
		setTag(tag);
		appendVal(val);
	}

	public ConstructedObject(int tag, Vector<TlvObj> val) {
		setTag(tag);
		appendVals(val);
	}

	public ConstructedObject(int tag, TlvObj[] val) {
		setTag(tag);
		appendVals(val);
	}

	public ConstructedObject(byte[] tag) {
		setTag(tag);
	}

	public ConstructedObject(byte[] tag, TlvObj val) {
		setTag(tag);
		appendVal(val);
	}

	public ConstructedObject(byte[] tag, Vector<TlvObj> vals) {
		setTag(tag);
		appendVals(vals);
	}

	public ConstructedObject(byte[] tag, TlvObj[] vals) {
		setTag(tag);
		appendVals(vals);
	}

	/**
	 * Return the length of the object value length in bytes.
	 * 
	 * @see com.fenvevo.readerlib.utils.tlv.TlvObj#getValueLength()
	 * @return Length of the object value in bytes.
	 */
	@Override
	public int getValueLength() {
		int l = 0;
		if (_vals != null && _vals.size() != 0) {
			for (int i = 0; i < _vals.size(); ++i) {
				// Each child counts with its full encoded size (tag, length field and value), not
				// just its value.
				l += _vals.elementAt(i).getObjectLength();
			}

		}
		return l;
	}

	/**
	 * Return the serialized encodings (tag, length and value) of all child objects, one after another.
	 * 
	 * @see com.fenvevo.readerlib.utils.tlv.TlvObj#getValueBytes()
	 * @return Value as byte array.
	 */
	@Override
	public byte[] getValueBytes() {
		byte[] val = null;
		byte[] part = null;
		int p = 0;
		int i = 0;
		int j = 0;
		int vl = getValueLength();

		// Returns null when there are no children or all children have zero length.
		if (vl == 0) {
			val = null;
		} else {
			val = new byte[vl];
			p = 0;
			for (i = 0; i < _vals.size(); ++i) {
				part = _vals.elementAt(i).serialize();
				for (j = 0; j < part.length; ++j) {
					val[p++] = part[j];
				}
			}
		}

		return val;
	}

	/**
	 * Return the object value as a vector of TLV objects (tag,len,value).
	 * 
	 * @return Value vector.
	 */
	public Vector<TlvObj> getValueVector() {
		return _vals;
	}

	/**
	 * Returns if object is primitive or constructed.
	 * 
	 * @see com.fenvevo.readerlib.utils.tlv.TlvObj#isPrimitive()
	 * @return true if Tlv object is primitive otherwise false (constructed).
	 */
	@Override
	public boolean isPrimitive() {
		return false;
	}

	/**
	 * Return the total length of a Tlv object.
	 * 
	 * @return Tlv Object length.
	 */
	@Override
	public int getObjectLength() {
		int l = getValueLength();
		// The length field grows with the value: a 1-byte tag with 200 value bytes needs 0x81
		// 0xC8, so the total is 1 + 2 + 200 = 203.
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
		int j = 0;
		// The buffer size comes from getObjectLength, so the children's serialized bytes must add
		// up to getValueLength.
		byte[] ret = new byte[getObjectLength()];
		int p = 0;
		int values_len = 0;

		for (i = 0; i < _tag.length; i++) {
			ret[p++] = _tag[i];
		}

		values_len = getValueLength();
		byte[] len = TlvBERHelper.serializeLength(values_len);
		for (i = 0; i < len.length; ++i) {
			ret[p++] = len[i];
		}

		// Children are written as full TLV encodings in insertion order.
		for (i = 0; _vals != null && i < _vals.size(); ++i) {
			byte[] val = _vals.elementAt(i).serialize();
			for (j = 0; j < val.length; ++j) {
				ret[p++] = val[j];
			}
		}

		return ret;
	}

	/**
	 * Add object to value vector.
	 * 
	 * @param val - object.
	 */
	public void appendVal(TlvObj val) {
		// A null child is ignored.
		if (val != null) {
			if (_vals == null) {
				_vals = new Vector<TlvObj>();
			}
			_vals.add(val);
		}
	}

	/**
	 * Add objects to value vector.
	 * 
	 * @param vals - object vector.
	 */
	public void appendVals(Vector<TlvObj> vals) {
		if (vals != null) {
			if (_vals == null) {
				_vals = new Vector<TlvObj>();
			}
			_vals.addAll(vals);
		}
	}

	public void appendVals(TlvObj[] vals) {
		int i = 0;

		if (vals != null) {
			if (_vals == null) {
				// Array entries are added as they are, including null ones, unlike appendVal.
				_vals = new Vector<TlvObj>(vals.length);
			} else {
				if (_vals.capacity() - _vals.size() < vals.length) {
					_vals.ensureCapacity(_vals.size() + vals.length);
				}
			}
			for (i = 0; i < vals.length; ++i) {
				_vals.add(vals[i]);
			}
		}

	}

	/**
	 * The vector is emptied but kept; both an empty and a null vector give a value length of 0.
	 */
	public void clearVals() {
		if (_vals != null) {
			_vals.clear();
		}
	}

	public String toString() {
		return "ConstructedObject{" + "_vals=" + _vals + '}';
	}
}
