/*
 * Error stating that a statement was not parsed, built from the fixed code no_statement_parsed,
 * the number -1003 and a Russian message.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class NoStatementParsedException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public NoStatementParsedException() {
        super("no_statement_parsed", -1003, "команда не прошла синтаксический анализ");
    }
}
