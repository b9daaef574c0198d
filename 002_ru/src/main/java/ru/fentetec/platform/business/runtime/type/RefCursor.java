/*
 * Wraps a scrollable query result as a cursor and copies its rows into runtime-typed variables.
 * The cursor counts as closed while sr is null, and every accessor except isOpen calls
 * assertIsOpen first, so a cursor must be given results through the constructor or assign before
 * it is read. next drives the cursor and records whether the last move found no row. fetch calls
 * next and then hands each column value to CastJavaDataTypeToRTDataType, which overwrites the
 * matching target variable in place according to the target's runtime type. close releases the
 * results and returns the cursor to its unopened state.
 */
package ru.fentetec.platform.business.runtime.type;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.InconsistentDatatypesException;
import ru.fentetec.platform.core.runtime.exception.ReturnTypesOfResultSetVariablesOrQueryDoNotMatch;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.RowId;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.ScrollableResults;

public class RefCursor {
	/**
	 * Underlying result set; null means never opened or already closed, and assertIsOpen tests
	 * exactly this.
	 */
	protected ScrollableResults sr;	

	/**
	 * Not-found flag: starts as a null Boolean (no fetch attempted yet), becomes true when next
	 * finds no row and false when it finds one.
	 */
	private ru.fentetec.platform.core.runtime.type.Boolean isNotFound = Null.toBoolean();
		
    /**
     * Leaves sr null, so every method that calls assertIsOpen throws until assign supplies
     * results.
     */
    public RefCursor() {}

    public RefCursor(ScrollableResults sr) {
        this.assign(sr);
    }

    
    /**
     * Makes this cursor read the same result set as other. The flag is copied after
     * assign(other.sr) because that call resets it; reversing the two steps would lose other's
     * not-found state.
     */
    public RefCursor assign(RefCursor other) {
        this.assign(other.sr);
        isNotFound = other.isNotFound;
        return this;
    }

    /**
     * Attaching new results always resets the flag to null, since no row has been fetched from
     * them yet.
     */
    public RefCursor assign(ScrollableResults other) {
        this.sr = other;
        this.isNotFound = Null.toBoolean();
        return this;
    }
    
    /**
     * Throws error -1001 on a closed cursor instead of returning a flag.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isNotFound() { 
        assertIsOpen();
        return isNotFound; 
    }
	
    /*Closes the cursor. Must be called after retrieving data from cursor. */
    public void close() {
        assertIsOpen();
        sr.close();
        sr = null;
        isNotFound.assign(Null.toBoolean());
    }
    
    /**
     * Adds one to the position sr reports, so a position of 0 is returned as row number 1.
     */
    public Number getRowNumber() { 
        assertIsOpen();
        return new Number(sr.getRowNumber() + 1); 
    }
    
    /**
     * Returns the raw column values of the current row as sr gives them, with no type conversion.
     */
    public Object[] get() {
        assertIsOpen();
        return sr.get();
    }

    /**
     * Error code -1001 marks any use of a cursor that is not open.
     */
    public void assertIsOpen() throws CoreRuntimeException {
        if (sr == null) {
            throw new CoreRuntimeException("invalid cursor", -1001); 
        }
    }
    
    /*Moves to the next row and updates the not-found flag. */
    public boolean next() {
        assertIsOpen();
        boolean b = sr.next();
        isNotFound.assign(!b);
        return b;
    }
    
    /**
     * By operator precedence this is (sr present and not closed) or isNotFound is true; it does
     * not call assertIsOpen, so it can be asked of a closed cursor.
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isOpen() {
        return new ru.fentetec.platform.core.runtime.type.Boolean(sr != null && !sr.isClosed() || isNotFound.booleanValue());
    }
    
    /**
     * Converts one JDBC-side value into the runtime variable rt_value by overwriting that
     * variable; the branch is chosen by the target's runtime class, tested in the order written.
     * In almost every branch a null source, or one whose toString() is empty, stores the target
     * type's null or empty value, so "" into a Number gives a null Number. A source type not
     * handled by the chosen branch throws InconsistentDatatypesException. A target that matches no
     * branch is returned unchanged.
     */
    public static void CastJavaDataTypeToRTDataType(Object j_value, Object rt_value) {
        if (rt_value instanceof Number) {
            // Accepted sources are Long, BigDecimal and numeric text; e.g. a BigDecimal 12.5 is
            // stored as Number 12.5.
            if (j_value == null || j_value.toString().isEmpty()) {
                ((Number)rt_value).assign(Null.toNumber());
            } else if (j_value instanceof Long) {
                ((Number)rt_value).assign(new Number((Long)j_value));
            } else if (j_value instanceof BigDecimal) {
                ((Number)rt_value).assign(new Number((BigDecimal)j_value));
            } else if (j_value instanceof String){
                ((Number)rt_value).assign(new Number((String)j_value));
            } else {
                throw new InconsistentDatatypesException();
            }
            return;
            
        } else if (rt_value instanceof RowId) {
            if (j_value == null || j_value.toString().isEmpty()) {
                ((RowId)rt_value).assign(new RowId());
            } else if (j_value instanceof String) {
                ((RowId)rt_value).assign(new RowId((String)j_value));
            }
            return;
            
        } else if (rt_value instanceof Varchar2) {
            // The widest branch: numbers become their text form, dates go through
            // standard.to_char, and Clob, Blob, Boolean and byte[] sources are converted through
            // the matching runtime type.
            if (j_value == null || j_value.toString().isEmpty()) {
                ((Varchar2)rt_value).assign(Null.toVarchar2());
            } else if (j_value instanceof String) {
                ((Varchar2)rt_value).assign(new Varchar2((String)j_value));
            } else if (j_value instanceof Long) {
                ((Varchar2)rt_value).assign(new Varchar2(new Number((Long)j_value).toVarchar2()));
            } else if (j_value instanceof BigDecimal) {
                ((Varchar2)rt_value).assign(new Varchar2(new Number((BigDecimal)j_value).toVarchar2()));
            } else if (j_value instanceof Clob) {
                ((Varchar2)rt_value).assign(new ru.fentetec.platform.core.runtime.type.Clob((Clob)j_value));
            } else if (j_value instanceof Blob) {
                ((Varchar2)rt_value).assign(new ru.fentetec.platform.core.runtime.type.Blob((Blob)j_value).toString());
            } else if (j_value instanceof Date) {
                ((Varchar2)rt_value).assign(standard.to_char(new ru.fentetec.platform.core.runtime.type.Date((Date)j_value)));
            } else if (j_value instanceof Timestamp) {
                ((Varchar2)rt_value).assign(standard.to_char(new ru.fentetec.platform.core.runtime.type.Date((Timestamp)j_value)));
            } else if (j_value instanceof Boolean) {
                ((Varchar2)rt_value).assign(new ru.fentetec.platform.core.runtime.type.Boolean((Boolean)j_value).toVarchar2());
            } else if (j_value instanceof byte[]) {
                ((Varchar2)rt_value).assign(new Raw((byte[])j_value).toVarchar2());
            } else {
                 throw new InconsistentDatatypesException();
            }
            return;
            
        } else if (rt_value instanceof ru.fentetec.platform.core.runtime.type.Date) {
            // Text is parsed through Varchar2.toDate, so its format must be one that conversion
            // accepts.
            if (j_value == null || j_value.toString().isEmpty()) {
                ((ru.fentetec.platform.core.runtime.type.Date)rt_value).assign(Null.toDate());
            } else if (j_value instanceof Date) {
                ((ru.fentetec.platform.core.runtime.type.Date)rt_value).assign(new ru.fentetec.platform.core.runtime.type.Date((Date)j_value));
            } else if (j_value instanceof Timestamp) {
                ((ru.fentetec.platform.core.runtime.type.Date)rt_value).assign(new ru.fentetec.platform.core.runtime.type.Date((Timestamp)j_value));
            } else if (j_value instanceof String) {
                ((ru.fentetec.platform.core.runtime.type.Date)rt_value).assign(new Varchar2((String)j_value).toDate());
            } else {
                throw new InconsistentDatatypesException();
            }
            return;
            
        } else if (rt_value instanceof ru.fentetec.platform.core.runtime.type.Boolean) {
            if (j_value == null || j_value.toString().isEmpty()) {
                ((ru.fentetec.platform.core.runtime.type.Boolean)rt_value).assign(Null.toBoolean());
            } else if (j_value instanceof Boolean) {
                ((ru.fentetec.platform.core.runtime.type.Boolean)rt_value).assign((Boolean)j_value);
            } else if (j_value instanceof String) {
                ((ru.fentetec.platform.core.runtime.type.Boolean)rt_value).assign(new Varchar2((String)j_value).toBoolean());
            } else {
                throw new InconsistentDatatypesException();
            }
            return;
            
        } else if (rt_value instanceof ru.fentetec.platform.core.runtime.type.Clob) {
            // A null or empty source yields standard.empty_clob() rather than a null value.
            if (j_value == null || j_value.toString().isEmpty()) {
                ((ru.fentetec.platform.core.runtime.type.Clob)rt_value).assign(standard.empty_clob());
            } else if (j_value instanceof Clob) {
                ((ru.fentetec.platform.core.runtime.type.Clob)rt_value).assign(new ru.fentetec.platform.core.runtime.type.Clob((Clob)j_value));
            } else if (j_value instanceof String) {
                ((ru.fentetec.platform.core.runtime.type.Clob)rt_value).assign(new Varchar2((String)j_value));
            } else {
                throw new InconsistentDatatypesException();
            }
            return;
          
        } else if (rt_value instanceof ru.fentetec.platform.core.runtime.type.Blob) {
            // A String source is turned into bytes with String.getBytes(), which uses the platform
            // default charset.
            if (j_value == null || j_value.toString().isEmpty()) {
                ((ru.fentetec.platform.core.runtime.type.Blob)rt_value).assign(standard.empty_blob());
            } else if (j_value instanceof Blob) {
                ((ru.fentetec.platform.core.runtime.type.Blob)rt_value).assign((Blob)j_value);
            } else if (j_value instanceof String) {
                ((ru.fentetec.platform.core.runtime.type.Blob)rt_value).assign(((String)j_value).getBytes());
            } else if (j_value instanceof byte[]) {
                ((ru.fentetec.platform.core.runtime.type.Blob)rt_value).assign((byte[])j_value);
            } else {
                throw new InconsistentDatatypesException();
            }
            return;  
        } else if (rt_value instanceof Raw) {
            if (j_value == null || j_value.toString().isEmpty()) {
                ((Raw)rt_value).assign(new Raw());
            } else if (j_value instanceof String) {
                ((Raw)rt_value).assign(new Raw((String)j_value));
            } else if (j_value instanceof Blob) {
                ((Raw)rt_value).assign(new ru.fentetec.platform.core.runtime.type.Blob((Blob)j_value).getValue());
            } else if (j_value instanceof byte[]) {
                ((Raw)rt_value).assign((byte[])j_value);
            } else {
                throw new InconsistentDatatypesException();
            }
            return;          
        } else if (rt_value instanceof Ref) {
            // Ref targets receive only a numeric id through setId; text ids are parsed as numbers,
            // e.g. "42" gives id 42.
            if (j_value == null || j_value.toString().isEmpty()) {
                ((Ref)rt_value).setId(new Number());
            } else if (j_value instanceof String) {
            	((Ref)rt_value).setId(new Number((String)j_value));
            } else if (j_value instanceof Long) {
                ((Ref)rt_value).setId(new Number((Long)j_value));
            } else if (j_value instanceof BigDecimal) {
                ((Ref)rt_value).setId(new Number((BigDecimal)j_value));
            } else {
                throw new InconsistentDatatypesException();
            }
            return;     
        } else if (rt_value instanceof RefWithStringId) {
            // Numeric sources are stored as their text form, so Long 7 becomes id "7".
            if (j_value == null || j_value.toString().isEmpty()) {
                ((RefWithStringId)rt_value).setId(new Varchar2());
            } else if (j_value instanceof String) {
            	((RefWithStringId)rt_value).setId(new Varchar2((String)j_value));
            } else if (j_value instanceof Long) {
                ((RefWithStringId)rt_value).setId(new Varchar2(new Number((Long)j_value).toVarchar2()));
            } else if (j_value instanceof BigDecimal) {
                ((RefWithStringId)rt_value).setId(new Varchar2(new Number((BigDecimal)j_value).toVarchar2()));
            } else {
                throw new InconsistentDatatypesException();
            }
            return;     
        } else if (rt_value instanceof NumberTable) {
            // Table targets accept only a table of the same kind, which is copied into the target
            // through a new table object.
            if (j_value == null || j_value.toString().isEmpty()) {
                ((NumberTable)rt_value).assign(new NumberTable());
            } else if (j_value instanceof NumberTable) {
                ((NumberTable)rt_value).assign(new NumberTable((NumberTable)j_value));
            } else { 
                throw new InconsistentDatatypesException();
            }
            return;     
        } else if (rt_value instanceof StringTable) {
            if (j_value == null || j_value.toString().isEmpty()) {
                ((StringTable)rt_value).assign(new StringTable());
            } else if (j_value instanceof StringTable) {
                ((StringTable)rt_value).assign(new StringTable((StringTable)j_value));
            } else { 
                throw new InconsistentDatatypesException();
            }
            return;     
        } else if (rt_value instanceof RefstringTable) {
            if (j_value == null || j_value.toString().isEmpty()) {
                ((RefstringTable)rt_value).assign(new RefstringTable());
            } else if (j_value instanceof RefstringTable) {
                ((RefstringTable)rt_value).assign(new RefstringTable((RefstringTable)j_value));
            } else { 
                throw new InconsistentDatatypesException();
            }
            return;     
        } else if (rt_value instanceof MemoTable) {
            if (j_value == null || j_value.toString().isEmpty()) {
                ((MemoTable)rt_value).assign(new MemoTable());
            } else if (j_value instanceof MemoTable) {
                ((StringTable)rt_value).assign(new MemoTable((MemoTable)j_value));
            } else { 
                throw new InconsistentDatatypesException();
            }
            return;     
        } else if (rt_value instanceof DateTable) {
            if (j_value == null || j_value.toString().isEmpty()) {
                ((DateTable)rt_value).assign(new DateTable());
            } else if (j_value instanceof DateTable) {
                ((DateTable)rt_value).assign(new DateTable((DateTable)j_value));
            } else { 
                throw new InconsistentDatatypesException();
            }
            return;     
        }
    }
    
    /*Loads the next row of the open cursor into the given local variables. */
    public void fetch(Object ... vars) {
        // When no row is left the targets are not touched and isNotFound is already true from
        // next.
        if (!next()) {
            return;
        }
        Object[] record = sr.get(); 
        // The row width must equal the number of targets; e.g. a three-column row fetched into two
        // variables throws ReturnTypesOfResultSetVariablesOrQueryDoNotMatch.
        if (record.length != vars.length) {
            throw new ReturnTypesOfResultSetVariablesOrQueryDoNotMatch();
        }
        Number i = new Number(0);
        // Columns are matched to targets by position: column 0 goes to the first variable, column
        // 1 to the second, and so on.
        for(Object var_obj : vars) {
            CastJavaDataTypeToRTDataType(sr.get(i.getIntValue()), var_obj);
            i.inc();
        }
    }
    
    /**
     * Passes a fetch-size hint to the results. A null argument or a null Number throws error
     * -6500.
     */
    public void setFetchSize(Number size) {    
        assertIsOpen();           
        
        if (size == null || size.isNull_booleanValue()) {
            throw new CoreRuntimeException(
                    "Illegal argument value (null)", -6500);
        }
        
        // The size is rounded to zero decimal places before the check, so 0.4 becomes 0 and is
        // rejected, while 2.6 becomes 3.
        int sz = size.round(Number.ZERO()).getIntValue();
        if (sz <= 0) {
            throw new CoreRuntimeException(
                    "Illegal argument value (" + sz+ ")", CoreRuntimeException.VALUE_ERROR);
        }
        
        if (sr == null) {
            throw new CoreRuntimeException(
                    "Illegal value of scrollableResults (null)");
        }
        
        // Any failure raised by sr is rethrown wrapped in CoreRuntimeException.
        try {
            sr.setFetchSize(sz);  
        } catch (Throwable t) {
            throw new CoreRuntimeException(t);          
        }   
    }
}
