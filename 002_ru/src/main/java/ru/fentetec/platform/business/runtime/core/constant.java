/*
 * Defines the report cursor type and two indexed table types for this constant package, one for
 * numbers and one for strings. Each table can be built empty, copied from another table of its own
 * type, or filled from a converter reference collection. The package constructor binds the base
 * constant package to the core package provider.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.business.runtime.type.ConverterRef;
import ru.fentetec.platform.business.runtime.type.ConverterRefWithStringId;
import ru.fentetec.platform.business.runtime.type.RefCursor;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Константы и типы таблиц пакета constant.
 * 
 */
public class constant extends ru.fentetec.platform.core.packages.constant {

	private final static long serialVersionUID = 7467957114278462903L;

	public static class REPORT_CURSOR extends RefCursor {
	}

	public static class NumberTable extends ru.fentetec.platform.core.packages.constant.NumberTable {
		
		private static final long serialVersionUID = 1L;

		public NumberTable() {
		}

		public NumberTable(NumberTable other) {
			this();
			assign(other);
		}

		/**
		 * Fills positions 1 through count() with each element's id, keeping source order, so a
		 * ConverterRef with three elements yields keys 1, 2 and 3. A NumberTable source is
		 * assigned whole. Any other object, null included, throws CoreRuntimeException with an
		 * empty message.
		 */
		public NumberTable(Object object) {
			this();
		    if (object instanceof ConverterRef) {
		    	ConverterRef converterRef = (ConverterRef)object;
		    	for (int index = 1; index <= converterRef.count().getIntValue(); index++) {
		    		this.set(new Number(index), converterRef.get(new Number(index)).getId());
		    	}
		    } else if (object instanceof ConverterRefWithStringId) {
		    	ConverterRefWithStringId converterRef = (ConverterRefWithStringId)object;
		    	for (int index = 1; index <= converterRef.count().getIntValue(); index++) {
		    		// String ids are turned into Number values from their raw string value.
		    		this.set(new Number(index), new Number(converterRef.get(new Number(index)).getId().getValue()));
		    	}
		    } else if (object instanceof NumberTable) {
		    	super.assign((NumberTable)object);
		    } else {
		    	throw new CoreRuntimeException("");
		    }
		}
		
		/**
		 * Returns a fresh empty Number as the element value for this table type.
		 */
		@Override
		protected ru.fentetec.platform.core.runtime.type.Number createValue() {
			return new ru.fentetec.platform.core.runtime.type.Number();
		}

		/**
		 * Builds a new NumberTable and assigns this table's contents to it, so the copy keeps the
		 * subclass type rather than the base type.
		 */
		@Override
		public NumberTable copy() {
			NumberTable tbl = new NumberTable();
			tbl.assign(this);
			return tbl;
		}
	}

	public static class StringTable extends ru.fentetec.platform.core.packages.constant.StringTable {

		private static final long serialVersionUID = 1L;

		public StringTable() {
		}

		public StringTable(StringTable other) {
			this();
			assign(other);
		}

		/**
		 * Works like the NumberTable constructor: numeric ConverterRef ids are converted with
		 * toVarchar2, string ids are stored as they are, and an unsupported object throws.
		 */
		public StringTable(Object object) {
			this();
		    if (object instanceof ConverterRef) {
		    	ConverterRef converterRef = (ConverterRef)object;
		    	for (int index = 1; index <= converterRef.count().getIntValue(); index++) {
		    		this.set(new Number(index), converterRef.get(new Number(index)).getId().toVarchar2());
		    	}
		    } else if (object instanceof ConverterRefWithStringId) {
		    	ConverterRefWithStringId converterRef = (ConverterRefWithStringId)object;
		    	for (int index = 1; index <= converterRef.count().getIntValue(); index++) {
		    		this.set(new Number(index), converterRef.get(new Number(index)).getId());
		    	}
		    } else if (object instanceof StringTable) {
		    	super.assign((StringTable)object);
		    } else {
		    	throw new CoreRuntimeException("");
		    }
		}

		@Override
		protected Varchar2 createValue() {
			return new Varchar2();
		}

		@Override
		public StringTable copy() {
			StringTable tbl = new StringTable();
			tbl.assign(this);
			return tbl;
		}
	}

	public constant() {
		super(new CorePackageProviderImpl());
	}
}
