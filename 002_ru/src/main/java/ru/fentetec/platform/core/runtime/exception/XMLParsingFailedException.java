/*
 * Unchecked XML parsing failure, code -31011; the one-argument form appends the given text after a
 * colon.
 */
package ru.fentetec.platform.core.runtime.exception;

public class XMLParsingFailedException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public XMLParsingFailedException() {
		super("xml_parsing_failed", -31011, "сбой разбора XML");
	}

	public XMLParsingFailedException(String err) {
		super("xml_parsing_failed", -31011, "сбой разбора XML: " + err);

	}

}
