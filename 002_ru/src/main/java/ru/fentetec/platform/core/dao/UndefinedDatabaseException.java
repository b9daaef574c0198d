/*
 * Unchecked error when an alias has no database of the given type.
 */
package ru.fentetec.platform.core.dao;

public class UndefinedDatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    UndefinedDatabaseException(String alias, DatabaseType type) {
        super("Database of type " + type + " is undefined for " + alias);
    }
}
