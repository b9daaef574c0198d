/*
 * Carries a component's class id, state id, object id and collection id as platform values.
 * Setters assign into each field's own instance, and getters return a new wrapper built from it. A
 * separate index-keyed map tracks queries whose next values are fetched in one pass. The map must
 * be used in order: initCollections, then putInCollections for each query, then fillCollections,
 * then collectionValue reads, then clearCollections. The init, readAttrs, writeAttrs, preModified
 * and preSave methods have empty bodies in this class.
 */
package ru.fentetec.platform.business.runtime.type;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class Component implements Serializable,
    	Clonable<Component>, FunctionalAttributes,JavaName { 
	private static final long serialVersionUID = 1L;
	private Varchar2 classId = new Varchar2();
	private Varchar2 stateId = new Varchar2();
	private Number id = new Number();
	private Number collectionId = new Number();
	/**
	 * Null until initCollections runs and again after clearCollections; keyed by the caller's
	 * index.
	 */
	private Map<Integer, CollectionValue> collections;
	
	public void init() {
	}
	
	public void init(ru.fentetec.platform.core.runtime.type.Boolean stat_, ru.fentetec.platform.core.runtime.type.Boolean seq_) {
	}
	
	public void init(ru.fentetec.platform.core.runtime.type.Boolean stat_,ru.fentetec.platform.core.runtime.type.Boolean seq_,Number objId_,Varchar2 target_) {
		
	}
	
	// Добавление информации по объекту
	protected void putInCollections(String query, Integer index) {
		// The new entry has no value until fillCollections runs.
		CollectionValue col = new CollectionValue();
		col.index = index;
		col.query = query;
	
		// This writes without a null check, so initCollections must have run first; putting the
		// same index twice keeps only the later entry.
		collections.put(index, col);
	}
	
	// Получение значения по id вложенной таблицы
	protected Long collectionValue (Integer index) {
		// The index must have been put; the result is null until fillCollections runs, and it
		// stays null if the query produced a null number.
		return collections.get(index).value;
	}
	
	// Очистка collections после того как значения получены
	protected void clearCollections() {
		collections = null;	
	}
	
	// Инициализация структуры, если это необходимо
	protected void initCollections() {
		collections = new HashMap<Integer, CollectionValue>();
	}
	
	// Заполнение значений коллекций очередными значениями по запросам
	protected void fillCollections() {
		// Returns early when the map was never created, was cleared, or holds no entries.
		if ( collections == null || collections.size() == 0 ) return;	
		
		for (CollectionValue col: collections.values())	{
			// Each entry's query text is passed to rtl.next_value; a null result leaves the
			// entry's value as it was.
			final Number num = rtl.next_value(new Varchar2(col.query));
			if ( !num.isNull_booleanValue() )
				col.value = num.getLongValue();
		}
	}
	
   public static void init$(Component rec_) {
   		// The static helpers just call the matching instance init on the given record.
   		rec_.init();
    }
	
	public static void init$(Component rec_,ru.fentetec.platform.core.runtime.type.Boolean stat_,ru.fentetec.platform.core.runtime.type.Boolean seq_) {
   		rec_.init(stat_,seq_);
    }

	public boolean isEmptyComponent$() {
		// At this level a component always reports itself as empty.
		return true;
    }

	public Component copy() {
		return this.copy( new Component() );
	}

	/**
	 * Sets the four identifying fields of obj from this one and returns obj, so copy() yields a
	 * fresh Component with the same ids.
	 */
	public Component copy(Component obj) {
		obj.setId( this.getId() );
		obj.setClassId( this.getClassId() );
		obj.setCollectionId( this.getCollectionId() );
		obj.setStateId( this.getStateId() );
		return obj;
	}
	
	public void assign(Component other) {
		assign(other, true);
	}
	
	public void assign(Component other, Boolean funcAttrs) {
		// Takes the same four fields as copy(Component), but from other into this object.
		this.setClassId( other.getClassId() );
		this.setCollectionId( other.getCollectionId() );
		this.setId( other.getId() );
		this.setStateId( other.getStateId() );
	}

	public void preModified() {
    }

	public void preSave()  {
    }
	
	public void setCollectionId(Number collectionId) {
		// Assigns into the existing Number rather than replacing the field, so the instance held
		// here stays the same.
		this.collectionId.assign(collectionId);
	}
	
	
	public Number getCollectionId() {
		return new Number(collectionId);
	}
	
	
	public void setStateId(Varchar2 stateId) {
		this.stateId.assign(stateId);
	}


	public Varchar2 getStateId() {
		return new Varchar2(stateId);
	}
	
	
	public void setClassId(Varchar2 classId) {
		this.classId.assign(classId);
	}
	
	
	public Varchar2 getClassId() {
		return new Varchar2(classId);
	}

	
	public void setId(Number id) {
		this.id.assign(id);
	}
	
	public Number getId() {
		return new Number(id);
	}
	
	/**
	 * These readAttrs and writeAttrs overloads satisfy FunctionalAttributes with empty bodies.
	 */
	public void writeAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_, Varchar2 attrs_) {
    }
	

	public void writeAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_) {
	}
	

	public void writeAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_) {
	}
	

	public void writeAttrs() {
	}

	
	public void readAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_, Varchar2 attrs_) {
    }
	

	public void readAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_, ru.fentetec.platform.core.runtime.type.Boolean ref_) {
    }
	

	public void readAttrs(ru.fentetec.platform.core.runtime.type.Boolean cascade_) {
    }
	
	
	public void readAttrs() {
	}
	
	@Override
	public String getJavaName(String qual) {
		return null;
	}
}
