/*
 * Reference to an entity identified by a string key, with a Varchar2 external form and a plain
 * String internal form. It also stores a class id as plain text. The constructors without an
 * ArchiveCondition delegate with ArchiveCondition.ACTUAL. The nested Table maps Number keys to
 * references and converts between reference tables and tables of string or numeric ids. Each
 * conversion walks keys from first() through next() until a null key, so the original keys are
 * kept.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.SpecialEntity;

public abstract class RefWithStringId extends InstanceRef<Varchar2, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a plain String; null stands for an absent class id.
	 */
	public String class$id;

	@Deprecated
	public RefWithStringId() {
	    this(ArchiveCondition.ACTUAL);
	}
	
	protected RefWithStringId(ArchiveCondition archiveCondition) {
        super(archiveCondition);
    }
	
	@Deprecated
	public RefWithStringId(Varchar2 id) {
	    this(id, ArchiveCondition.ACTUAL);
	}
	
	protected RefWithStringId(Varchar2 id, ArchiveCondition archiveCondition) {
        super(id, archiveCondition);
    }
	
	@Deprecated
	public RefWithStringId(String id) {
        this(id, ArchiveCondition.ACTUAL);
    }
	
	protected RefWithStringId(String id, ArchiveCondition archiveCondition) {
		super(id, archiveCondition);
	}
	
	/**
	 * Wraps the stored text, so a null field yields a Varchar2 built from null.
	 */
	public Varchar2 getClass$id() {
		return new Varchar2(class$id);
	}
	
	/**
	 * A null reference and a Varchar2 holding null both clear the field to null.
	 */
	public void setClass$id(Varchar2 class$id) {
		if(class$id == null || class$id.isNull_booleanValue()) {
			this.class$id = null;
		} else {
			this.class$id = class$id.getValue();
		}
	}
	
	public void setClass$id(String class$id) {
		this.class$id = class$id;
	}
	
	/**
	 * Compares by text: the number is converted with toVarchar2, so id "42" equals Number 42 only
	 * if that conversion produces "42".
	 */
	public Boolean eq(Number id) {
		return getId().eq(id.toVarchar2());
	}
	
    public Boolean ne(Number id) {
        return getId().ne(id.toVarchar2());
    }

	/**
	 * A null internal id becomes a null Varchar2 instead of a Varchar2 wrapping null.
	 */
	@Override
	protected Varchar2 toExtId(String id) {
		return id == null ? Null.toVarchar2() : new Varchar2(id);
	}

	@Override
	protected String toIntId(Varchar2 id) {
		return id.getValue();
	}	
	
    @Override
    protected <I extends SpecialEntity> I get$Instance(Class<I> clasz, Class<? extends I> entityClass, boolean exactly) {
        return getDAO().getInstance(clasz, entityClass, id, exactly);
    }
    
    public static abstract class Table<V extends RefWithStringId>  
        extends IndexByTable<Number, V> implements ConverterRefWithStringId{
        
        private static final long serialVersionUID = 1L;
        
        protected Table(TableTraits<Number,V> tt){
            super(tt);
        }
        
        /**
         * Reading a missing key passes create = false, so it does not add an element.
         */
        @Override
        public V get(Number key) {
            return super.get(key, false);
        }
        
        @Override
        public V get(Number key, boolean create) {
            return super.get(key, create);
        }
        
        /**
         * Each id is converted with toNumber, so every id in the table must be numeric text.
         */
        public constant.NumberTable toNumberTable() {
            constant.NumberTable cst = new constant.NumberTable();
            for(Number tr=first();!tr.isNull_booleanValue(); tr=next(tr))
                cst.set(tr, get(tr).getId().toNumber());
            return cst;
        }
    
        public constant.StringTable toStringTable() {
            constant.StringTable cst = new constant.StringTable();
            for(Number tr=first();!tr.isNull_booleanValue(); tr=next(tr))
                cst.set(tr, get(tr).getId());
            return cst;
        }
        
        /**
         * Clears this table first, then creates one reference per source key, with the number's
         * text as its id; e.g. {1: 10, 3: 20} becomes references with ids "10" and "20" at keys 1
         * and 3.
         */
        public void assign(NumberTable table) {
            delete();
            for(Number tr=table.first(); !tr.isNull_booleanValue(); tr=table.next(tr)) {
                V v = createValue();
                v.setId(table.get(tr).toVarchar2());
                set(tr, v);
            }
        }
        
        /**
         * Same as the NumberTable variant, but the ids are copied as text without conversion.
         */
        public void assign(constant.StringTable table) {
            delete();
            for(Number tr=table.first(); !tr.isNull_booleanValue(); tr=table.next(tr)) {
                V v = createValue();
                v.setId(table.get(tr));
                set(tr, v);
            }
        }
    }
}
