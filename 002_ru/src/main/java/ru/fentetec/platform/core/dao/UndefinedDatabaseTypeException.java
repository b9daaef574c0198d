/*
 * Unchecked error for an undefined database type name, quoted in the message.
 */
package ru.fentetec.platform.core.dao;

public class UndefinedDatabaseTypeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    UndefinedDatabaseTypeException(String name) {
        super("Database type " + name + " is undefined");
    }
}
