/*
 * Pre-insert event that pairs the property names from its base class with the state array about to
 * be inserted, keeping that array by reference.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: Событие до вставки сущности
 */
public class PreInsertEvent extends AbstractPreDatabaseOperationEvent {

    private Object[] state;

    public PreInsertEvent(Session source, Object entity, String[] propertyNames, Object[] state) {
        super(source, entity, propertyNames);
        this.state = state;
    }

    public Object[] getState() {
        return this.state;
    }
}
