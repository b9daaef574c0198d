/*
 * Business-layer data access object built on the core DAO. One default instance is created at
 * class load, bound to a database unit chosen from container settings, and registered in a static
 * map under the class name; other instances can be registered per application id. The database
 * type for an operation is kept as an OperationContext attribute and falls back to the default.
 * Save, delete, refresh and lock send Ref and RefWithStringId objects to BaseObject methods and
 * other objects to the base DAO, and the full lock overload adds a retry loop. The getInstance
 * overloads convert ids before loading, and pass not-found failures to a handler that raises the
 * business not-found error.
 */
package ru.fentetec.platform.business.runtime.dao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.runtime.exception.LockException;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.IIntId;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.ObjectLockManager;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.dao.CDAContainer;
import ru.fentetec.platform.core.dao.DAO;
import ru.fentetec.platform.core.dao.DatabaseType;
import ru.fentetec.platform.core.dao.DatabaseUnit;
import ru.fentetec.platform.core.packages.rtl;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.LockMode;
import ru.fentetec.platform.hibernate.SessionFactory;
import ru.fentetec.platform.hibernate.SessionInterceptor;
import ru.fentetec.platform.hibernate.SpecialEntity;
import ru.fentetec.platform.hibernate.event.AuditTrailInterceptor;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class BusinessDAO extends DAO {

    /**
     * Hands the default instance to callers that only know IBusinessDAOProvider.
     */
    public static class Provider implements IBusinessDAOProvider {
        @Override
        public DAO get() {
            return BusinessDAO.get();
        }
    }

    private static final ILogger logger = Logger.getLogger(BusinessDAO.class);
    /**
     * Key for the type stored by setCurrentDatabaseType; it is prefixed with the class name.
     */
    private static final String DB_TYPE_ATTRIBUTE = BusinessDAO.class.getName() + ".current-type";

    /**
     * Registry of DAOs by application id, read by get(String) and DataSourceService.getClassDAO.
     * An id that was never registered gives null.
     */
    private static Map<String, BusinessDAO> map = new HashMap<>();

    /**
     * Building this instance at class load runs readAlias, so GlobalSettings and CDAContainer must
     * be ready before BusinessDAO is first touched.
     */
    private static BusinessDAO instance = new BusinessDAO();

    static {
        // Static initializers run in textual order, so map must stay declared above this block;
        // otherwise this put would meet a null map.
        BusinessDAO.set(BusinessDAO.class.getName(), instance);
    }

    public static BusinessDAO get() {
        return instance;
    }

    public static BusinessDAO get(String applicationId) {
        return map.get(applicationId);
    }

    public static void set(String applicationId, BusinessDAO dao) {
        map.put(applicationId, dao);
    }

    /**
     * Affects only the current OperationContext. getCurrentDatabaseType ignores a type for which
     * this DAO's unit defines no database.
     */
    public static void setCurrentDatabaseType(DatabaseType type) {
        OperationContext.get().setAttribute(DB_TYPE_ATTRIBUTE, type);
    }

    protected BusinessDAO() {
        super(CDAContainer.get().getDatabaseUnit(readAlias()));
    }

    protected BusinessDAO(DatabaseUnit dbu) {
        super(dbu);
    }

    /**
     * The explicit setting "dao.business.database-unit" wins. With no setting and exactly one
     * unit, that unit's alias is used. With no setting and two or more units, null is passed on to
     * getDatabaseUnit.
     */
    private static String readAlias() {
        String alias = GlobalSettings.get().getContainerSetting("dao.business.database-unit");
        if (alias == null && CDAContainer.get().getDatabaseUnits().size() == 1) {
            alias = CDAContainer.get().getDatabaseUnits().iterator().next().getAlias();
        }
        return alias;
    }

    @Override
    public DatabaseType getCurrentDatabaseType() {
        // Example: if the operation stored type X but the unit has no database for X,
        // DatabaseType.getDefault() is returned instead.
        DatabaseType type = (DatabaseType) OperationContext.get().getAttribute(DB_TYPE_ATTRIBUTE);
        if (type == null || !getDatabaseUnit().hasDatabaseDefined(type)) {
            type = DatabaseType.getDefault();
        }
        return type;
    }

    @Override
    protected SessionFactory getSessionFactory() {
        // Shared static factory written by BusinessSessionFactoryHolder.setSessionFactory; it is
        // null until the holder has built it.
        return BusinessSessionFactoryHolder.sessionFactory;
    }

    @Override
    protected SessionInterceptor getSessionInterceptor() {
        // The Integer user session id is widened to Long for the audit interceptor. With no user
        // session the interceptor gets null.
        Integer id = SessionContext.get().getUserSessionId(this);
        Long sessionUserId = null;
        if (id != null) {
            sessionUserId = (long) id;
        }
        return new AuditTrailInterceptor(sessionUserId);
    }

    @Override
    public void save(Object object) {
        // evictExpiredEntities runs whether or not the save throws, but the structure flag is
        // cleared only after a successful save. The object must be a BaseObject, because it is
        // cast only after saving.
        try {
            super.save(object);
        } finally {
            evictExpiredEntities();
        }
        ((BaseObject) object).setStructure$(false);
    }

    @Override
    public void delete(Object object) {
        // References delete themselves through BaseObject.delete instead of the session delete.
        if (object instanceof Ref || object instanceof RefWithStringId) {
            ((BaseObject) object).delete();
        } else {
            super.delete(object);
        }
    }

    @Override
    public void refresh(Object object) {
        // Null arguments, and objects that BaseObject reports as null values, are skipped without
        // error.
        if (object != null && (object instanceof Ref || object instanceof RefWithStringId)) {
            ((BaseObject) object).refresh$();
        } else if (object != null && !BaseObject.isObjectNull$(object)) {
            super.refresh(object);
        }
    }

    @Override
    public void lock(Object object) throws CoreRuntimeException {
        // Refs use lock$ with NONE and CoreObjects go straight to the base lock. Other objects
        // lock unless they are null values, and a LazyInitializationException is passed to the
        // handler with a callback that repeats super.lock.
        if (object == null) {
            return;
        }
        if (object != null && (object instanceof Ref || object instanceof RefWithStringId)) {
            ((BaseObject) object).lock$(LockMode.NONE);
        } else if (object instanceof CoreObject) {
            super.lock(object);
        } else {
            try {
                if (!BaseObject.isObjectNull$(object)) {
                    super.lock(object);
                }
            } catch (RuntimeException e) {
                HibernateExceptionHandleService.handle(e, HibernateException.LazyInitializationException,
                        () -> super.lock(object));
            }
        }
    }

    @Override
    public void lock(Object object, LockMode lockMode) throws CoreRuntimeException {
        lock(object, lockMode, false, null);
    }

    public void lock(Object object, LockMode lockMode, Number wait) throws CoreRuntimeException {
        lock(object, lockMode, false, wait);
    }

    public void lock(Object object, LockMode lockMode, boolean force) throws CoreRuntimeException {
        lock(object, lockMode, force, null);
    }

    /**
     * Full lock with retries. wait sets the number of attempts, and force skips the global
     * isUseLock switch.
     */
    public void lock(Object object, LockMode lockMode, boolean force, Number wait)
            throws CoreRuntimeException {
        if (object == null) return;

        // NONE goes to the single-argument lock, so it gets neither retries nor the isUseLock
        // check.
        if (lockMode == LockMode.NONE) {
            lock(object);
            return;
        }

        // When locking is disabled globally and force is false, the call returns as if it had
        // succeeded.
        if (!force && !GlobalSettings.get().isUseLock()) {
            return;
        }

        // Attempt limit: a positive wait is used as is, and a zero or negative wait gives 0. With
        // no wait, the "lock.count" setting is used, else 1.
        int count = 1;
        if (wait != null) {
            count = (wait.getIntValue() > 0 ? wait.getIntValue() : 0);
        } else if (GlobalSettings.get().hasContainerSetting("lock.count")) {
            count = Integer.parseInt(GlobalSettings.get().getContainerSetting("lock.count"));
        }
        // Milliseconds to sleep between attempts ("lock.sleep"). Zero or less means retry at once.
        int sleep = 100;
        if (GlobalSettings.get().hasContainerSetting("lock.sleep")) {
            sleep = Integer.parseInt(GlobalSettings.get().getContainerSetting("lock.sleep"));
        }

        ObjectLockManager lockManager = null;
        String objId = null;
        String clsId = null;
        boolean objectNeedUpgradeNowaitLock = true;
        // UPGRADE_NOWAIT counts from 0, so it gets one more attempt. With count 1 it tries at i=0
        // and i=1, while other modes try once. With count 0 every mode tries once, because the
        // first failure already meets i >= count.
        int i = lockMode == LockMode.UPGRADE_NOWAIT ? 0 : 1;

        while (true) {
            try {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("locking [" + i + "/" + count + "] object " + object);
                    }
                    if (object instanceof BaseObject) {
                        if (lockMode == LockMode.UPGRADE_NOWAIT) {
                            if (i == 0) {
                                // The lock manager is consulted only on the first pass. objId,
                                // clsId and objectNeedUpgradeNowaitLock carry over to the retries.
                                lockManager = OperationContext.get().getObjectLockManager();
                                if (lockManager.isLockFormEntityEnabled()) {
                                    objId = ((BaseObject) object).getIdentifier().toString();
                                    clsId = ((BaseObject) object).getClassId().getValue();
                                    // An object this operation's lock manager already marks as
                                    // locked is not locked again, and the call returns as a
                                    // success.
                                    objectNeedUpgradeNowaitLock = !lockManager.isObjectLocked(objId, clsId);
                                } else {
                                    lockManager = null;
                                }
                            }
                            if (objectNeedUpgradeNowaitLock) {
                                ((BaseObject) object).lockForUpdateSynchronized(true);
                                if (lockManager != null) {
                                    // Records the lock so later UPGRADE_NOWAIT calls in the same
                                    // operation skip the database lock.
                                    lockManager.setObjectLocked(objId, clsId);
                                }
                            }
                        } else if (lockMode == LockMode.UPGRADE) {
                            ((BaseObject) object).lockForUpdateSynchronized(false);
                        } else {
                            // Other modes on BaseObjects use the base DAO lock.
                            super.lock(object, lockMode);
                        }
                    } else {
                        super.lock(object, lockMode);
                    }
                    return; // it was success
                } catch (RuntimeException e) {
                    // The handler maps a lock-acquisition failure to rtl.cannot_lock, which the
                    // next catch treats as a retry. Anything else the handler throws falls to the
                    // later catches.
                    throw HibernateExceptionHandleService.handle(e,
                            HibernateException.LockAcquisitionException,
                            () -> new rtl.cannot_lock(lockException(object, e)));
                }
            } catch (rtl.cannot_lock e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("locking [" + i + "/" + count + "] error:" + e);
                }
                // Gives up once i reaches count, wrapping the failure with the object's class and
                // id.
                if (i >= count) {
                    throw new rtl.cannot_lock(lockException(object, e));
                }
                i++;
                try {
                    if (sleep > 0) {
                        Thread.sleep(sleep);
                    }
                } catch (InterruptedException e1) {
                    throw new rtl.cannot_lock(lockException(object, e));
                }
            } catch (RuntimeException e) {
                // Lock errors are reported with the object's class and id when it is a BaseObject.
                throw HibernateExceptionHandleService.handle(e,
                        HibernateException.HibernateException,
                        () -> new rtl.cannot_lock(lockException(object, e)));
            }
        }
    }

    /**
     * BaseObjects are described by class id and identifier, other objects by Java class name and
     * String.valueOf.
     */
    private static LockException lockException(Object object, Throwable e) {
        if (object instanceof BaseObject) {
            return new LockException(((BaseObject) object).getClassId().toString(),
                    ((BaseObject) object).getIdentifier().toString(), e);
        }
        return new LockException(object.getClass().getName(), String.valueOf(object), e);
    }

    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, BigDecimal id) {
        return getInstance(clasz, entityClass, id, false);
    }

    /**
     * The id must fit a long exactly: 12.0 becomes 12, while 12.5 or a value beyond the long range
     * makes longValueExact throw, and throwObjectNotFound is called with the class's simple name.
     */
    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, BigDecimal id, boolean exactly) {
        Long longValue = null;
        if (id != null) {
            try {
                longValue = id.longValueExact();
            } catch (ArithmeticException e) {
                BaseObject.throwObjectNotFound(clasz.getSimpleName(), id);
            }
        }
        return getInstance(clasz, entityClass, longValue, exactly);
    }

    /**
     * A null wrapper becomes a null Long id instead of being unwrapped.
     */
    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, Number id) {
        if (id == null) return getInstance(clasz, entityClass, (Long) null);
        return getInstance(clasz, entityClass, id.getValue());
    }

    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, Varchar2 id) {
        // A null wrapper becomes a null String id, which then goes through the string path.
        if (id == null) return getInstance(clasz, entityClass, (String) null);
        return getInstance(clasz, entityClass, id.getValue());
    }

    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, Long id, boolean exactly) {
        return getInstance(clasz, entityClass, (Serializable) id, exactly);
    }

    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, Long id) {
        return getInstance(clasz, entityClass, id, false);
    }

    /**
     * Classes that extend InstanceWithStringId keep string ids. Other ids are parsed as longs:
     * "42" gives 42. "42.0" fails parseLong but gives 42 through BigDecimal, "4.5" throws
     * ArithmeticException, and "abc" throws NumberFormatException from BigDecimal.
     */
    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, String id, boolean exactly) {
        if (isKernelClassObject(clasz)) {
            return getInstance(clasz, entityClass, (Serializable) id, exactly);
        }
        if (id == null) return getInstance(clasz, entityClass, (Long) null, exactly);
        try {
            return getInstance(clasz, entityClass, Long.parseLong(id), exactly);
        } catch (NumberFormatException e) {
            return getInstance(clasz, entityClass, new BigDecimal(id).longValueExact(), exactly);
        }
    }

    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, String id) {
        return getInstance(clasz, entityClass, id, false);
    }

    public <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, IIntId<?, ? extends Serializable> id, boolean exactly) {
        return getInstance(clasz, entityClass, (Serializable) id, exactly);
    }

    /**
     * On a failure the handler receives a callback for ObjectNotFoundException. The callback
     * resolves the entity class by name, keeps cls null if that lookup fails, and reports the
     * entity's identifier. null is returned if the handler comes back normally.
     */
    private <T extends SpecialEntity> T getInstance(Class<T> clasz, Class<? extends T> entityClass, Serializable id, boolean exactly) {
        try {
            return loadOrGet(clasz, entityClass, id, exactly);
        } catch (RuntimeException e) {
            HibernateExceptionHandleService.handle(e, HibernateException.ObjectNotFoundException, () -> {
                Class<?> cls = null;
                try {
                    cls = Class.forName(HibernateExceptionHandleService.INSTANCE.getEntityName(e));
                } catch (Exception ex) {
                }
                BaseObject.throwObjectNotFound(cls, HibernateExceptionHandleService.INSTANCE.getEntityIdentifier(e));
            });
            return null;
        }
    }

    /**
     * Only supertypes are checked, so InstanceWithStringId itself gives false. Names are compared
     * instead of Class objects, so a copy from another class loader also matches.
     */
    public static boolean isKernelClassObject(Class<?> cls) {
        Class<?> tmp = cls;
        while (tmp.getSuperclass() != null) {

            if (tmp.getSuperclass().getName().equals(InstanceWithStringId.class.getName())) {
                return true;
            }
            tmp = tmp.getSuperclass();
        }
        return false;
    }

}
