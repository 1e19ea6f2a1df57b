/*
 * Packs and unpacks big-endian integers in byte arrays; twoBytesToInt reverses intToTwoBytes for
 * values 0 to 65535, and callers must leave room for offset + 1.
 */
package com.cn.jalriro;

/**
 * 整数与字节之间的转换，高字节在前
 *
 */
public class ByteConvert {

	/** Writes the low 16 bits of value into data[offset] (high byte) and data[offset + 1]. */
	public static void intToTwoBytes(int value, byte[] data, int offset) {
		data[offset] = (byte) ((value >> 8) & 0xFF);
		data[offset + 1] = (byte) (value & 0xFF);
	}

	/** Writes the low 8 bits of value into data[offset]. */
	public static void intToOneBytes(int value, byte[] data, int offset) {
		data[offset] = (byte) (value & 0xFF);
	}

	/** Reads data[offset] (high byte) and data[offset + 1] as an unsigned 16-bit value. */
	public static int twoBytesToInt(byte[] data, int offset) {
		// Masking with 0xFF stops sign extension: the bytes 0x01, 0xF4 give 256 + 244 = 500, never
		// a negative number.
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}
}
