/*
 * Base for runtime instances keyed by a string id, held as a plain String and exposed to the
 * platform as Varchar2. Ids arriving as Varchar2 or Number are normalised into that field, with a
 * null reference or an SQL-null Varchar2 clearing it. Equality, hashing, isNull and the eq, ne and
 * in comparisons are all derived from getId. Locking gathers table names by walking the concrete
 * class and its superclasses. State changes are handed to rtl.change_state through a reference
 * object, and the static count$ overloads resolve the metamodel class before delegating to
 * Instance.count$.
 */
package ru.fentetec.platform.business.runtime.type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.lock.LockManager;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.runtime.exception.StatementIgnoredException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public abstract class InstanceWithStringId extends BaseInstance<Varchar2> implements JavaName {

	private final static long serialVersionUID = 1L;

	/**
	 * Raw key; null means no id. getId wraps it in a new Varchar2 on every call.
	 */
	public String identifier;

	@Override
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String id) {
		this.identifier = id;
	}

	@Override
	protected void initOnPreLoad() {
		super.initOnPreLoad();
		// Set after the superclass pre-load hook, so ownClassId is what remains.
		setClassId(ownClassId);
	}

	@Override
	protected void initOnPostLoad() {
		super.initOnPostLoad();
		setClassId(ownClassId);
	}

	@Override
	public Varchar2 getId() {
		// The single source for isNull, equals, hashCode, toString and every eq, ne and in
		// comparison.
		return new Varchar2(getIdentifier());
	}

	@Override
	public void setId(Varchar2 id) {
		// A null reference and an SQL-null Varchar2 both clear the key.
		if (id == null || id.isNull_booleanValue()) {
			setIdentifier(null);
		} else {
			setIdentifier(id.getValue());
		}
	}

	/**
	 * A numeric id is turned into text with toVarchar2 and passed through the Varchar2 setter, so
	 * the same null handling applies to the converted value.
	 */
	public void setId(ru.fentetec.platform.core.runtime.type.Number id) {
		if (id == null) {
			setIdentifier(null);
		} else {
			setId(id.toVarchar2());
		}
	}

	/**
	 * Passed as the last argument to both lock calls.
	 */
	public boolean rowid;

	public Long collectionId;

	@Override
	public ru.fentetec.platform.core.runtime.type.Number getCollectionId() {
		checkRefresh$();
		return new ru.fentetec.platform.core.runtime.type.Number(collectionId);
	}

	@Override
	public void setCollectionId(ru.fentetec.platform.core.runtime.type.Number collectionId) {
		checkRefresh$();
		if (collectionId == null) {
			this.collectionId = null;
		} else if (collectionId.isNull_booleanValue()) {
			this.collectionId = null;
		} else {
			this.collectionId = collectionId.getLongValue();
		}
	}

	/**
	 * Stores the Long as given, null included, after the same refresh check.
	 */
	public void setCollectionId(Long collectionId) {
		checkRefresh$();
		this.collectionId = collectionId;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("id", getId()).toString();
	}

	@Override
	public boolean equals(Object other) {
		// The instanceof test also sends a null other to false; equality then rests on the id
		// alone, whatever the concrete subclass.
		if (!(other instanceof InstanceWithStringId)) {
			return false;
		}
		Instance castOther = (Instance) other;
		// Compares the two Varchar2 ids with EqualsBuilder, which relies on their equals.
		return new EqualsBuilder().append(getId(), castOther.getId()).isEquals();
	}

	@Override
	public int hashCode() {
		// Stays consistent with equals because both depend only on getId.
		return new HashCodeBuilder().append(getId()).toHashCode();
	}

	/**
	 * Перегруженные методы. Сравнение двух Id. Возвращается true, когда
	 * сравниваемые Id идентичны.
	 */
	public ru.fentetec.platform.core.runtime.type.Boolean eq(InstanceWithStringId other) {
		// Returns the platform Boolean from Varchar2.eq rather than a Java boolean.
		return getId().eq(other.getId());
	}

	public ru.fentetec.platform.core.runtime.type.Boolean eq(String other) {
		return getId().eq(other);
	}

	public ru.fentetec.platform.core.runtime.type.Boolean ne(InstanceWithStringId other) {
		return getId().ne(other.getId());
	}

	public ru.fentetec.platform.core.runtime.type.Boolean ne(String id) {
		return getId().ne(id);
	}

	public ru.fentetec.platform.core.runtime.type.Boolean eq(Varchar2 id) {
		return getId().eq(id);
	}

	public ru.fentetec.platform.core.runtime.type.Boolean eq(ru.fentetec.platform.core.runtime.type.Number id) {
		// The Number is converted with toVarchar2, so the comparison is done as text.
		return getId().eq(id.toVarchar2());
	}

	public ru.fentetec.platform.core.runtime.type.Boolean ne(ru.fentetec.platform.core.runtime.type.Number id) {
		return getId().ne(id.toVarchar2());
	}

	public ru.fentetec.platform.core.runtime.type.Boolean ne(Varchar2 id) {
		return getId().ne(id);
	}

	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean isNull() {
		return getId().isNull();
	}

	@Override
	public boolean isNull_booleanValue() {
		return getId().isNull_booleanValue();
	}

	/**
	 * Проверка вхождения объектной ссылки в массив ссылок
	 */
	public ru.fentetec.platform.core.runtime.type.Boolean in(Varchar2[] ids) {
		return getId().in(ids);
	}

	public ru.fentetec.platform.core.runtime.type.Boolean in(InstanceWithStringId[] ids) {
		// A null own id gives Boolean.NULL before the array is scanned, so the result has three
		// values: NULL, TRUE on the first match, otherwise FALSE.
		if (getId().isNull_booleanValue()) {
			return ru.fentetec.platform.core.runtime.type.Boolean.NULL;
		}

		for (int i = 0; i < ids.length; i++) {
			// Each element must be non-null, because its getId is called directly.
			if (getId().eq(ids[i].getId()).booleanValue()) {
				return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
			}
		}
		return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
	}

	@Override
	public void save$() {
		// Delegates to the inherited save$(boolean) with false.
		save$(false);
	}

	@Override
	public abstract InstanceWithStringId copy();

	public InstanceWithStringId copy(InstanceWithStringId cls) {
		return copy(cls, true);
	}

	/**
	 * Copies class id, collection id, key and state id onto cls in that order and returns cls
	 * itself.
	 */
	public InstanceWithStringId copy(InstanceWithStringId cls, boolean _funcAttrs) {
		cls.setClassId(getClassId());
		cls.setCollectionId(getCollectionId());
		cls.setId(getId());
		cls.setStateId(getStateId());

		return cls;
	}

	public void assign(InstanceWithStringId other) {
		assign(other, true);
	}

	public void assign(InstanceWithStringId other, boolean _funcAttrs) {
		// Fields are taken from other only for structure instances; otherwise nothing changes.
		if (isStructure$()) {
			setClassId(other.getClassId());
			setCollectionId(other.getCollectionId());
			setId(other.getId());
			setStateId(other.getStateId());
		}
	}

	public boolean isNumericId$() {
		return false;
	}

	public static void init$(InstanceWithStringId rec_) {
		rec_.init();
	}

	@Override
	public void delete() {
		getDAO().delete(this);
	}

	@Override
	public void lockForUpdate(boolean noWait) {
		// Locks the id in every table from getTableNames; noWait and rowid are passed through, and
		// the id is wrapped in a new Varchar2 here.
		lockForUpdate(new Varchar2(getId()), getTableNames(), noWait, rowid);
	}

	@Override
	public void lockForUpdateSynchronized(boolean noWait) {
		lockForUpdateSynchronized(getId(), getTableNames(), noWait, rowid);
	}

	/**
	 * Collects table names from the concrete class upward. For C extends B extends
	 * InstanceWithStringId, both not abstracted, the walk adds C, creates a B, adds B, and stops
	 * because B's superclass is InstanceWithStringId, giving [C, B]. A direct subclass D yields
	 * [D].
	 */
	private List<String> getTableNames() {
		List<String> tableNames = new ArrayList<>();
		InstanceWithStringId cls = this;
		while (cls != null && !cls.isAbstracted$()) {
			tableNames.add(cls.getTable$name());
			// Поднимаемся по иерархии классов до InstanceWithStringId
			if (getClass().getSuperclass().getName().equals(InstanceWithStringId.class.getName())) {
				break;
			}
			try {
				if (cls.getClass().getSuperclass().getName().equals(InstanceWithStringId.class.getName())) {
					break;
				}
				// The superclass is instantiated reflectively; any exception ends the walk and
				// keeps the names gathered so far.
				cls = (InstanceWithStringId) cls.getClass().getSuperclass().newInstance();
			} catch (Exception e) {
				break;
			}
		}
		return tableNames;
	}

	public void updateMappedColumns() {
	}

	/**
	 * Обновление первичного ключа.
	 * 
	 * @param oldId
	 *            старый идентификатор в виде Varchar2
	 * @param newId
	 *            новый идентификатор в виде Varchar2
	 * @param aClass
	 *            класс записи
	 * @param tableName
	 *            имя таблицы
	 */
	@Deprecated
	public static void updatePrimaryKey(final Varchar2 oldId, final Varchar2 newId, final Class<?> aClass,
	                                    final String tableName) {
		// Sets the new id and raises sn by one in a single statement. tableName goes into the
		// statement text, and both ids are bound as named parameters.
		final String queryString = "update " + tableName + " a1\n" +
				"set a1.id = :plpNewId, a1.sn = a1.sn + 1 where a1.id = :plpId";
		QueryHelper.executeUpdate(QueryHelper.createSQLQuery(queryString).
			addSynchronizedEntityClass(aClass).
			setString("plpNewId", newId.getValue()).
			setString("plpId", oldId.getValue()
		));

	}

	public void preModified() {
	}

	public static Varchar2 request_lock(final RefWithStringId object, final Varchar2 class_, final Varchar2 info,
	                                    final ru.fentetec.platform.core.runtime.type.Number key) {

		// A null object, or one whose id is SQL null, yields an empty Varchar2 without calling
		// LockManager.
		if (object == null) {
			return new Varchar2();
		}

		Varchar2 id = new Varchar2(object.getId());

		if (id.isNull_booleanValue()) {
			return new Varchar2();
		}

		// The lock is requested with the object's own id and getClassId, plus info.
		return LockManager.getService().request_lock(id, object.getClassId(), info);
	}

	public static Varchar2 request_lock(final RefWithStringId object, final Varchar2 class_, final Varchar2 info) {
		// Delegates with an empty Number as the key.
		return request_lock(object, class_, info, new ru.fentetec.platform.core.runtime.type.Number());
	}

	public ru.fentetec.platform.core.runtime.type.Number compareTo(InstanceWithStringId other) {
		// Always returns zero.
		return ru.fentetec.platform.core.runtime.type.Number.ZERO();
	}

	@Override
	public void writeAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_,
	                       Varchar2 attrs_) {
	}

	@Override
	public void writeAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_) {
	}

	@Override
	public void writeAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_) {
	}

	@Override
	public void writeAttrs() {
	}

	@Override
	public void readAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_, Varchar2 attrs_) {
	}

	@Override
	public void readAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_) {
	}

	@Override
	public void readAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_) {
	}

	@Override
	public void readAttrs() {
	}

	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean changeState(Varchar2 newState, Varchar2 methodName, Varchar2 classId,
	                                                             ru.fentetec.platform.core.runtime.type.Boolean checkAccess) {
		// A null id counts as success: TRUE is returned and no state change is attempted.
		if (isNull().booleanValue()) {
			return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
		} else {
			// Builds a reference of this instance's class from the classId field and points it at
			// this id. It then passes that reference to rtl.change_state with newState, methodName
			// and checkAccess.
			RefWithStringId obj = (RefWithStringId) valmgr.getObjectRef$(new Varchar2(this.classId));
			obj.setId(this.getId());
			return Context.getPackage(rtl.class).change_state(obj, newState, methodName, checkAccess);
		}
	}

	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean changeState(Varchar2 newState, Varchar2 methodName, Varchar2 classId) {
		// Shorter overloads fill missing arguments with Null.toVarchar2 and Boolean.FALSE.
		return changeState(newState, methodName, classId, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}

	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean changeState(Varchar2 newState, Varchar2 methodName) {
		return changeState(newState, methodName, Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}

	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean changeState(Varchar2 newState) {
		return changeState(newState, Null.toVarchar2(), Null.toVarchar2(), ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
	}

	@Override
	public String getJavaName(String qual) {
		// Returns null for any qualifier.
		return null;
	}

	/*
	 * Расчет количества сущностей
	 */

	public static ru.fentetec.platform.core.runtime.type.Number count$(Class<? extends InstanceWithStringId> cls,
	                                                              ru.fentetec.platform.core.runtime.type.Number coll,
	                                                              ru.fentetec.platform.core.runtime.type.Number cnt) {
		// The archive condition defaults to ACTUAL.
		return count$(cls, coll, cnt, ArchiveCondition.ACTUAL);
	}

	public static ru.fentetec.platform.core.runtime.type.Number count$(Class<? extends InstanceWithStringId> cls,
	                                                              ru.fentetec.platform.core.runtime.type.Number coll,
	                                                              ru.fentetec.platform.core.runtime.type.Number cnt,
	                                                              ArchiveCondition archiveCondition) {
		try {
			// Creates an instance only to read ownClassId for the metamodel lookup. Any Throwable
			// from instantiation, lookup or counting surfaces as StatementIgnoredException.
			MetaClass c = MetamodelDataAccess.getInstance().getClassById(cls.newInstance().ownClassId);
			return Instance.count$(c, coll, cnt, archiveCondition);
		} catch (Throwable e) {
			throw new StatementIgnoredException();
		}
	}

	public static ru.fentetec.platform.core.runtime.type.Number count$(Class<? extends InstanceWithStringId> cls,
	                                                              ru.fentetec.platform.core.runtime.type.Number coll) {
		return count$(cls, coll, ArchiveCondition.ACTUAL);
	}

	public static ru.fentetec.platform.core.runtime.type.Number count$(Class<? extends InstanceWithStringId> cls,
	                                                              ru.fentetec.platform.core.runtime.type.Number coll,
	                                                              ArchiveCondition archiveCondition) {
		// cnt defaults to a Number of 1.
		return count$(cls, coll, new ru.fentetec.platform.core.runtime.type.Number(1), archiveCondition);
	}
}
