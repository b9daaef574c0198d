/*
 * Handles persistence events through one shared singleton. The pre-insert, pre-update and
 * pre-delete handlers first check the read-only state and then run the entity's before-triggers.
 * Pre-update also locks the instance, and pre-insert and pre-update then run its preModified hook.
 * The post handlers decide whether the saved entity must be marked expired and in need of refresh,
 * and post-update first runs cache invalidation through PostUpdateCacheProcessor. The flush
 * handlers supply a consumer that re-checks the dirtiness of objects. Entities outside BaseObject
 * skip the locking, refresh, preModified and dirty-check steps.
 */
package ru.fentetec.platform.business.runtime.hibernate;

import java.util.function.Consumer;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.triggers.TriggerEvent;
import ru.fentetec.platform.business.runtime.type.BaseInstance;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.business.runtime.type.ObjectProperties;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SpecialEntity;
import ru.fentetec.platform.hibernate.event.AutoFlushEvent;
import ru.fentetec.platform.hibernate.event.FlushEvent;
import ru.fentetec.platform.hibernate.event.FlushEventDetails;
import ru.fentetec.platform.hibernate.event.PostDeleteEvent;
import ru.fentetec.platform.hibernate.event.PostInsertEvent;
import ru.fentetec.platform.hibernate.event.PostUpdateEvent;
import ru.fentetec.platform.hibernate.event.PreDeleteEvent;
import ru.fentetec.platform.hibernate.event.PreInsertEvent;
import ru.fentetec.platform.hibernate.event.PreUpdateEvent;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class HibernateEventManager {

    private static ILogger logger = Logger.getLogger(HibernateEventManager.class);

    /**
     * The class has no instance fields, so every caller can safely share this one instance.
     */
    private static final HibernateEventManager INSTANCE = new HibernateEventManager();

    /**
     * Tells refreshEntity which trigger flags to consult; passing null instead makes the refresh
     * unconditional.
     */
    private enum TriggerMode {
        updateTrigger, insertTrigger, deleteTrigger
    }

    public static HibernateEventManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null deleted state, which the debug log reports as not deleted, marks the entity for
     * refresh with no conditions. Otherwise, only a SpecialEntity is evicted from the session.
     */
    public void processOnPostDeleteEvent(PostDeleteEvent event, Session session) {
        Object e = event.getEntity();
        if (logger.isDebugEnabled() && event.getDeletedState() != null) {
            logger.debug("удален экземпляр: " + event.getEntity().toString());
        } else if (logger.isDebugEnabled() && event.getDeletedState() == null) {
            logger.debug("не удален экземпляр: " + event.getEntity().toString());
        }
        if (event.getDeletedState() == null) {
            refreshEntity(event.getEntity(), session, null);
        } else {
            if (e instanceof SpecialEntity) {
                session.evict(e, false);
            }
        }
    }

    public void processOnPostInsertEvent(PostInsertEvent event, Session session) {
        if (logger.isDebugEnabled() && event.getState() == null) {
            logger.debug("не добавлен экземпляр: " + event.getEntity().toString());
        } else if (logger.isDebugEnabled() && event.getState() != null) {
            logger.debug("добавлен экземпляр: " + event.getEntity().toString());
        }
        // A null state, which the log reports as not inserted, forces an unconditional refresh.
        // Otherwise, the refresh depends on whether insert triggers exist and are not ignored.
        if (event.getState() == null) {
            refreshEntity(event.getEntity(), session, null);
        } else {
            refreshEntity(event.getEntity(), session, TriggerMode.insertTrigger);
        }
    }

    public void processOnPostUpdateEvent(PostUpdateEvent event, Session session) {
        if (logger.isDebugEnabled() && event.getOldState() == null) {
            logger.debug("не обновлен экземпляр: " + event.getEntity().toString());
        } else if (logger.isDebugEnabled() && event.getOldState() != null) {
            logger.debug("обновлен экземпляр: " + event.getEntity().toString());
        }
        if (event.getOldState() == null) {
            refreshEntity(event.getEntity(), session, null);
        } else {
            // Cache invalidation for the updated attributes runs before the entity is marked for
            // refresh.
            PostUpdateCacheProcessor processor = new PostUpdateCacheProcessor(event);
            processor.process();
            refreshEntity(event.getEntity(), session, TriggerMode.updateTrigger);
        }
    }

    /**
     * The order is a read-only check, then the lock, then the before-update triggers with the new
     * and old state, then preModified. The method returns false unless one of these steps throws.
     */
    public boolean processOnPreUpdateEvent(PreUpdateEvent event) {
        Packages.valmgr().check_readonly();
        if (logger.isDebugEnabled()) {
            logger.debug("Блокировка экземпляра перед обновлением: " + event.getEntity().toString());
        }
        lockInstance(event.getEntity());
        callTriggerMethod(event.getEntity(), TriggerEvent.UPDATING, event.getState(), event.getOldState(),
                event.getPropertyNames());
        return preModified(event.getEntity(), event.getSession());
    }

    public boolean processOnPreInsertEvent(PreInsertEvent event) {
        Packages.valmgr().check_readonly();
        // An insert has no previous state, so the triggers get null as the old state.
        callTriggerMethod(event.getEntity(), TriggerEvent.INSERTING, event.getState(), null, event.getPropertyNames());
        return preModified(event.getEntity(), event.getSession());
    }

    public boolean processOnPreDeleteEvent(PreDeleteEvent event) {
        Packages.valmgr().check_readonly();
        // Delete triggers get the deleted state as the old state and null as the new state. No
        // lock and no preModified happen here, and the result is always false.
        callTriggerMethod(event.getEntity(), TriggerEvent.DELETING, null, event.getDeletedState(),
                event.getPropertyNames());
        return false;
    }

    /**
     * Only a SpecialEntity can be registered as expired in the session; any other entity is
     * skipped without notice.
     */
    private void addExpiredEntity(Object entity, Session session) {
        if (entity instanceof SpecialEntity) {
            session.addExpiredEntity((SpecialEntity) entity);
        }
    }

    private void setNeedRefreshForInstance(Object entity) {
        if (entity instanceof BaseObject) {
            ((BaseObject) entity).setNeedRefresh$(true);
        }
    }

    /**
     * Returns false in both branches, and the caller ignores the value.
     */
    private boolean lockInstance(Object entity) {
        if (!(entity instanceof BaseObject)) {
            return false;
        }
        ((BaseObject) entity).lockForUpdate(true);
        return false;
    }

    private void refreshEntity(Object entity, Session session, TriggerMode triggerMode) {
        if (!(entity instanceof BaseObject)) {
            return;
        }
        // The entity is marked when the global setting requests it, when the mode is null, or when
        // the matching trigger kind exists and is not ignored. For example, an update with update
        // triggers present and not ignored is marked, while an update with no update triggers and
        // the setting off leaves the entity untouched.
        if (GlobalSettings.get().isEntityModifiedRefresh() ||
                triggerMode == null ||
                (
                        triggerMode == TriggerMode.insertTrigger &&
                                ((ObjectProperties) entity).hasInsertTriggers$() &&
                                !((ObjectProperties) entity).insertTriggersIgnored$()
                ) ||
                (
                        triggerMode == TriggerMode.updateTrigger &&
                                ((ObjectProperties) entity).hasUpdateTriggers$() &&
                                !((ObjectProperties) entity).updateTriggersIgnored$()
                )
        ) {
            addExpiredEntity(entity, session);
            setNeedRefreshForInstance(entity);
        }
    }

    /**
     * Only Instance and InstanceWithStringId get the preModified call; other BaseObject kinds
     * return false directly.
     */
    private boolean preModified(Object entity, Session session) {
        if (!(entity instanceof BaseObject)) {
            return false;
        }
        try {
            if (entity instanceof Instance) {
                ((Instance) entity).preModified();
            } else if (entity instanceof InstanceWithStringId) {
                ((InstanceWithStringId) entity).preModified();
            }
            return false;
        } catch (CoreRuntimeException e) {
            // in case of exception - abort the batch
            try {
                // The batch is aborted before the exception propagates. A failure while aborting
                // is only printed, so the original exception is still rethrown.
                session.abortBatch();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            throw e;
        }
    }

    public void processOnAutoFlush(AutoFlushEvent event) {
        // Both flush kinds hand the same details consumer to the consumer the event carries, and
        // that consumer decides when to apply it.
        event.getEventConsumer().accept(event, getDetailsConsumer());
    }

    public void processOnFlush(FlushEvent event) {
        event.getEventConsumer().accept(event, getDetailsConsumer());
    }

    private Consumer<FlushEventDetails> getDetailsConsumer() {
        // A fresh lambda is returned on each call; it holds no state between calls.
        return details -> {
            if (!(details.getBaseObject() instanceof BaseObject)) {
                return;
            }
            BaseObject obj = (BaseObject) details.getBaseObject();
            // When query spaces are known and the object is not being saved, only an object whose
            // table name matches a space, ignoring case, is dirty-checked. For example, with
            // spaces [ORDERS], table orders is checked and table items is not. In every other case
            // the object is always dirty-checked.
            if (details.getQuerySpaces() != null && !details.isSaving()) {
                for (Object tbl : details.getQuerySpaces()) {
                    // An exception for one space is printed, and the loop moves on to the next
                    // space.
                    try {
                        String tableName = obj.getTable$name();
                        if (tableName != null && tableName.equalsIgnoreCase(tbl.toString())) {
                            obj.isDirtyCheck$();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                obj.isDirtyCheck$();
            }
        };
    }

    private void callTriggerMethod(Object entity, TriggerEvent event, Object[] state, Object[] oldState,
                                   String[] propertyNames) {
        // Triggers run only for BaseInstance entities. A CoreRuntimeException is logged with its
        // stack and then rethrown to the event handler.
        if (!(entity instanceof BaseInstance)) {
            return;
        }
        try {
            ((BaseInstance) entity).callBeforeTriggerMethod(event, state, oldState, propertyNames);
        } catch (CoreRuntimeException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

}
