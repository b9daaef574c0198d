/*
 * Unchecked XPath compilation failure, code -31063; the string constructor appends the given
 * detail after a colon to the default text.
 */
package ru.fentetec.platform.core.runtime.exception;

public class XpathCompilationFailedEcxeption extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public XpathCompilationFailedEcxeption() {
		super("xpath_compilation_failed", -31063, "Сбой компиляции XPATH");
	}

	public XpathCompilationFailedEcxeption(String message) {
		super("xpath_compilation_failed", -31063, "Сбой компиляции XPATH: " + message);

	}

}
