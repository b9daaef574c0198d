/*
 * Implements dbms_sql.Service for the last error position and for XML values. getxmltype reads an
 * XML value out of a CallableStatement into the caller's xmltype. bindxmltype sets the value at
 * each position the parameter occupies, and on callable statements it registers each position for
 * XML first. Both methods accept only xmltype instances and throw IllegalArgumentException naming
 * the actual class.
 */
package ru.fentetec.platform.oracle.runtime;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;

import ru.fentetec.platform.business.runtime.SqlPackage;
import ru.fentetec.platform.business.runtime.core.xmltype;
import ru.fentetec.platform.business.runtime.oracle.dbms_sql;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.XmlType;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_sql;
import ru.fentetec.platform.oracle.runtime.util.OracleStatementTools;

public class dbms_sqlService implements dbms_sql.Service {


	@Override
	public Number last_error_position() {
		return ora_dbms_sql.last_error_position();
	}


	@Override
	public void getxmltype(SqlPackage.SQLStatement st, SqlPackage.SQLParameter pr, XmlType value) { 
		if(!(value instanceof xmltype)){
			throw new IllegalArgumentException(value.getClass().getCanonicalName());
		} 
		xmltype v = (xmltype) value;
		// Casts the statement to CallableStatement, so any other kind of statement makes this
		// throw ClassCastException.
		CallableStatement cs = (CallableStatement) st.getStatement();
        // With one position, the value is read directly into the caller's object. With several,
        // each position is read into a scratch object, and the caller's value is assigned whenever
        // the scratch object is non-null, so the last such read wins. Example: for positions [2,
        // 5], if only the read at 2 is non-null, the value keeps what was read at 2.
        if (pr.getPositions().size() == 1) {
            OracleStatementTools.getXmltype(cs, pr.getPositions().get(0), (xmltype)value);
        } else {
            xmltype result = new xmltype();
            for (Integer i : pr.getPositions()) {
                OracleStatementTools.getXmltype(cs, i, result);
                if (!result.isNull_booleanValue()) {
                	v.assign(result);
                }
            }
        }      
	}


	@Override
	public void bindxmltype(SqlPackage.SQLStatement st, SqlPackage.SQLParameter pr, XmlType value) {
        if(!(value instanceof xmltype)){
            throw new IllegalArgumentException(value.getClass().getCanonicalName());
        }
        xmltype v = (xmltype) value;
        for (Integer i: pr.getPositions()) {
        	// For a callable statement, each position is registered before its value is set.
        	if (st.getStatement() instanceof CallableStatement){
        		OracleStatementTools.registerXMLType((CallableStatement) st.getStatement(), i);
        	}
            	// The value is set at every position, whatever the statement type.
            	OracleStatementTools.setXmltype((PreparedStatement)st.getStatement(), i, v);
          }        
	}
	
	
	
}
