package ru.fentetec.platform.core.runtime.util;

/**
 * Преобразование байтов в шестнадцатеричную строку и обратно.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Two lower-case hex digits per byte; null gives null.
	 */
	public static String encodeHexString(byte[] data) {
		if (data == null) {
			return null;
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask removes the sign bits that the shift keeps. Byte 0xF0 is -16, >> 4 gives
			// -1, and & 0x0F gives 15, which is 'f'.
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * The UTF-8 bytes of the text (the AL32UTF8 database character set) as hex digits; null gives
	 * null.
	 */
	public static String encodeHexString(String text) {
		return text == null ? null : encodeHexString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Digits of either case; an odd length is read with an implied leading zero, as RAW does
	 * ("ABC" is 0A BC). A character that is not a hex digit throws NumberFormatException.
	 */
	public static byte[] decodeHexStringToByte(String hex) {
		if (hex == null) {
			return null;
		}
		int len = hex.length();
		// For an odd length, shift 1 moves every digit one place right, so the first byte gets
		// only a low nibble. "ABC" takes positions 1, 2 and 3, giving 0x0A and 0xBC. An empty
		// string gives an empty array.
		int shift = len % 2;
		byte[] out = new byte[(len + shift) / 2];
		for (int i = 0; i < len; i++) {
			int d = Character.digit(hex.charAt(i), 16);
			if (d < 0) {
				throw new NumberFormatException("Illegal hex character '" + hex.charAt(i) + "' at " + i);
			}
			int pos = i + shift;
			if (pos % 2 == 0) {
				// An even position starts a byte with its high nibble, and the next odd position
				// ORs in the low nibble.
				out[pos / 2] = (byte) (d << 4);
			} else {
				out[pos / 2] |= (byte) d;
			}
		}
		return out;
	}
}
