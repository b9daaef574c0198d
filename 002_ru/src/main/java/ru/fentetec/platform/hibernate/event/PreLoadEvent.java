/*
 * Adds no state of its own and carries only the session and the entity instance.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: Событие перед загрузкой сущности
 */
public class PreLoadEvent extends AbstractDatabaseOperationEvent {
    public PreLoadEvent(Session session, Object entity) {
        super(session, entity);
    }
}
