/*
 * Refers lazily to an instance by an id of external type EXT or internal type INT. Subclasses
 * supply the target class, the candidate entity classes, the cached value and the loader. Lookups
 * walk the candidate classes from classIndex and skip those that throw
 * BusinessObjectNotFoundException. get$Key tries every remaining class whatever the archive
 * condition. get$ExactInstance advances through shift$ValueClass, where archiveCondition limits
 * how far it may go. Setting a non-null id returns classIndex to zero and drops cached values.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Element;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.SpecialEntity;

public abstract class InstanceRef<EXT extends Comparable<EXT> & Nullable & Element<EXT>, INT>
    extends BaseRef<EXT, INT> {

    /**
     * Set at construction or through setArchiveCondition; read by shift$ValueClass. A null value
     * makes that switch throw NullPointerException.
     */
    protected ArchiveCondition archiveCondition;

    /**
     * Index into get$EntityClasses of the class where the lookup currently starts; it grows during
     * a lookup and returns to zero when a non-null id is set.
     */
    private int classIndex = 0;

    protected InstanceRef(ArchiveCondition archiveCondition) {
        this.archiveCondition = archiveCondition;
    }

    protected InstanceRef(EXT id, ArchiveCondition archiveCondition) {
        super(id);
        this.archiveCondition = archiveCondition;
    }

    protected InstanceRef(INT id, ArchiveCondition archiveCondition) {
        super(id);
        this.archiveCondition = archiveCondition;
    }

    @Override
    public void setId(INT id) {
        super.setId(id);
        // Only a non-null id resets the lookup; setting null keeps classIndex and any cached
        // value.
        if (this.id != null) {
            classIndex = 0;
            remove$Value();
            remove$ValueRef();
        }
    }


    /**
     * Both assign overloads do nothing here.
     */
    public void assign(BaseInstance<EXT> other) {}

    public void assign(InstanceRef<EXT, INT> other) {}

    public Boolean in(BaseInstance<EXT>[] ids) {
        // A null own id gives NULL; otherwise TRUE on the first equal id, and FALSE for no match
        // or an empty array.
        if (getId().isNull_booleanValue()) return Boolean.NULL;
        for (int i = 0; i < ids.length; i++) {
            if (getId().eq(ids[i].getId()).booleanValue()) return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public void setArchiveCondition(ArchiveCondition archiveCondition) {
        this.archiveCondition = archiveCondition;
    }

    /**
     * These state, collection, class and cache hooks are empty or return an empty value at this
     * level.
     */
    public Varchar2 getStateId() {
        return new Varchar2();
    }

    public void setStateId(Varchar2 stateId) {
    }

    public void setCollectionId(Number collectionId) {
    }

    public void setClassId(Varchar2 classId) {
    }

    public void new$Structure() {
    }

    protected void remove$Value() {
    }

    public void remove$ValueRef() {
    }

    public boolean hasNewInstance() {
        return false;
    }


    @Override
    @SuppressWarnings("unchecked")
    public Number get$Key() {
        // A null id with no cached value gives null. A null id with a cached value still goes into
        // the loop. Misses do not move classIndex, so a later call starts at the same class again.
        if (isNull_booleanValue() && get$Value() == null) return null;
        for (int i = classIndex; i < get$EntityClasses().length; i++) {
            try {
                // Example: with three entity classes and classIndex 1, classes 1 and 2 are tried
                // in turn, with access checks off. If both miss, throwObjectNotFound runs, and the
                // trailing null is reached only if that call returns.
                return get$Instance(get$TargetClass(), get$EntityClasses()[i], false).get$Key();
            } catch (BusinessObjectNotFoundException e) {
                // do nothing and try the next class
            }
        }
        throwObjectNotFound();
        return null;
    }

    @Override
    public Number getSn() {
        return new Number();
    }

    public <T extends IBaseInstance<EXT>> T get$ExactInstance(Class<T> targetClass) {
        return get$ExactInstance(targetClass, false);
    }

    public <T extends IBaseInstance<EXT>> T get$ExactInstance() {
        return get$ExactInstance(false);
    }

    public <T extends IBaseInstance<EXT>> T get$ExactInstance(Class<T> targetClass, boolean exactly) {
        // With a null id, the result is the cached value cast to the target class, or null when
        // nothing is cached.
        if (this.isNull_booleanValue()) return get$Value() == null ? null : targetClass.cast(get$Value());
        // The loop ends only by returning or by an exception from shift$ValueClass. Example: under
        // ARCHIVE with two classes, a miss at index 0 moves to index 1. A second miss finds shift
        // false and reports the object as not found.
        while (true) {
            try {
                return get$Instance(targetClass,
                    get$EntityClasses(targetClass)[classIndex].asSubclass(targetClass), exactly);
            } catch (BusinessObjectNotFoundException e) {
                shift$ValueClass(targetClass);
            }
        }
    }

    public <T extends IBaseInstance<EXT>> T get$ExactInstance(boolean exactly) {
        Class<T> clasz = get$TargetClass();
        return get$ExactInstance(clasz, exactly);
    }

    protected abstract <I extends SpecialEntity> I get$Instance(Class<I> targetClass,
                                                                Class<? extends I> actualClass, boolean checkAccess);

    public abstract <T extends IBaseInstance<EXT>> Class<? extends T>[] get$EntityClasses(Class<T> targetClass);

    public <T extends IBaseInstance<EXT>> Class<? extends T>[] get$EntityClasses() {
        Class<T> clasz = get$TargetClass();
        return get$EntityClasses(clasz);
    }

    protected abstract <T extends IBaseInstance<EXT>> Class<T> get$TargetClass();

    protected abstract <T extends IBaseInstance<EXT>> T get$Value();


    protected <T extends IBaseInstance<EXT>> void shift$ValueClass(Class<T> targetClass) {
        boolean shift = false;
        Class<?>[] classes = get$EntityClasses(targetClass);
        // The cached reference is dropped before the next class is tried, even when the shift is
        // then refused.
        remove$ValueRef();
        switch (archiveCondition) {
            // ACTUAL never moves past the first class. ARCHIVE moves only from index 0 to 1, and
            // ALL_ARCHIVE keeps moving up to the last class.
            case ACTUAL:
                break;
            case ARCHIVE:
                shift = classIndex == 0;
                break;
            case ALL_ARCHIVE:
                shift = true;
                break;
            default:
                throw new AssertionError("Unknown archive condition");
        }
        // The bound keeps classIndex inside the array. For example, ALL_ARCHIVE over three classes
        // stops at index 2, and the next miss reports not found.
        if (shift && classIndex < classes.length - 1) {
            classIndex++;
        } else {
            throwObjectNotFound();
        }
    }

    private void throwObjectNotFound() {
        // Reports the target class's simple name with the id field's text.
        BaseObject.throwObjectNotFound(get$TargetClass().getSimpleName(), id.toString());
    }
}
