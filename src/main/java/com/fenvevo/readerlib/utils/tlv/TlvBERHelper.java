/*
 * Reads and writes the BER-TLV tag and length fields used by the parser and the TLV object
 * classes. Tag size comes from the first byte and the continuation bits after it, lengths are
 * decoded from short or long form, and serializeLength with getSerializedLengthLen produces the
 * matching encoding.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.Arrays;

/**
 * This file is a representation of common helper functions for BER TLV objects.
 * 
 */
public class TlvBERHelper {
	public static int getTagLength(byte[] data) {
		return getTagLength(data, 0);
	}

	public static int getTagLength(byte[] data, int o) throws PinPlusParseErrorException {
		int tag_len = 1;

		if (data == null) {

			throw new IllegalArgumentException("null");

		}
		try {
			// Low five bits all set means more tag bytes follow: each byte with bit 0x80 set
			// continues the tag, and the first without it ends it, so 9F 02 gives length 2.
			if ((data[o] & 0x1f) == 0x1f) {
				while ((data[o + tag_len] & 0x80) != 0) {
					++tag_len;
				}
				++tag_len;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PinPlusParseErrorException(e.getMessage());
		}
		return tag_len;
	}

	public static byte[] getTag(byte[] data) {
		return getTag(data, 0);
	}

	public static byte[] getTag(byte[] data, int o) throws PinPlusParseErrorException {
		int tag_len = getTagLength(data, o);
		byte[] ret = Arrays.copyOfRange(data, o, o + tag_len);

		return ret;
	}

	public static boolean isConstructed(byte firstTagByte) {
		return (firstTagByte & 0x20) == 0x20;
	}

	public static int getLengthFieldLen(byte[] data, int o) {
		int ret = 0;

		if ((data[o] & 0x80) == 0) {
			ret = 1;
		} else {
			// Long form: the low nibble counts the bytes that follow, so 0x82 gives a 3-byte
			// field.
			ret = 1 + (data[o] & 0x0F);
		}
		return ret;
	}

	public static int getLengthFieldLen(byte[] data) {
		return getLengthFieldLen(data, 0);
	}

	public static byte[] getLengthField(byte[] data, int o) {
		byte[] ret = null;

		if (o < (data.length - 1)) {
			ret = getLengthField(Arrays.copyOfRange(data, o, data.length - 1));
		} else {
			ret = new byte[] { data[o] };
		}

		return ret;

	}

	public static byte[] getLengthField(byte[] data) {

		byte[] ret = Arrays.copyOfRange(data, 0, getLengthFieldLen(data));

		return ret;
	}

	public static int getLength(byte[] data, int o) {
		byte[] len = getLengthField(data, o);
		int ret = 0;
		int i = 0;

		if (len.length == 1) {

			ret = len[0];

		} else {

			// Long-form bytes are combined big-endian as unsigned values, so 82 01 2C yields
			// 0x012C = 300.
			int len_len = len[0] & 0x0f;
			for (i = 0; i < len_len; ++i) {
				ret <<= 8;
				if (len[i + 1] < 0) {
					ret += (len[i + 1] & 0x7f) + 128;
				} else {
					ret += len[i + 1];
				}
			}
		}

		return ret;

	}

	public static int getLength(byte[] data) {
		return getLength(data, 0);
	}

	public static byte[] serializeLength(int value) {
		byte[] ret = null;
		int i = 0;
		int len = getSerializedLengthLen(value);

		if (len == 1) {
			ret = new byte[] { (byte) value };
		} else {
			int len_len = len - 1;
			ret = new byte[len];
			ret[0] = (byte) (0x80 | (len_len & 0x0F));
			for (i = 0; i < len_len; ++i) {
				ret[ret.length - 1 - i] = (byte) (value & 0xFF);
				value >>= 8;
			}
		}

		return ret;
	}

	public static int getSerializedLengthLen(int value) {
		int ret;

		// Values below 128, negatives included, take one short-form byte; otherwise one prefix
		// byte plus the significant bytes, so 300 needs 3.
		if (value < 128) {
			ret = 1;
		} else {
			int value_len = 0;
			int a = value;
			while (a != 0) {
				value_len++;
				a >>= 8;
			}
			if (value_len > 15) {
				throw new IllegalArgumentException("len " + value + "to big for BER TLV!");
			}
			ret = 1 + value_len;
		}
		return ret;
	}
}
