/*
 * Pre-delete event that adds the entity's state array at deletion to the property names from its
 * base class, with both arrays stored as they were passed.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: Событие до удаления сущности
 */
public class PreDeleteEvent extends AbstractPreDatabaseOperationEvent {

    private Object[] deletedState;

    public PreDeleteEvent(Session source, Object entity, String[] propertyNames, Object[] deletedState) {
        super(source, entity, propertyNames);
        this.deletedState = deletedState;
    }

    public Object[] getDeletedState() {
        return this.deletedState;
    }
    
}
