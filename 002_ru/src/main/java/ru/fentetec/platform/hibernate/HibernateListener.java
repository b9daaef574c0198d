/*
 * Declares callbacks for entity insert, update, delete and load events and for flush and
 * auto-flush. The post-insert, post-update and post-delete handlers also get the Session. The
 * pre-insert, pre-update and pre-delete handlers return a boolean to the caller.
 */
package ru.fentetec.platform.hibernate;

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

public interface HibernateListener {

	/**
	 * Session and the event types are this package's own, since nothing else named Session is
	 * imported.
	 */
	void onPostInsert(PostInsertEvent event, Session session);

	void onPostUpdate(PostUpdateEvent event, Session session);

	@Deprecated
	void onPreLoad(PreLoadEvent event);
	
	void onPostLoad(PostLoadEvent event);

	boolean onPreUpdate(PreUpdateEvent preUpdateEvent);

	boolean onPreInsert(PreInsertEvent preInsertEvent);

	boolean onPreDelete(PreDeleteEvent preDeleteEvent);

	void onAutoFlush(AutoFlushEvent event);

	void onFlush(FlushEvent ce);

	void onPostDelete(PostDeleteEvent pde, Session session);
}
