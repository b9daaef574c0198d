/*
 * Controls transactions and the session cache through the current OperationContext and
 * SessionContext. A commit or full rollback goes ahead when the session allows commits or the
 * context is autonomous; a commit also goes ahead when force is set. Rollback to a named savepoint
 * is not gated. Class ids registered through reg_change are kept per instance, handed to the
 * looked-up Service after a non-autonomous commit, and dropped after a non-autonomous full
 * rollback. The remaining static methods clear, evict, flush or refresh entities through the
 * current session or DAO.
 */
package ru.fentetec.platform.business.runtime.core;

import java.util.ArrayList;
import java.util.List;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.SpecialEntity;

/**
 * Бизнес-пакет <code>cache_mgr</code>.
 */
public final class cache_mgr
    extends ru.fentetec.platform.core.runtime.type.Package {

    /** Константы. */

    private static final long serialVersionUID = -4190067028684749870L;

    /** Переменные пакета (globals). */

    private static class ServiceHolder {
        /**
         * The holder defers ServiceUtils.lookup until INSTANCE is first read, in
         * refresh_cache_pipes or in a non-autonomous commit with registered classes; class
         * initialization runs the lookup once.
         */
        static final Service INSTANCE = ServiceUtils.lookup(Service.class);
    }
    /**
     * Registered class ids in order of first registration, without duplicates; this list belongs
     * to each instance, not to the static members.
     */
    private List<String> classes = new ArrayList<String>();
    /** Процедуры и функции пакета. */
    
    public static Number
    hash_id( Number p_num ) {
        // не реализовано
        return new Number();
    }

    public static Number
    hash_str( Varchar2 p_str ) {
        // не реализовано
        return new Number();
    }

    public static Number
    hash_id( Varchar2 p_str ) {
        // не реализовано
        return new Number();
    }

    public static void
    reg_obj_change( Varchar2 class_id
                  , Varchar2 obj_id
                  , Boolean  cascade
                  ) {
        // не реализовано
    }

    public void
    reg_change( Varchar2 class_id
              , Boolean  cascade
              ) {
        // Duplicates are detected by the string form of the class id, so registering a class twice
        // keeps one entry.
        if (!classes.contains(class_id.toString())) {
            classes.add(class_id.toString());
        }
    };

    public static void
    reg_event( Number p_code
           ,   Varchar2 p_event
           ,   Number   p_idx
           ) {
        // не реализовано
    }

    public static void
    reg_event( Number p_code
           ,   Varchar2 p_event
           ) {
        // Same as the three-argument form with a null index.
        reg_event(p_code, p_event, Null.toNumber());
    }

    public static void
    write_cache() {
        // не реализовано
    }

    public static  void
    lru_touch( Varchar2     idx
             , lru_list_t   lru_list
             ) {
        // не реализовано
        lru_list = new lru_list_t();
    }

    public static Varchar2
    lru_remove( lru_list_t lru_list ) {
        // не реализовано
        lru_list = new lru_list_t();
        return new Varchar2();
    }

    public static void
    lru_remove( Varchar2    idx
              , lru_list_t  lru_list
              ) {
        // не реализовано
        lru_list = new lru_list_t();
    }

    public static void
    lru_clear( lru_list_t lru_list ) {
        // не реализовано
        lru_list = new lru_list_t();
    }

	public static void cache_set_savepoint(Varchar2 savepointname) {
		// Unwraps the Varchar2; a name set here is what cache_rollback with a non-null savepoint
		// name passes to rollbackSavePoint.
		cache_set_savepoint(savepointname.getValue());

	}

	public static void cache_set_savepoint(String savepointname) {
        OperationContext.get().setSavePoint(savepointname);
    }

    public static void refresh_cache_pipes(Boolean p_init_classes) {
        ServiceHolder.INSTANCE.refresh_cache_pipes(p_init_classes);
    }

    public void cache_commit() {
    	// Neither forces nor checks the session setting first, so a disallowed, non-autonomous
    	// commit reaches the error message instead of a silent flush.
    	cache_commit(false, false);
    }

	public void cache_commit(boolean force) {
		cache_commit(force, false);
	}

    /**
     * Выполнение фиксации транзакции
     * 
     * <p>
     * Доступно, если фиксация разрешена в контексте сессии.
     * Автономные транзакции доступны всегда.
     */
    public void cache_commit(boolean force, boolean checkCommitAllowed) {
        OperationContext context = OperationContext.get();

        // With checkCommitAllowed set and commits disabled for the session, pending changes are
        // flushed but not committed and no error is raised, even with force or an autonomous
        // context.
        if (checkCommitAllowed && !SessionContext.get().getCommitAllowed()) {
            // Фиксация транзакции запрещена настроечным параметром
            context.flush();
            return;
        }

        // Example: with commits disabled, a non-forced call still commits in an autonomous
        // context, a forced call commits anywhere, and every other call gets the EXEC error
        // message.
        boolean autonomous = context.isAutonomousContext() || context.isAutonomousInCurrentSession();
        if (SessionContext.get().getCommitAllowed() || autonomous || force) {
        	context.commitTransaction(force);
        	// After the commit the session is cleared, so entities loaded earlier are no longer
        	// held by it.
        	context.getCurrentSession().clear();

			// Registered classes go to the Service only for non-autonomous commits; an autonomous
			// commit leaves the list untouched.
			if (!autonomous && !classes.isEmpty()) {
				ServiceHolder.INSTANCE.cache_commit_classes(classes);
			}
        } else {
            Packages.message().error("EXEC", "EXCEPTION", "Выполнение фиксации транзакций запрещено");
        }
    }

    public void cache_rollback() {
    	// Full rollback with force on and no session check; the Varchar2 and String overloads use
    	// the same flags, with a savepoint name.
    	cache_rollback((String) null, true, false);
    }
    
	public void cache_rollback(Varchar2 savepointname) {
		cache_rollback(savepointname.getValue(), true, false);
	}
    
	public void cache_rollback(String savepointname) {
		cache_rollback(savepointname, true, false);
	}
	
	/**
	 * Выполнение отката транзакций
	 * 
	 * <p>
	 * Доступно, если фиксация разрешена в контексте сессии.
	 * Автономные транзакции доступны всегда.
	 * 
	 * @param savepointname
	 *            имя точки сохранения (null для полного отката)
	 */
    public void cache_rollback(String savepointname, boolean force, boolean checkCommitAllowed) {
        OperationContext context = OperationContext.get();

        // Only a full rollback is gated; a named savepoint is rolled back whatever the session
        // setting or autonomy.
        if (savepointname == null) {
			if (checkCommitAllowed && !SessionContext.get().getCommitAllowed()) {
				// Управление транзакцией запрещено настроечным параметром
				return;
			}

			boolean autonomous = context.isAutonomousContext() || context.isAutonomousInCurrentSession();
			if (SessionContext.get().getCommitAllowed() || autonomous) {
				context.rollbackTransaction(force);

				// A non-autonomous full rollback drops the registered classes, so they are not
				// sent at the next commit.
				if (!autonomous) {
					classes.clear();
				}
			} else {
				// The error text is the ROLLBACK_DISABLED message of the exec_error group.
				Packages.message().err(new Number(-20999), constant.exec_error, constant.generic_exception, Packages.message()
						.gettext(constant.exec_error, new Varchar2("ROLLBACK_DISABLED")));
			}
        } else {
            // будет откат до точки сохранения.
            context.rollbackSavePoint(savepointname);
        }
    }

    @SuppressWarnings("unchecked")
    public static void cache_clear(Class<? extends SpecialEntity> ... classes) {
        Session session = OperationContext.get().getCurrentSession();

        // With no classes given the whole session is cleared; otherwise only entities of the given
        // classes are evicted.
        if (classes.length > 0) {
            session.evictClasses(classes);
        } else {
            session.clear();
        }
    }

    public static void cache_refresh_class(Varchar2 classId) {
		if (!classId.isNull_booleanValue()) {
			try {
				// The class id is mapped to its entity class through storage_mgr and refreshed by
				// that class's DAO; any failure is rethrown wrapped in CoreRuntimeException, and a
				// null id does nothing.
				Class<? extends SpecialEntity> cls = storage_mgr.getDbClass(classId.getValue());
				DataSourceService.getClassDAO(classId.getValue()).refreshByClass(cls);
			} catch (Exception e) {
				throw new CoreRuntimeException("cache_mgr.cache_refresh_class", e);
			}
		}
	}

    public static void cache_refresh(Varchar2 id) {
		if (!id.isNull_booleanValue()) {
			try {
				// Refreshes one entity by its string id through the operation context's DAO; a
				// null id is skipped.
				OperationContext.get().getDAO().refreshById(id.getValue());
			} catch (Exception e) {
				throw new CoreRuntimeException("cache_mgr.cache_refresh", e);
			}
		}
	}
    
    public static void cache_refresh(Number id) {
		if (!id.isNull_booleanValue()) {
			try {
				OperationContext.get().getDAO().refreshById(id.getLongValue());
			} catch (IllegalStateException e) {
				return;
			} catch (Exception e) {
				throw new CoreRuntimeException("cache_mgr.cache_refresh", e);
			}
		}
	}

    /**
     * @deprecated используйте {@link #cache_clear(Class...)}
     */
    @Deprecated
    public static void cache_clear(Varchar2 info) {
        // The argument plays no part; the whole session is cleared, as cache_clear does with no
        // classes.
        OperationContext.get().getCurrentSession().clear();
    }

    public static void cache_flush() {
    	OperationContext.get().flush();
    }

    /**
     * @deprecated используйте {@link #cache_flush()}
     */
    @Deprecated
    public static void cache_flush(Varchar2 info) {
    	OperationContext.get().flush();
    }

    /** Типы пакета (nested types). */

    public static class lru_list_t {
        public Varchar2                 first = new Varchar2();
        public Varchar2                 last = new Varchar2();
        public pls_integer_table_t      prev = new pls_integer_table_t();
        public pls_integer_table_t      next = new pls_integer_table_t();
    }

    public static class pls_integer_table_t
        extends IndexByTable<Varchar2, Varchar2> {

        private static final long serialVersionUID = 1L;

        protected pls_integer_table_t() {
            super(new TableTraits<Varchar2, Varchar2>(
                    Null.toVarchar2(), Varchar2.class));
        }

        @Override
		protected Varchar2 createValue() {
			// Returns a new empty Varchar2 on each call, so created values are never shared
			// between entries.
			return new Varchar2();
		}

        @Override
        public pls_integer_table_t copy() {
            // The copy is a new table object into which this table's contents are assigned.
            pls_integer_table_t tbl = new pls_integer_table_t();
            tbl.assign(this);
            return tbl;
        }
    }

    @Override
    public void initialize() {
        // инициализация не требуется
    }
    
    /**
     * Obtained through ServiceUtils.lookup in ServiceHolder; cache_commit_classes receives the
     * registered class-id list after a non-autonomous commit.
     */
    public static interface Service {
        void cache_commit_classes(List<String> class_ids);
        void refresh_cache_pipes(Boolean p_init_classes);
    }
}
