/*
 * Post-delete event holding the entity and the state array it had when it was deleted, with the
 * array kept by reference.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

public class PostDeleteEvent extends AbstractDatabaseOperationEvent {

    private Object[] deletedState;

    public PostDeleteEvent(Session source, Object entity, Object[] deletedState) {
        super(source, entity);
        this.deletedState = deletedState;
    }

    public Object[] getDeletedState() {
        return this.deletedState;
    }

}
