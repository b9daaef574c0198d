/*
 * Forwards Hibernate's entity and flush events to the platform's HibernateListener. Each active
 * callback turns the Hibernate event into the platform's own event type through convertEvent,
 * which also finds the platform Session that matches the Hibernate session through SessionManager.
 * The post-insert, post-update and post-delete callbacks pass that Session again as a separate
 * argument. The load, dirty-check and flush-entity callbacks are registered but do nothing, and
 * the pre-event callbacks return the listener's boolean straight to Hibernate.
 */
package ru.fentetec.platform.hibernate.impl;

import org.hibernate.HibernateException;
import org.hibernate.event.spi.AutoFlushEvent;
import org.hibernate.event.spi.AutoFlushEventListener;
import org.hibernate.event.spi.DirtyCheckEvent;
import org.hibernate.event.spi.DirtyCheckEventListener;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.FlushEntityEvent;
import org.hibernate.event.spi.FlushEntityEventListener;
import org.hibernate.event.spi.FlushEvent;
import org.hibernate.event.spi.FlushEventListener;
import org.hibernate.event.spi.LoadEvent;
import org.hibernate.event.spi.LoadEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;

import ru.fentetec.platform.core.dao.SessionManager;
import ru.fentetec.platform.hibernate.HibernateListener;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.event.AbstractEvent;
import ru.fentetec.platform.hibernate.event.DirtyColumnsChecker;
import ru.fentetec.platform.hibernate.event.FlushEventConsumer;

public class HibernateEventInterceptor implements PostLoadEventListener, PostInsertEventListener,
        PostUpdateEventListener, LoadEventListener, PreUpdateEventListener, FlushEventListener, PostDeleteEventListener,
        PreDeleteEventListener, DirtyCheckEventListener, AutoFlushEventListener, FlushEntityEventListener,
        PreInsertEventListener {

    private static final long serialVersionUID = 4632435245735734293L;

    /**
     * The single receiver for every non-empty callback; a null listener set here would fail on the
     * first such event.
     */
    private HibernateListener listener = null;

    public HibernateEventInterceptor(HibernateListener listener) {
        this.listener = listener;
    }

    /**
     * The platform event from convertEvent already carries the Session; the second findSession
     * call repeats the same lookup to fill the listener's separate parameter.
     */
    @Override
    public void onPostInsert(PostInsertEvent event) {
        listener.onPostInsert((ru.fentetec.platform.hibernate.event.PostInsertEvent)convertEvent(event),
                findSession(event.getSession()));
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        listener.onPostUpdate((ru.fentetec.platform.hibernate.event.PostUpdateEvent)convertEvent(event),
                findSession(event.getSession()));
    }

    /**
     * Post-load passes only the converted event, whose Session was found in convertEvent.
     */
    @Override
    public void onPostLoad(PostLoadEvent event) {
        listener.onPostLoad((ru.fentetec.platform.hibernate.event.PostLoadEvent)convertEvent(event));
    }

    @Override
    public void onLoad(LoadEvent event, LoadType loadType) throws HibernateException {

    }

    /**
     * In Hibernate, a true result from a pre-update, pre-insert or pre-delete listener vetoes the
     * operation, so the platform listener's answer decides whether the row is written.
     */
    @Override
    public boolean onPreUpdate(PreUpdateEvent event) {
        return listener.onPreUpdate((ru.fentetec.platform.hibernate.event.PreUpdateEvent) convertEvent(event));
    }

    @Override
    public void onDirtyCheck(DirtyCheckEvent event) throws HibernateException {

    }

    @Override
    public void onFlush(FlushEvent event) throws HibernateException {
        listener.onFlush((ru.fentetec.platform.hibernate.event.FlushEvent)convertEvent(event));
    }

    @Override
    public void onAutoFlush(AutoFlushEvent event) throws HibernateException {
        listener.onAutoFlush((ru.fentetec.platform.hibernate.event.AutoFlushEvent)convertEvent(event));
    }

    @Override
    public void onFlushEntity(FlushEntityEvent event) throws HibernateException {

    }

    @Override
    public boolean onPreInsert(PreInsertEvent event) {
        return listener.onPreInsert((ru.fentetec.platform.hibernate.event.PreInsertEvent) convertEvent(event));
    }

    @Override
    public boolean onPreDelete(PreDeleteEvent event) {
        return listener.onPreDelete((ru.fentetec.platform.hibernate.event.PreDeleteEvent) convertEvent(event));
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        listener.onPostDelete((ru.fentetec.platform.hibernate.event.PostDeleteEvent) convertEvent(event),
                findSession(event.getSession()));
    }


    /**
     * Maps the Hibernate session, given as an EventSource, to the platform Session held in
     * SessionManager's sessions.
     */
    private Session findSession(EventSource session) {
        return SessionManager.get().getSessions().get(session);
    }

    /**
     * Tests the event class in a fixed order and builds the matching platform event around the
     * Session found for it; an event class that is not listed yields null.
     */
    private AbstractEvent convertEvent(org.hibernate.event.spi.AbstractEvent event) {
        Session session = findSession(event.getSession());
        if (event instanceof PostInsertEvent) {
            PostInsertEvent e = (PostInsertEvent)event;
            return new ru.fentetec.platform.hibernate.event.PostInsertEvent(session, e.getEntity(), e.getState());
        }

        if (event instanceof PostUpdateEvent) {
            PostUpdateEvent e = (PostUpdateEvent)event;
            // Records whether the persister is a SingleTableEntityPersister; the platform event
            // receives that flag, the persister itself and a new DirtyColumnsChecker.
            boolean isValidPersister = e.getPersister() instanceof SingleTableEntityPersister;
            return new ru.fentetec.platform.hibernate.event.PostUpdateEvent(session, e.getEntity(), e.getState(),
                    e.getOldState(), e.getDirtyProperties(), isValidPersister, e.getPersister(),
                    new DirtyColumnsChecker());
        }

        if (event instanceof PostLoadEvent) {
            return new ru.fentetec.platform.hibernate.event.PostLoadEvent(session, ((PostLoadEvent) event).getEntity());
        }

        if (event instanceof PreUpdateEvent) {
            PreUpdateEvent e = (PreUpdateEvent)event;
            // Property names come from the persister, so the listener can pair them with the state
            // arrays by index.
            return new ru.fentetec.platform.hibernate.event.PreUpdateEvent(session, e.getEntity(), e.getPersister().getPropertyNames(),
                    e.getState(), e.getOldState());
        }

        // AutoFlushEvent is a subclass of FlushEvent, so without this exclusion an auto-flush
        // would become a plain flush event and lose its query spaces.
        if (event instanceof FlushEvent && !(event instanceof AutoFlushEvent)) {
            return new ru.fentetec.platform.hibernate.event.FlushEvent(session, new FlushEventConsumer());
        }

        if (event instanceof AutoFlushEvent) {
            AutoFlushEvent e = (AutoFlushEvent) event;
            // The query spaces name the tables the pending query touches, which decides whether
            // Hibernate's auto-flush has to run.
            return new ru.fentetec.platform.hibernate.event.AutoFlushEvent(session, new FlushEventConsumer(), e.getQuerySpaces());
        }

        if (event instanceof PreInsertEvent) {
            PreInsertEvent e = (PreInsertEvent)event;
            return new ru.fentetec.platform.hibernate.event.PreInsertEvent(session, e.getEntity(), e.getPersister().getPropertyNames(),
                    e.getState());
        }

        if (event instanceof PreDeleteEvent) {
            PreDeleteEvent e = (PreDeleteEvent)event;
            // Pre-delete carries the deleted state, meaning the entity's values as they stood
            // before removal.
            return new ru.fentetec.platform.hibernate.event.PreDeleteEvent(session, e.getEntity(), e.getPersister().getPropertyNames(),
                    e.getDeletedState());
        }

        if (event instanceof PostDeleteEvent) {
            PostDeleteEvent e = (PostDeleteEvent)event;
            return new ru.fentetec.platform.hibernate.event.PostDeleteEvent(session, e.getEntity(),
                    e.getDeletedState());
        }

        // Every callback in this class passes an event class that is handled above, so none of
        // them reach this null return.
        return null;
    }

    /**
     * Tells Hibernate that this listener needs no post-commit handling for any persister.
     */
    @Override
    public boolean requiresPostCommitHandling(EntityPersister persister) {
        return false;
    }
}
