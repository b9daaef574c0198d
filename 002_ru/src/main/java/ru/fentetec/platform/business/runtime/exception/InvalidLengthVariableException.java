/*
 * Error for an unacceptable length of a variable's character string. It takes no arguments and
 * always passes the number -1459 with a fixed Russian message.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

/**
 * Недопустимая длина для символьной строки переменной
 *
 */
public class InvalidLengthVariableException extends CoreRuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidLengthVariableException() {
        super("invalid_length_for_variable_character_string", -1459, "неприемлемая длина для символьной строки переменной");
    }
}
