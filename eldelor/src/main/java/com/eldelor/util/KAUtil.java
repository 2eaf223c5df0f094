package com.eldelor.util;

/**
 * Helpers that packets use to serialize their header and to display bytes.
 */
public class KAUtil {
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Writes value big-endian into buf at offset, as DataOutputStream puts it on the wire.
	 * @return the offset after the value
	 */
	public static int serializeShort(short value, byte[] buf, int offset) {
		buf[offset++] = (byte) (value >> 8);
		buf[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Writes value big-endian into buf at offset, as DataOutputStream puts it on the wire.
	 * @return the offset after the value
	 */
	public static int serializeInt(int value, byte[] buf, int offset) {
		buf[offset++] = (byte) (value >> 24);
		buf[offset++] = (byte) (value >> 16);
		buf[offset++] = (byte) (value >> 8);
		buf[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Shows the first length bytes of data in hex, separated by spaces, 16 bytes a line.
	 */
	public static String bin2display(byte[] data, int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (i > 0)
				sb.append(i % 16 == 0 ? '\n' : ' ');
			sb.append(HEX_DIGITS.charAt((data[i] >> 4) & 0x0f));
			sb.append(HEX_DIGITS.charAt(data[i] & 0x0f));
		}
		return sb.toString();
	}
}
