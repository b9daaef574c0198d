/*
 * Fixed-code exception for a malformed XPath expression; the key, code -31013 and text never
 * change between instances.
 */
package ru.fentetec.platform.core.runtime.exception;

/**
 * Code -31013 (ORA-31013).
 */
public class InvalidXpathExpressionEcxeption extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidXpathExpressionEcxeption() {
		super("invalid_xpath_expression", -31013, "Неверное выражение XPATH");
	}

}
