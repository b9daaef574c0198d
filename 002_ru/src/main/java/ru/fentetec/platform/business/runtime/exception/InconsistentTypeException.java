/*
 * Error raised when an outer argument's type does not match the column or bind variable type;
 * code, number -6562 and text are fixed.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class InconsistentTypeException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public InconsistentTypeException() {
        super("inconsistent_type", -6562, "тип внешнего аргумента должен согласовываться с типом столбца или переменной привязки");
    }
}
