/*
 * Base of business objects: it holds the version counters sn and su, table metadata, trigger flags
 * and a refresh-on-demand flag, and gives no-op save, init, lock, refresh and delete hooks for
 * subclasses. Row locking builds one SELECT ... FOR UPDATE joining all of the object's tables on
 * id and returns the sum of their sn columns. One path runs it as a JDBC statement on the DAO
 * connection, the other as a Hibernate SQL query synchronized with the entity class. Static
 * helpers assign sequence values, test objects for null and raise object-not-found errors.
 */
package ru.fentetec.platform.business.runtime.type;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.core.message;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.dao.BusinessDAO;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.business.runtime.exception.CustomStaleObjectStateException;
import ru.fentetec.platform.business.runtime.exception.LockException;
import ru.fentetec.platform.core.container.util.ExceptionHelper;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.packages.rtl.cannot_lock;
import ru.fentetec.platform.core.runtime.exception.ResourceBusyException;
import ru.fentetec.platform.core.runtime.exception.ResourceWaitException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.Statement;
import ru.fentetec.platform.hibernate.LockMode;
import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.ScrollableResults;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Базовый объект. Это абстрактный класс.
 */

public abstract class BaseObject
	implements ObjectProperties, Nullable {
		public BaseObject() {
	}

	/**
	 * Version counter read by getSn, which turns null into 0 on first read.
	 */
	public Long sn;
	public Long su;

	private static final ILogger log = Logger.getLogger(BaseObject.class);

	protected String version$table;
	protected String version$name;
	protected String table$name;
	protected boolean abstracted$ = false;

	/**
	 * Set by callers to mark stale data; checkRefresh$ consumes it on the next guarded access.
	 */
	private boolean needRefresh$ = false;
	private boolean allowStaticAttrs$ = false;
	/**
	 * True until initOnPostLoad or initOnPreLoad clears it after loading.
	 */
	private boolean structure$ = true;
	protected int cached$ = 0;
	protected boolean hasInsertTriggers$ = false;
	protected boolean hasUpdateTriggers$ = false;
	protected boolean hasDeleteTriggers$ = false;
	protected boolean insertTriggersIgnored$ = false;
	protected boolean updateTriggersIgnored$ = false;
	protected boolean deleteTriggersIgnored$ = false;
	protected String cachedCols$ = null;
	protected boolean cachedSysCols$ = false;

	/**
	 * Returns null here; the lock paths dereference it, so subclasses that lock must override it.
	 */
	public BusinessDAO getDAO() {
		return null;
	}

	public boolean isCachedSysCols$() {
		return cachedSysCols$;
	}

	public String getCachedCols$() {
		return cachedCols$;
	}

	@Override
	public String getVersion$table() {
		return this.version$table;
	}

	@Override
	public int getCached$() {
		return this.cached$;
	}

	@Override
	public String getVersion$name() {
		return this.version$name;
	}

	@Override
	public String getTable$name() {
		return this.table$name;
	}

	public boolean isAbstracted$() {
		return this.abstracted$;
	}

	public Varchar2 get$value(Varchar2 qual) {
		return valmgr.get_value(this, qual, Null.toVarchar2());
	}

	/**
	 * A fresh Varchar2 is always passed, assigned from value only when value is non-null.
	 */
	public void set$value(Varchar2 qual, Varchar2 value)
	{
		Varchar2 val = new Varchar2();
		if (value != null) {
			val.assign(value);
		}
		valmgr.setAttributeByQual(this, qual, val);
	}

	public void save$() {
	}

	public void init() {
	}

	public void init(Boolean stat_, Boolean seq_) {
	}

	public void init(Boolean stat_, Boolean seq_, Number objId_, Varchar2 target_)
	{
	}

	@Deprecated
	/**
	 * Устарел.
	 */
	protected void initOnPreLoad() {
		setStructure$(false);
	}

	protected void initOnPostLoad() {
		setStructure$(false);
	}

	public void save() {
	}

	public void save(BaseObject obj) {
		obj.save();
	}

	public Number getSn() {
		if (sn == null) {
			sn = 0L;
		}
		return new Number(sn);
	}

	public Number getSu() {
		return new Number(su);
	}

	public void setSu(Long su) {
		this.su = su;
	}

	/**
	 * The stat_ argument is not used. rec_ gets the next sequence value when it is non-null but
	 * null-valued, or when seq_ is true; with seq_ true rec_ must be non-null.
	 */
	public static void init$(Number rec_, Boolean stat_, Boolean seq_) {

		if (seq_ == null) {
			seq_ = Boolean.FALSE;
		}

		if (((rec_ != null) && (rec_.isNull_booleanValue())) || (seq_.booleanValue())) {
			rec_.assign(rtl.next_value());
		}
	}

	public static void init$(Number rec_) {
		init$(rec_, null, null);
	}

	public void lock$(LockMode lockMode) {
	}

	public void lock$(LockMode lockMode, boolean force) {
	}

	public void lock$(LockMode lockMode, Number wait) {
	}

	public void lock$(LockMode lockMode, boolean force, Number wait) {
	}

	public void refresh$() {
	}

	public void lock$() {
	}

	public void delete() {
	}

	public static <T> T childrenRef$(Varchar2 childrenId, Class<T> childrenClass) {
		return valmgr.getRef$(childrenId, childrenClass);
	}

	public void setNeedRefresh$(boolean needRefresh$) {
		this.needRefresh$ = needRefresh$;
	}

	public boolean isNeedRefresh$() {
		return this.needRefresh$;
	}

	/**
	 * The flag is cleared before refresh$ runs, so a checkRefresh$ reached from inside refresh$
	 * returns at once instead of recursing.
	 */
	protected void checkRefresh$() {
		if (!needRefresh$) {
			return;
		}
		needRefresh$ = false;
		refresh$();
	}

	public boolean isStructure$() {
		return structure$;
	}

	public void setAllowStaticAttrs$(boolean allowStaticAttrs$) {
		this.allowStaticAttrs$ = allowStaticAttrs$;
	}

	public boolean isAllowStaticAttrs$() {
		return this.allowStaticAttrs$;
	}

	/**
	 * Only Instance and InstanceWithStringId are asked through isNull; null and any other type
	 * count as null.
	 */
	public static boolean isObjectNull$(Object object) {
		if (object == null) {
			return true;
		}
		if (object instanceof Instance) {
			return ((Instance) object).isNull().booleanValue();
		}
		if (object instanceof InstanceWithStringId) {
			return ((InstanceWithStringId) object).isNull().booleanValue();
		}
		return true;
	}

	public void lockForUpdate(boolean noWait) {
	}

	protected Long lockForUpdate(Long id, List<String> tblNames, boolean noWait) {
		return lockForUpdate(new Number(id), null, tblNames, noWait);
	}

	protected Long lockForUpdate(Varchar2 id, List<String> tblNames, boolean noWait) {
		return lockForUpdate(null, id, tblNames, noWait);
	}

	protected Long lockForUpdate(Varchar2 id, List<String> tblNames, boolean noWait, boolean isRowId) {
		return lockForUpdate(null, id, tblNames, noWait, isRowId);
	}

	// блокировка объекта;
	// возвращает сумму sn по всем таблицам объекта
	private Long lockForUpdate(Number id, Varchar2 sId, List<String> tblNames, boolean noWait) {
		return lockForUpdate(id, sId, tblNames, noWait, false);
	}

	// rId == true значит id является rowid
	private Long lockForUpdate(Number id, Varchar2 sId, List<String> tblNames, boolean noWait, boolean rId) {
		// JDBC lock path: a non-null numeric id is bound; otherwise sId is bound, which may be
		// null. Only the first row is read; with no row the result is 0.
		PreparedStatement cs = null;
		String sql = null;
		String logId = null;
		Long res = 0L;
		try {
			sql = getLockSql(tblNames, noWait, rId);
			cs = getDAO().getCurrentConnection().prepareStatement(sql);
			if (id == null) {
				ru.fentetec.platform.core.runtime.util.Statement.set(cs, 1, sId);
				if (sId != null) {
					logId = sId.getValue();
				}
			}
			else {
				ru.fentetec.platform.core.runtime.util.Statement.set(cs, 1, id);
				logId = id.toString();
			}
			ResultSet rs = cs.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					for (int i = 1; i <= tblNames.size(); i++) {
						// getLong yields 0 for SQL NULL; for two tables with sn 3 and 5 the result
						// is 8.
						res += rs.getLong(i);
					}
				}
				rs.close();
			}
		}
		catch (SQLException e) {
			// A busy resource becomes cannot_lock wrapping a CustomStaleObjectStateException with
			// class id and id; any other SQL failure becomes a plain cannot_lock, and the
			// statement is closed in both cases.
			log.error("LOCK_ERROR: sql=" + sql + ", id = " + logId);
			// ресурс занят (ORA-00054) - кидаем cannot_lock с CustomStaleObjectStateException
			Exception lockException = ExceptionHelper.convert(e);
			if (lockException instanceof ResourceBusyException) {
				LockException lockex = new LockException(getClassId().toString(), logId, e);
				throw new cannot_lock(
						new CustomStaleObjectStateException(getClassId().toString(), logId, lockex));
			}
			throw new cannot_lock(e);
		}
		finally {
			Statement.close(cs);
		}
		return res;
	}

	public void lockForUpdateSynchronized(boolean noWait) {
	}

	protected Long lockForUpdateSynchronized(Long id, List<String> tblNames, boolean noWait) {
		return lockForUpdateSynchronized(new Number(id), null, tblNames, noWait);
	}

	protected Long lockForUpdateSynchronized(Varchar2 id, List<String> tblNames, boolean noWait) {
		return lockForUpdateSynchronized(null, id, tblNames, noWait);
	}

	protected Long lockForUpdateSynchronized(Varchar2 id, List<String> tblNames, boolean noWait, boolean isRowId) {
		return lockForUpdateSynchronized(null, id, tblNames, noWait, isRowId);
	}

	// блокировка объекта;
	// возвращает сумму sn по всем таблицам объекта
	private Long lockForUpdateSynchronized(Number id, Varchar2 sId, List<String> tblNames, boolean noWait) {
		return lockForUpdateSynchronized(id, sId, tblNames, noWait, false);
	}

	// rId == true значит id является rowid
	private Long lockForUpdateSynchronized(Number id, Varchar2 sId, List<String> tblNames, boolean noWait,
			boolean rId) {
		// Hibernate lock path: binding is zero-based, so sId must be non-null when id is null.
		// Null sn columns are skipped, and only busy or wait errors become cannot_lock.
		String sql = null;
		Long res = 0L;
		try {
			sql = getLockSql(tblNames, noWait, rId);
			SQLQuery q = getDAO().createSQLQuery(sql).addSynchronizedEntityClass(this.getClass());
			if (id == null) {
				q.setString(0, sId.getValue());
			}
			else {
				q.setBigDecimal(0, id.getValue());
			}
			ScrollableResults sr = QueryHelper.scroll(q);
			if (sr.next()) {
				Object[] row = sr.get();
				for (int i = 0; i < tblNames.size(); i++) {
					if (row[i] != null) {
						res += ((BigDecimal) row[i]).longValue();
					}
				}
			}
			sr.close();
		}
		catch (ResourceBusyException | ResourceWaitException e) {
			throw new cannot_lock(e);
		}
		return res;
	}

	/**
	 * The list must be non-empty. The last table gets alias a1 and the bound id; earlier ones are
	 * chained by id. For [T0, T1, T2] the query is "select a3.sn as sn3, a2.sn as sn2, a1.sn as
	 * sn1 from T2 a1, T1 a2, T0 a3 where  a3.id = a2.id and a2.id = a1.id and a1.id = ? for ...
	 * update", plus nowait if requested.
	 */
	private static String getLockSql(List<String> tblNames, boolean noWait, boolean rId) {
		String query = "select ";
		String where = "where  ";
		String tables = " ";
		for (int i = tblNames.size(); i > 1; i--) {
			query += "a" + i + ".sn as sn" + i + ", ";
			where += "a" + i + ".id = a" + (i - 1) + ".id and ";
			tables = ", " + tblNames.get(tblNames.size() - i) + " a" + i + tables;
		}
		query += "a1.sn as sn1 ";

		where += "a1." + (rId ? "rowid" : "id") + " = ? ";
		tables = tblNames.get(tblNames.size() - 1) + " a1" + tables;
		query += "from " + tables + where +
			"for" + " /*__NO_KEY__*/ update" + (noWait ? " nowait" : "");
		log.debug(query);
		return query;
	}

	/**
	 * Defaults: empty component, sum of sn 0, no identifier and no class id until subclasses
	 * override them.
	 */
	public boolean isEmptyComponent$() {
	// Returns TRUE if this component is empty
		return true;
	}

	public void isDirtyCheck$() {
	}

	public Long getSumSN$() {
		return 0L;
	}

	/**
	 * BaseInstance.getStateId treats a null identifier as an object that was never loaded.
	 */
	public Serializable getIdentifier() {
		return null;
	};

	public Varchar2 getClassId() {
		return null;
	};

	public void setStructure$(boolean set) {
		this.structure$ = set;
	}

	public static void throwObjectNotFound(Class<?> clasz, Object id) {
		String classId = "";
		Object obj = null;
		try {
			// If instantiation fails the error is ignored and the class id stays "".
			obj = clasz.newInstance();
		}
		catch (Exception e) {
		}
		if (obj instanceof BaseObject) {
			classId = ((BaseObject) obj).getClassId().getValue();
			if (classId == null) {
				if (!(obj instanceof Instance)) {
					if (obj instanceof InstanceWithStringId) {
					}
				}
			}
		}
		throwObjectNotFound(classId, id.toString());
	}

	/**
	 * Always throws, with the text looked up by the class error constant and "OBJECT_NOT_FOUND"
	 * and filled with id and class.
	 */
	public static void throwObjectNotFound(String cls, Object id) {
		throw new BusinessObjectNotFoundException(message.OBJECT_NOT_FOUND_ERROR_NUMBER,
			Packages.message().get_text(constant.class_error.getValue(), "OBJECT_NOT_FOUND",
				id == null ? null : id.toString(), cls),
			id, cls);
	}

	/**
	 * Trigger flags default to false; subclasses set the fields, and hadDeleteTriggers$ reports
	 * hasDeleteTriggers$.
	 */
	@Override
	public boolean hasInsertTriggers$() {
		return hasInsertTriggers$;
	}

	@Override
	public boolean insertTriggersIgnored$() {
		return insertTriggersIgnored$;
	}

	@Override
	public boolean hasUpdateTriggers$() {
		return hasUpdateTriggers$;
	}

	@Override
	public boolean deleteTriggersIgnored$() {
		return deleteTriggersIgnored$;
	}

	@Override
	public boolean hadDeleteTriggers$() {
		return hasDeleteTriggers$;
	}

	@Override
	public boolean updateTriggersIgnored$() {
		return updateTriggersIgnored$;
	}
}
