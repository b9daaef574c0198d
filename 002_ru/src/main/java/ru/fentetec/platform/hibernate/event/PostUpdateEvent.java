/*
 * Carries the entity's new and old state arrays, the dirty property indexes, a validity flag, the
 * persister and a predicate for listeners. Most fields are fixed at construction. The
 * system-columns-cached flag and the not-cached column names are filled in later through setters
 * and start as false and null.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: Событие после обновления
 */
public class PostUpdateEvent extends AbstractDatabaseOperationEvent {

    private Object[] state;
    private Object[] oldState;
    private final int[] dirtyProperties;
    private final boolean isValidPersister;
    /**
     * Typed as Object, so readers must cast it to the persister type they expect.
     */
    private final Object persister;

    private boolean isSystemColumnsCached;
    private String[] notCachedColumns;
    private final EventPredicate<Object> predicate;

    public PostUpdateEvent(Session source, Object entity, Object[] state, Object[] oldState, int[] dirtyProperties,
                           boolean isValidPersister, Object persister, EventPredicate<Object> predicate) {
        super(source, entity);
        this.state = state;
        this.oldState = oldState;
        this.dirtyProperties = dirtyProperties;
        this.isValidPersister = isValidPersister;
        this.persister = persister;
        this.predicate = predicate;
    }

    public Object[] getOldState() {
        return oldState;
    }

    public Object[] getState() {
        return state;
    }

    public int[] getDirtyProperties() {
        return dirtyProperties;
    }

    /**
     * Returns the flag given at construction; the event does not check the persister itself.
     */
    public boolean isValidPersister() {
        return isValidPersister;
    }

    public boolean isSystemColumnsCached() {
        return isSystemColumnsCached;
    }

    public void setSystemColumnsCached(boolean isSystemColumnsCached) {
        this.isSystemColumnsCached = isSystemColumnsCached;
    }

    public String[] getNotCachedColumns() {
        return notCachedColumns;
    }

    public void setNotCachedColumns(String[] notCachedColumns) {
        this.notCachedColumns = notCachedColumns;
    }

    public Object getPersister() {
        return persister;
    }

    public EventPredicate<Object> getPredicate() {
        return predicate;
    }
}
