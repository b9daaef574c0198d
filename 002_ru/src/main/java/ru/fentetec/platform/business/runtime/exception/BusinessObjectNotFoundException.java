/*
 * Application error for a primary-key lookup that found no object. Besides the number and text
 * passed to ApplicationErrorException, it keeps the requested identifier and entity name, so
 * handlers can report which object was missing.
 */
package ru.fentetec.platform.business.runtime.exception;

import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;

/**
 * Исключение, возникающее в случае, если не удалось найти по первичному ключу
 * требуемый экземпляр запрашиваемого класса.
 *
 *
 */
public class BusinessObjectNotFoundException extends ApplicationErrorException {

    private static final long serialVersionUID = 1L;

    /**
     * Typed as Object so that any key type fits; it is stored as given, with no null check.
     */
    private final Object identifier;

    private final String entityName;

    public BusinessObjectNotFoundException(
            int error_number,
            String message_text,
            Object identifier,
            String entityName) {
        super(error_number, message_text);
        this.identifier = identifier;
        this.entityName = entityName;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public String getEntityName() {
        return entityName;
    }
}
