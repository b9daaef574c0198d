/*
 * Holds a nested table of Date values that is exchanged with JDBC as Timestamp arrays under the
 * SQL type TYPE_DATE_TABLE. fill replaces the contents from such an array, and toArray walks the
 * keys to rebuild one.
 */
package ru.fentetec.platform.business.runtime.type;

import java.sql.Timestamp;

import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;

public class DateTable extends NestedTable<Date, DateTable> {
	private static final long serialVersionUID = 1L;
	
	public DateTable(){}
	
	
	public DateTable(DateTable tbl) {
		assign(tbl);	
	}


	protected Timestamp[] createArray(int size) {
		return new Timestamp[size];
	}


	protected Date createValue() {
		return new Date();
	}


	@Override
	public String getSQLTypeName() {
		return "TYPE_DATE_TABLE";
	}
	


	public static Class<?> bindType() {
		return DateTable.class;
	}
	
	
	@Override
	public DateTable copy() {
		return new DateTable(this);
	}


	@Override
	public void fill(Object[] array) {
		// Resets to an empty table, extends once by the array length, then sets keys 1 through n;
		// e.g. three timestamps give keys 1, 2 and 3.
		init( new Date[0] );
		
		Number n = new Number();
		
		if ( array.length > 0 )
			extend( n.assign(array.length) );
		
		for ( int i = 0; i < array.length; ++i )
			set( n.assign(i+1), new Date( (Timestamp) array[i]) );
	}


	@Override
	public Object[] toArray() {
		// A null table yields null rather than an empty array.
		if ( isNull_booleanValue() )
			return null;
		
		// The array is sized by count(), and the loop fills it in key order from first() until
		// next() returns a null key.
		Timestamp[] result = createArray( count().getIntValue() );
		
		int i = 0;
		Number n = first();
		while ( !n.isNull_booleanValue() ) {
			result[i] = get(n).getValue();
			n = next(n);
			++i;
		}
		
		return result;
	}
}
