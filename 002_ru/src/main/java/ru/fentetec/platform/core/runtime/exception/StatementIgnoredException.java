/*
 * Unchecked error for an ignored statement, with key statement_ignored, code -6550 and English
 * text.
 */
package ru.fentetec.platform.core.runtime.exception;

public class StatementIgnoredException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public StatementIgnoredException() {
		super("statement_ignored", -6550, "Statement ignored");
	}

}
