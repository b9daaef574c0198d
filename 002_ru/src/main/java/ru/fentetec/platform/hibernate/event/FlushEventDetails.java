/*
 * Immutable record of one entity seen during a flush: the entity itself, the query spaces it was
 * given (null when there were none), and whether the entity was still being saved.
 */
package ru.fentetec.platform.hibernate.event;

import java.util.Set;

public class FlushEventDetails {
    private final Object baseObject;
    private final Set<?> querySpaces;
    private final boolean isSaving;

    public FlushEventDetails(Object baseObject, Set<?> querySpaces, boolean isSaving) {
        this.baseObject = baseObject;
        this.querySpaces = querySpaces;
        this.isSaving = isSaving;
    }

    public Object getBaseObject() {
        return baseObject;
    }

    public Set<?> getQuerySpaces() {
        return querySpaces;
    }

    public boolean isSaving() {
        return isSaving;
    }
}
