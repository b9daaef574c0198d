package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: Событие до обновления сущности
 */
public class PreUpdateEvent extends AbstractPreDatabaseOperationEvent {

    private Object[] state;
    private Object[] oldState;

    /**
     * state and oldState are indexed like propertyNames; changes to the elements of state reach
     * whoever holds the same array, so a listener can still change the values written.
     */
    public PreUpdateEvent(Session source, Object entity, String[] propertyNames, Object[] state, Object[] oldState) {
        super(source, entity, propertyNames);
        this.state = state;
        this.oldState = oldState;
    }

    /**
     * Returns the array itself, not a copy, which is what lets a listener's changes to its
     * elements reach the update.
     */
    public Object[] getState() {
        return this.state;
    }

    public Object[] getOldState() {
        return this.oldState;
    }
}
