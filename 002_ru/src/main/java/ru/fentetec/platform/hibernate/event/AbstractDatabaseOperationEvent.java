/*
 * Base for events about one entity: it adds the affected entity, fixed at construction, to the
 * session that AbstractEvent already keeps.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: базовый класс событий при операции с БД
 */
public abstract class AbstractDatabaseOperationEvent extends AbstractEvent {

    private final Object entity;

    public AbstractDatabaseOperationEvent(Session source, Object entity) {
        super(source);
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}
