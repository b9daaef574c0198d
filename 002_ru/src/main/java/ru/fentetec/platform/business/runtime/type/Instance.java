/*
 * Models a database row of an entity by its Long key, wrapped in the runtime Number type for
 * equality, three-valued comparisons and null checks. Row counts go to InstanceService
 * implementations, which are loaded once at class load and picked by class id through
 * ServiceUtils. State changes build a Ref through valmgr and pass it to the rtl package, and lock
 * requests go through LockManager. lockForUpdate compares the version number it gets back with
 * getSumSN$. The attribute read and write hooks are empty at this level.
 */
package ru.fentetec.platform.business.runtime.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ServiceLoader;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.exception.CustomStaleObjectStateException;
import ru.fentetec.platform.business.runtime.lock.LockManager;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.util.QueryHelper;
import ru.fentetec.platform.core.runtime.exception.StatementIgnoredException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * Экземпляр сущности в базе данных (строки таблицы).
 */
public abstract class Instance extends BaseInstance<Number> implements JavaName {

    /** Реализации InstanceService, загружаемые через ServiceLoader */
    private static final Collection<InstanceService> services = new ArrayList<>();

    static {
        // The service list is filled only here, once, when the class is loaded; count$ later only
        // reads it.
        ServiceLoader.load(InstanceService.class).forEach(services::add);
    }

    private static final long serialVersionUID = 1L;

    /**
     * Raw key of the row; a null value is what makes isNull report the instance as null, because
     * getId wraps this field.
     */
    public Long identifier;


    /**
     * Raw collection key; callers see it as a Number through getCollectionId.
     */
    public Long collectionId;

    @Override
    public Long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Long identifier) {
        this.identifier = identifier;
    }

    @Override
    protected void initOnPreLoad() {
        super.initOnPreLoad();
        // Both load hooks set the class id from ownClassId after the base hook has run, so
        // whatever the base step set is overwritten.
        setClassId(ownClassId);
    }

    @Override
    protected void initOnPostLoad() {
        super.initOnPostLoad();
        setClassId(ownClassId);
    }

    @Override
    public Number getId() {
        // Builds a new Number on every call, so comparisons act on the current identifier and
        // never on a shared object.
        return new Number(getIdentifier());
    }

    @Override
    public void setId(Number id) {
        // A null reference and a Number holding null both clear the key.
        if (id == null || id.isNull_booleanValue()) {
            setIdentifier(null);
        } else {
            setIdentifier(id.getLongValue());
        }
    }


    @Override
    public Number getCollectionId() {
        // checkRefresh$ runs before the field is read; lockForUpdateSynchronized sets the
        // need-refresh flag when the stored version has moved on.
        checkRefresh$();
        return new Number(collectionId);
    }

    @Override
    public void setCollectionId(Number collectionId) {
        // The (Long) casts pick the Long overload. Without them the call would resolve to this
        // Number overload again. A null reference and a null Number both store null.
        if (collectionId == null) {
            setCollectionId((Long)null);
        } else if (collectionId.isNull_booleanValue()) {
            setCollectionId((Long)null);
        } else {
            setCollectionId(collectionId.getLongValue());
        }
    }


    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", this.getId())
            .toString();
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashCode use only the id, so instances of different subclasses with the
        // same id are equal. Two instances with null ids are compared through Number's equals.
        if ( !(other instanceof Instance) ) return false;
        Instance castOther = (Instance) other;
        return new EqualsBuilder()
            .append(this.getId(), castOther.getId())
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(getId())
            .toHashCode();
    }

    public Boolean eq(Instance other) {
        // These eq and ne overloads return Number's three-valued result unchanged. The argument
        // must not be null: other.getId() or longValue() would throw.
        return getId().eq(other.getId());
    }

    public Boolean ne(long other) {
        return getId().ne(other);
    }

    public Boolean eq(Long other) {
        return getId().eq(other.longValue());
    }

    public Boolean eq(int other) {
        return getId().eq(other);
    }

    public Boolean ne(Instance other) {
        return getId().ne(other.getId());
    }

    public Boolean ne(int id) {
        return getId().ne(id);
    }


    public Boolean eq(Number id) {
        return getId().eq(id);
    }

    public Boolean ne(Number id) {
        return getId().ne(id);
    }

    /**
     * Проверка объекта на null
     * @return Boolean
     */
    @Override
    public Boolean isNull() {
        return getId().isNull();
    }

    /**
     * Проверка объекта на null
     * @return boolean
     */
    @Override
    public boolean isNull_booleanValue() {
        return getId().isNull_booleanValue();
    }

    public Boolean in(Number[] ids) {
        return getId().in(ids);
    }

    /**
     * Содержится ли в массиве объектов instances
     *
     * @param ids массив сравниваемых объектов
     * @return результат сравнения - Boolean
     */
    public Boolean in(Instance[] ids) {
        // A null own id gives NULL before any scan. Otherwise the result is TRUE at the first
        // element with an equal id, and FALSE if none matches or the array is empty. Elements must
        // be non-null.
        if (getId().isNull_booleanValue()) return Boolean.NULL;
        for (int i = 0; i < ids.length; i++) {
            if (getId().eq(ids[i].getId()).booleanValue()) return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    public static Number count$(MetaClass cls, Number coll, Number cnt) {
        // With no archive condition given, only ACTUAL rows are counted.
        return count$(cls, coll, cnt,  ArchiveCondition.ACTUAL);
    }

    public static Number count$(MetaClass cls, Number coll, Number cnt, ArchiveCondition archiveCondition) {
        // A null class counts as zero without asking any service.
        if (cls == null) {
            return new Number(0L);
        }

        // The class id goes to ServiceUtils together with the services; InstanceService is a
        // Predicate of String, which is what the selection can test.
        return ServiceUtils.invokeFunction(services, cls.getId(), s -> s.count$(cls, coll, cnt, archiveCondition));
    }

    public static Number count$(Class<? extends Instance> cls, Number coll, Number cnt) {
        return count$(cls, coll, cnt, ArchiveCondition.ACTUAL);
    }


    public static Number count$(Class<? extends Instance> cls, Number coll, Number cnt, ArchiveCondition archiveCondition) {
        try {
            if (cls == null) {
                return new Number(0L);
            }
            // A throwaway instance is created by reflection only to read its ownClassId for the
            // metamodel lookup. Any failure here or in counting, including one from the service,
            // becomes StatementIgnoredException, and the cause is not kept.
            MetaClass c = MetamodelDataAccess.getInstance().getClassById(cls.newInstance().ownClassId);
            return count$(c, coll, cnt, archiveCondition);
        } catch (Throwable e) {
            throw new StatementIgnoredException();
        }
    }

    public static Number count$(Class<? extends Instance> cls, Number coll) {
        return count$(cls, coll, ArchiveCondition.ACTUAL);
    }

    public static Number count$(Class<? extends Instance> cls, Number coll, ArchiveCondition archiveCondition) {
        // When no cnt is given, 1 is passed.
        return count$(cls, coll, new Number(1), archiveCondition);
    }

    /**
     *
     * @param cls класс объектов
     * @param coll_ значение коллекции
     */
    @Deprecated
    public static Varchar2 parent$(Class<? extends Instance> cls, Number coll_) {
        return valmgr.parent$(cls, coll_);
    }

    /**
     *
     * @param cls класс объектов
     * @param coll_ значение коллекции
     */
    @Deprecated
    public static Varchar2 parentClass(Class<? extends Instance> cls, Number coll_) {
        return valmgr.parentClass(cls, coll_);
    }

    /**
     *
     * @param coll_ значение коллекции
     */
    public static Varchar2 parent$(Number coll_) {
        return valmgr.parent$(coll_);
    }

    @Override
    public void save$() {
        save$(true);
    }

    @Override
    public abstract IBaseInstance<Number> copy();

    public IBaseInstance<Number> copy(IBaseInstance<Number> cls) {
        return copy(cls,true);
    }

    public IBaseInstance<Number> copy(IBaseInstance<Number> cls, java.lang.Boolean funcAttrs) {
        // Copies only class, collection, id and state into the given object and returns that same
        // object; funcAttrs is not read here.
        cls.setClassId(getClassId());
        cls.setCollectionId(getCollectionId());
        cls.setId(getId());
        cls.setStateId(getStateId());
        return cls;
    }

    public void assign(IBaseInstance<Number> other) {
        assign(other, true);
    }

    public void assign(IBaseInstance<Number> other, java.lang.Boolean funcAttrs) {
        // Copies the four structural fields only when this instance is a structure; otherwise
        // assign changes nothing.
        if (this.isStructure$()) {
            setClassId(other.getClassId());
            setCollectionId(other.getCollectionId());
            setId(other.getId());
            setStateId(other.getStateId());
        }
    }

    @Override
    public Boolean changeState(Varchar2 newState, Varchar2 methodName, Varchar2 classId, Boolean checkAccess) {
        // A null instance reports TRUE without touching state. The classId argument is ignored,
        // and the reference is built from this instance's own classId field.
        if (isNull().booleanValue()) return Boolean.TRUE;
        Ref obj = (Ref) valmgr.getObjectRef$(new Varchar2(this.classId));
        obj.setId(getId());
        // The transition, the method name and the access check are left to the rtl package taken
        // from Context.
        return Context.getPackage(rtl.class).change_state(obj, newState, methodName, checkAccess);
    }

    @Override
    public Boolean changeState(Varchar2 newState, Varchar2 methodName, Varchar2 classId) {
        return changeState(newState, methodName, classId, Boolean.FALSE);
    }

    @Override
    public Boolean changeState(Varchar2 newState, Varchar2 methodName) {
        return changeState(newState, methodName, Null.toVarchar2(), Boolean.FALSE);
    }

    @Override
    public Boolean changeState(Varchar2 newState) {
        return changeState(newState, Null.toVarchar2(), Null.toVarchar2(), Boolean.FALSE);
    }

    /**
     * Идентификатор экземпляра числовой
     */
    public boolean isNumericId$() {
        return true;
    }

    /**
     * Инициализация
     * @param rec_
     */
    public static void init$(Instance rec_) {
        rec_.init();
    }

    /**
     * Удалить его
     */
    @Override
    public void delete() {
        getDAO().delete(this);
    }

    @Override
    public void lockForUpdate(boolean noWait) {
        Long sn = null;
        // The lock call returns the stored version. Null, or a value equal to getSumSN$, means the
        // row is unchanged. Any other value means another writer changed it, and a stale-object
        // exception with the class id and key is thrown.
        sn = lockForUpdate(getIdentifier(), get$TableNames(), noWait);
        if (sn == null || sn.equals(getSumSN$())) // версия не изменилась
            return;

        throw new CustomStaleObjectStateException(getClassId().toString(), getIdentifier());
    }

    @Override
    public void lockForUpdateSynchronized(boolean noWait) {
        Long sn = null;
        // Same check as lockForUpdate, but a changed version only flags the object for refresh,
        // and getCollectionId acts on that before its next read.
        sn = lockForUpdateSynchronized(getIdentifier(), get$TableNames(), noWait);
        if (sn == null || sn.equals(getSumSN$())) // индикатор, что не нужно обновлять
            return;
        setNeedRefresh$(true);
    }

    public void updateMappedColumns() {}

    @Deprecated
    public static void updatePrimaryKey(Number oldId, Number newId, Class<?> entity, String tableName) {
        // Moves the row to a new key and adds one to its sn column, so version checks on that row
        // see a change. The entity class is registered with the query for synchronization.
        QueryHelper.executeUpdate(QueryHelper.createSQLQuery("update " + tableName + " a1\n" +
            "set a1.id = :plpNewId, a1.sn = a1.sn + 1 where a1.id = :plpId")
            .addSynchronizedEntityClass(entity)
            .setLong("plpNewId", newId.getLongValue())
            .setLong("plpId", oldId.getLongValue()));
    }

    public void preModified() {
    }

    public static void check_lock(Ref object, Varchar2 class_) {
        // className is built from class_ before the checks. When class_ is null, the object's
        // class id is used instead, and a null object is not checked at all.
        Varchar2 className = new Varchar2(class_);
        if (null == object)
            return;
        Varchar2 id = new Varchar2(object.getId());
        if (null == class_)
            className.assign(object.getClassId());
        LockManager.getService().checkLock(id, className);
    }

    public static Varchar2 request_lock(Ref object, Varchar2 class_, Varchar2 info, Number key){
        // A null object or a null id yields an empty Varchar2 without calling LockManager. class_
        // and key are not used, and the object's own class id is sent.
        if(object == null){
            return new Varchar2();
        }
        Varchar2 id = new Varchar2(object.getId());
        if(id.isNull_booleanValue()){
            return new Varchar2();
        }
        return LockManager.getService().request_lock(id, object.getClassId(), info);
    }
    public static Varchar2 request_lock(Ref object, Varchar2 class_, Varchar2 info){
        return request_lock(object, class_, info, new Number());
    }

    public Number compareTo(Instance other) {
        return Number.ZERO(); // экземпляры всегда считаются равными
    }

    /**
     * Attribute reads and writes do nothing at this level, whatever flags are passed.
     */
    @Override
    public void writeAttrs(Boolean cascade_, Boolean ref_, Varchar2 attrs_) {}

    @Override
    public void writeAttrs(Boolean cascade_, Boolean ref_) {}

    @Override
    public void writeAttrs(Boolean cascade_) {}

    @Override
    public void writeAttrs() {}

    @Override
    public void readAttrs(Boolean cascade_, Boolean ref_, Varchar2 attrs_) {}

    @Override
    public void readAttrs(Boolean cascade_, Boolean ref_) {}

    @Override
    public void readAttrs(Boolean cascade_) {}

    @Override
    public void readAttrs() {}

    @Override
    public String getJavaName(String qual) {
        return null;
    }
}
