/*
 * Post-load event that carries only the session and the loaded entity.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

public class PostLoadEvent extends AbstractDatabaseOperationEvent {
    public PostLoadEvent(Session session, Object entity) {
        super(session, entity);
    }
}
