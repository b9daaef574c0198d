/*
 * Forwards each listener callback to the HibernateEventManager singleton, passing the event and,
 * for post-insert, post-update and post-delete, the session too. The pre-insert, pre-update and
 * pre-delete callbacks return the manager's boolean unchanged. Post-load is handled here instead
 * of by the manager, and pre-load does nothing.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.business.runtime.hibernate.HibernateEventManager;
import ru.fentetec.platform.hibernate.HibernateListener;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.event.AutoFlushEvent;
import ru.fentetec.platform.hibernate.event.FlushEvent;
import ru.fentetec.platform.hibernate.event.PostDeleteEvent;
import ru.fentetec.platform.hibernate.event.PostInsertEvent;
import ru.fentetec.platform.hibernate.event.PostLoadEvent;
import ru.fentetec.platform.hibernate.event.PostUpdateEvent;
import ru.fentetec.platform.hibernate.event.PreDeleteEvent;
import ru.fentetec.platform.hibernate.event.PreInsertEvent;
import ru.fentetec.platform.hibernate.event.PreLoadEvent;
import ru.fentetec.platform.hibernate.event.PreUpdateEvent;

/**
 * Class implementing {@link HibernateListener}
 */
public class HibernateListenerImpl implements HibernateListener {
	@Override
	public void onPostInsert( PostInsertEvent event, Session session ) {
		// The singleton is looked up on every call rather than kept in a field.
		HibernateEventManager.getInstance().processOnPostInsertEvent( event, session );
	}

	@Override
	public void onPostUpdate( PostUpdateEvent event, Session session ) {
		HibernateEventManager.getInstance().processOnPostUpdateEvent( event, session );
	}

	@Override
	public void onPreLoad( PreLoadEvent event ) {

	}

	@Override
	public void onPostLoad( PostLoadEvent event ) {
		// Only BaseObject entities get initOnPostLoad; any other entity is left as loaded.
		Object entity = event.getEntity();
		if ( entity instanceof BaseObject ) {
			( (BaseObject) entity ).initOnPostLoad();
		}
	}

	@Override
	public boolean onPreUpdate( PreUpdateEvent event ) {
		// The manager's boolean result goes back to the caller as is.
		return HibernateEventManager.getInstance().processOnPreUpdateEvent( event );
	}

	@Override
	public void onAutoFlush( AutoFlushEvent event ) {
		HibernateEventManager.getInstance().processOnAutoFlush( event );
	}

	@Override
	public void onFlush( FlushEvent event ) {
		HibernateEventManager.getInstance().processOnFlush( event );
	}

	@Override
	public boolean onPreInsert( PreInsertEvent event ) {
		return HibernateEventManager.getInstance().processOnPreInsertEvent( event );
	}

	@Override
	public boolean onPreDelete( PreDeleteEvent event ) {
		return HibernateEventManager.getInstance().processOnPreDeleteEvent( event );
	}

	@Override
	public void onPostDelete( PostDeleteEvent event, Session session ) {
		HibernateEventManager.getInstance().processOnPostDeleteEvent( event, session );
	}
}
