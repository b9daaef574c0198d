package ru.fentetec.platform.crpwd.util;

/**
 * Кодирование Base64 (RFC 2045 alphabet).
 * <p>
 * encode gives one line without breaks; decode also accepts text split into lines (MIME), since
 * encoded values come from files and configuration.
 */
public class Base64 {

	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @throws IllegalArgumentException when the text is not Base64
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		// The MIME decoder skips line breaks and any other characters outside the Base64 alphabet.
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
