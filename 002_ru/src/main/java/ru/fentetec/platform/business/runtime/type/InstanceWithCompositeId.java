package ru.fentetec.platform.business.runtime.type;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public abstract class InstanceWithCompositeId<E extends IExtId<E, I>, I extends IIntId<E, I>> extends BaseInstance<E> implements JavaName {

    /**
     * Message carried by every CoreRuntimeException this class throws for an operation it does not
     * support with composite keys.
     */
    public static final String COMPOSITE_ID_NOT_IMPLEMENTED = "CompositeId. Not implemented";

	private final static long serialVersionUID = 1L;

	/**
	 * Internal form of the key and the only key state held; getId, setId, toString and hashCode
	 * all go through it.
	 */
	private I identifier;
	@Override
	public I getIdentifier() {
		return this.identifier;
	}
	public void setIdentifier(I id) {
		this.identifier = id;
	}
	
	@Override
	protected void initOnPreLoad() {
		super.initOnPreLoad();
        // Called after the superclass hook, so ownClassId is the class id left once loading
        // starts.
        setClassId(ownClassId);
	}

	@Override
	protected void initOnPostLoad() {
		super.initOnPostLoad();
        // Same step after load, so the class id is ownClassId again once the superclass post-load
        // hook has run.
        setClassId(ownClassId);
	}

	@Override
	public E getId() {
		// The external id is built anew on each call from the stored identifier, which must be
		// set, since toExtId is called on it directly.
		return getIdentifier().toExtId();
	}
	
	@Override
	public void setId(E id) {
		// A null external id clears the key instead of being converted.
		if(id == null) {
			setIdentifier(null);
		} else {
			setIdentifier(id.toIntId());
		}
	}
	
	public abstract void setId(Varchar2 id);
	
	/**
	 * Raw storage for the collection id; null means no collection.
	 */
	public Long collectionId;
	
	@Override
	public ru.fentetec.platform.core.runtime.type.Number getCollectionId() {
		// The refresh check runs before the field is read, as it does in the setter.
		checkRefresh$();
		return new ru.fentetec.platform.core.runtime.type.Number(collectionId);
	}
	
	@Override
	public void setCollectionId(ru.fentetec.platform.core.runtime.type.Number collectionId) {
		checkRefresh$();
		// A null reference and a Number whose isNull_booleanValue is true both store null; only a
		// present value is unwrapped with getLongValue.
		if(collectionId == null) {
			this.collectionId = null;
		} else if(collectionId.isNull_booleanValue()) {
			this.collectionId = null;
		} else {
			this.collectionId = collectionId.getLongValue();
		}
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this).append("id", getId()).toString();
	}
	
	@Override
	public boolean equals(Object other) {
		throw new CoreRuntimeException(COMPOSITE_ID_NOT_IMPLEMENTED);
	}
	
	@Override
	public int hashCode() {
		// The hash depends only on getId, so it needs a set identifier.
		return new HashCodeBuilder().append(this.getId()).toHashCode();
	}
	
	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean isNull() {
		throw new CoreRuntimeException(COMPOSITE_ID_NOT_IMPLEMENTED);
	}

    @Override
    public boolean isNull_booleanValue() {
    	throw new CoreRuntimeException(COMPOSITE_ID_NOT_IMPLEMENTED);
    }
	
	@Override
	public void save$() {
		throw new CoreRuntimeException(COMPOSITE_ID_NOT_IMPLEMENTED);
	}
	
	public InstanceWithCompositeId<E, I> copy(InstanceWithCompositeId<E, I> cls) {
		return copy(cls, true);
	}

	/**
	 * Copies class id, collection id, key and state id onto cls in that order and returns the same
	 * object cls.
	 */
	public InstanceWithCompositeId<E, I> copy(InstanceWithCompositeId<E, I> cls, boolean funcAttrs) {
		cls.setClassId(getClassId());
		cls.setCollectionId(getCollectionId());
		cls.setId(getId());
		cls.setStateId(getStateId());
		return cls;
	}
	
	public void assign(InstanceWithCompositeId<E, I> other, boolean funcAttrs) {
		// Fields are taken from other only for structure instances; otherwise the call changes
		// nothing.
		if(isStructure$()) {
			setClassId(other.getClassId());
			setCollectionId(other.getCollectionId());
			setId(other.getId());
			setStateId(other.getStateId());
		}
	}
	
	@Override
	public void lockForUpdate(boolean noWait) {
	}
	
	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean changeState(Varchar2 newState, Varchar2 methodName, Varchar2 classId, ru.fentetec.platform.core.runtime.type.Boolean checkAccess) {
		throw new CoreRuntimeException(COMPOSITE_ID_NOT_IMPLEMENTED);
	}
	
	@Override
	public ru.fentetec.platform.core.runtime.type.Boolean changeState(Varchar2 newState, Varchar2 methodName, Varchar2 classId) {
		// The shorter overloads fill each missing argument with Null.toVarchar2 or Boolean.FALSE
		// and end in the four-argument version, which throws.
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
	
	public void preModified() {
	}
	
	public ru.fentetec.platform.core.runtime.type.Number compareTo(InstanceWithCompositeId<E, I> other) {
		// Always returns zero, so this method treats every pair as equal.
		return ru.fentetec.platform.core.runtime.type.Number.ZERO();
	}
	
	@Override
	public void writeAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_, Varchar2 attrs_) {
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
}
