/*
 * Decodes BER-TLV byte blocks into vectors of primitive and constructed objects and searches those
 * vectors by tag. The parse overloads check the requested range, then call fillVector repeatedly;
 * each call reads one tag, length and value and returns where the next object starts, and
 * constructed values are parsed recursively into child vectors.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.Arrays;
import java.util.Vector;

/**
 * Parse data and return Vector with TlvObj inside.
 */

public class Parser {
	private static final int	MAX_LENGTH_VALUE	= 10000;

	public static Vector<TlvObj> parse(byte[] dataBlock) throws PinPlusParseErrorException {
		return parse(dataBlock, 0);
	}

	public static Vector<TlvObj> parse(byte[] dataBlock, int o)
			throws PinPlusParseErrorException {

		// An offset equal to the array length passes this check and gives an empty vector, because
		// len is then 0.
		if ((dataBlock == null) || (dataBlock.length == 0) || (o > dataBlock.length)) {
			throw new PinPlusParseErrorException("no input!");
		}

		return parse(dataBlock, o, dataBlock.length - o);

	}

	public static Vector<TlvObj> parse(byte[] dataBlock, int o, int len)
			throws PinPlusParseErrorException {
		Vector<TlvObj> ret = null;

		if ((dataBlock == null) || (dataBlock.length == 0) || (o > dataBlock.length)
				|| ((o + len) > dataBlock.length)) {
			throw new PinPlusParseErrorException("no input!");
		}

		ret = new Vector<TlvObj>();
		int end = o + len;
		// Each fillVector call consumes one whole object, whose size is checked against dataBlock
		// rather than against end.
		while (o < end) {
			o = fillVector(ret, dataBlock, o);
		}

		return ret;
	}

	public static int findTagPositionInVector(Vector<TlvObj> vec, int searchTag) {
		return findTagPositionInVector(vec, searchTag, 0);
	}

	/**
	 * Returns the index of the first element at or after startPos whose integer tag equals
	 * searchTag, or -1 when none does.
	 */
	public static int findTagPositionInVector(Vector<TlvObj> vec, int searchTag, int startPos) {
		int i = 0;
		boolean failed = true;

		for (i = startPos; i < vec.size(); ++i) {
			if (vec.elementAt(i).getTagAsInteger() == searchTag) {
				startPos = i;
				failed = false;
				break;
			}
		}
		if (failed) {
			startPos = -1;
		}

		return startPos;

	}

	protected ObjInVector objInVector(TlvObj obj, int pos) {
		return new ObjInVector(obj, pos);
	}

	public class ObjInVector {
		int		_pos	= -1;
		TlvObj	_obj	= null;

		ObjInVector(TlvObj obj, int pos) {
			_obj = obj;
			_pos = pos;
		}

		public int getPos() {
			return _pos;
		}

		public TlvObj getObj() {
			return _obj;
		}
	}

	public static ObjInVector findTagAndPosInVector(Vector<TlvObj> vec, int searchTag) {
		return findTagAndPosInVector(vec, searchTag, 0);
	}

	public static ObjInVector findTagAndPosInVector(Vector<TlvObj> vec, int searchTag,
			int startPos) {
		int p = -1;
		ObjInVector ret = null;
		TlvObj obj = null;

		p = findTagPositionInVector(vec, searchTag, startPos);
		if (p >= 0) {
			obj = vec.elementAt(p);
			// ObjInVector is a non-static inner class, so a Parser instance is needed to create
			// it.
			ret = new Parser().objInVector(obj, p);
		}

		return ret;

	}

	public static TlvObj findTagInVector(Vector<TlvObj> vec, int searchTag) {
		return findTagInVector(vec, searchTag, 0);
	}

	public static TlvObj findTagInVector(Vector<TlvObj> vec, int searchTag, int startPos) {
		int p = -1;
		TlvObj ret = null;

		p = findTagPositionInVector(vec, searchTag, startPos);
		if (p >= 0) {
			ret = vec.elementAt(p);
		}

		return ret;

	}

	/**
	 * Parses one TLV object at the given offset into the vector, descending into constructed objects.
	 *
	 * @return offset right after the parsed object.
	 */
	static int fillVector(Vector<TlvObj> vec, byte[] dataBlock, int o)
			throws PinPlusParseErrorException {
		int o1 = -1;
		int len = 0;
		int fl_len = 0;
		byte[] tag = null;
		AbstractObject obj = null;
		Vector<TlvObj> ch = null;
		int chEnd = -1;
		int tag_len = -1;

		tag = TlvBERHelper.getTag(dataBlock, o);
		tag_len = tag.length;

		o += tag_len;

		// If the tag used up the rest of the block, there is no length field to read.
		if (o >= dataBlock.length) {
			throw new PinPlusParseErrorException("Length field missing");
		}

		fl_len = TlvBERHelper.getLengthFieldLen(dataBlock, o);
		if (fl_len > (dataBlock.length - o)) {
			throw new PinPlusParseErrorException("Length field too long");
		}

		// Example: bytes 82 01 2C give fl_len 3 and len 300, which must fit in the bytes after the
		// length field.
		len = TlvBERHelper.getLength(dataBlock, o);
		if ((len < 0) || (len > (dataBlock.length - o - fl_len))) {
			throw new PinPlusParseErrorException("Length value too high");
		}

		o += fl_len;

		byte[] content = null;
		if (len > 0) {
			// Children of a constructed object are parsed from this copy, so their offsets start
			// at 0; a zero length leaves content null.
			content = Arrays.copyOfRange(dataBlock, o, o + len);
		}
		// Keeps the value start, because the loop below reuses o for positions inside content.
		o1 = o;

		if (TlvBERHelper.isConstructed(tag[0]) == true) {

			if (content != null) {
				ch = new Vector<TlvObj>();
				chEnd = content.length;
				o = 0;
				while (o < chEnd) {
					o = fillVector(ch, content, o);
				}
			}

			// With an empty value ch stays null, giving a constructed object with no children.
			obj = new ConstructedObject(tag, ch);

		} else {

			obj = new PrimitiveObject(tag, content);

		}
		vec.add(obj);

		return o1 + len;

	}

}
