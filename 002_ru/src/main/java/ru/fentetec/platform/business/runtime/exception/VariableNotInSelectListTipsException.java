/*
 * Error for a variable that is missing from a statement's select list; it always passes the number
 * -1007 and fixed text to CoreRuntimeException.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class VariableNotInSelectListTipsException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public VariableNotInSelectListTipsException() {
        super("variable_not_in_select_list_tips", -1007, "переменной нет в списке выборки команды");
    }
}
