/*
 * Unchecked error raised when result set variable types and query return types disagree, with key,
 * code -3396 and a fixed Russian message.
 */
package ru.fentetec.platform.core.runtime.exception;

public class ReturnTypesOfResultSetVariablesOrQueryDoNotMatch extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public ReturnTypesOfResultSetVariablesOrQueryDoNotMatch() {
		super("return_types_of_result_set_variables_or_query_do_not_match", -3396, "возвратные типы переменных Result Set или запроса не совпадают");
	}

}
