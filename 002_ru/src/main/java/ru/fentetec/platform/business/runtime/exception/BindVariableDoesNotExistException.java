/*
 * Error for a bind variable that does not exist, built only from the fixed code, number -1006 and
 * Russian text passed to CoreRuntimeException.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class BindVariableDoesNotExistException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public BindVariableDoesNotExistException() {
        super("bind_variable_does_not_exist", -1006, "переменной привязки не существует");
    }
}
