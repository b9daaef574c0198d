/*
 * Describes a persisted instance: a typed id T, class, collection and state ids, a Number key, and
 * state changes. changeState has four overloads, each adding one trailing argument: state name,
 * state date as Varchar2, then a log flag. It also requires Nullable, Clonable and SpecialEntity.
 */
package ru.fentetec.platform.business.runtime.type;

import java.io.Serializable;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.SpecialEntity;

public interface IBaseInstance<T> extends Serializable, Clonable<IBaseInstance<T>>, Nullable, SpecialEntity {

	T getId();

	void setId(T id);

	Number getSn();

	Number getSu();

	Varchar2 getClassId();

	void setClassId(Varchar2 classId);
	
	Number getCollectionId();

	void setCollectionId(Number collectionId);

	Varchar2 getStateId();

	void setStateId(Varchar2 stateId);

	Number get$Key();

	Boolean changeState(Varchar2 state);

	Boolean changeState(Varchar2 state, Varchar2 stateName);

	Boolean changeState(Varchar2 state, Varchar2 stateName, Varchar2 stateDate);

	/**
	 * The fullest changeState form; the shorter overloads omit the trailing arguments.
	 */
	Boolean changeState(Varchar2 state, Varchar2 stateName, Varchar2 stateDate, Boolean writeLog);

	void save$();

	boolean isStructure$();

}
