/*
 * Adds the property names of the entity being written to the entity event, for events raised
 * before the database changes, and subclasses add a state array next to them.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: базовый класс событий на уровне БД до обновления БД
 */
public abstract class AbstractPreDatabaseOperationEvent extends AbstractDatabaseOperationEvent {
    private final String[] propertyNames;

    public AbstractPreDatabaseOperationEvent(Session source, Object entity, String[] propertyNames) {
        super(source, entity);
        // The array is kept by reference and not copied, so changes the caller makes later show
        // through getPropertyNames.
        this.propertyNames = propertyNames;
    }

    public String[] getPropertyNames() {
        return this.propertyNames;
    }
}
