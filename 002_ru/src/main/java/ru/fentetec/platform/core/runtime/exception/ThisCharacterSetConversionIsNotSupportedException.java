/*
 * Character-set conversion error with a fixed key and code; the two constructors differ only in
 * their text.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -1482 (ORA-01482). The character set follows the text after a colon.
 */
public class ThisCharacterSetConversionIsNotSupportedException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ThisCharacterSetConversionIsNotSupportedException() {
		super("character_set_conversion_is_not_supported", -1482, "набор символов не поддерживается");
	}

	/**
	 * detail is concatenated unchanged, so a null detail appears as the word null after the colon.
	 */
	public ThisCharacterSetConversionIsNotSupportedException(String detail) {
		super("character_set_conversion_is_not_supported", -1482, "набор символов не поддерживается: " + detail);
	}

}
