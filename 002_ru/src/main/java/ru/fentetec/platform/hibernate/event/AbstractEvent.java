package ru.fentetec.platform.hibernate.event;

import ru.fentetec.platform.hibernate.Session;

/**
 * Описание: базовый класс сессионных событий
 */
public abstract class AbstractEvent {

    /**
     * Сессия, в которой сгенерировано событие
     */
    private final Session session;

    /**
     * The session is stored as given and cannot be replaced, because getSession is final and the
     * field is final.
     */
    public AbstractEvent(Session source) {
        this.session = source;
    }

    public final Session getSession() {
        return session;
    }
    
}
