/*
 * Post-insert event holding the inserted entity and its state array, which is stored exactly as it
 * was passed in.
 */
package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

public class PostInsertEvent extends AbstractDatabaseOperationEvent {

    private Object[] state;

    public PostInsertEvent(Session source, Object entity, Object[] state) {
        super(source, entity);
        this.state = state;
    }

    public Object[] getState() {
        return this.state;
    }

}
