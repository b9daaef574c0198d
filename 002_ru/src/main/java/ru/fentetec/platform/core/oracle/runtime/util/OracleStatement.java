/*
 * Static helpers that bind, read and register Oracle XMLType values on JDBC statements, turning
 * each SQLException into CoreRuntimeException. A null XMLType, or one whose value is null, is
 * bound as a typed SQL NULL. The register method picks the SQL type code from the Java class
 * through sqlTypeOf.
 */
package ru.fentetec.platform.core.oracle.runtime.util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;
import oracle.xdb.XMLType;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.util.Statement;

public class OracleStatement extends Statement {
	
	public static void set(PreparedStatement statement, int parameterIndex, XMLType xmlValue) {
		try {
			// A NULL bind is given the OPAQUE type code and the SYS.XMLTYPE type name so the
			// driver knows the parameter's type.
			if (xmlValue == null || xmlValue.getValue() == null) {							
				statement.setNull(parameterIndex, OracleTypes.OPAQUE, "SYS.XMLTYPE");//$NON-NLS-1$
			}
			else {								
				statement.setObject(parameterIndex, xmlValue);
			}			
		}
		catch (SQLException e) {
			throw new CoreRuntimeException(e); 
		}		
	}			
	
	public static XMLType get(CallableStatement statement, int parameterIndex, XMLType xmlValue) {
		try {			
			// A SQL NULL comes back as null; a result that is not an XMLType makes the cast throw
			// ClassCastException, which is not wrapped.
			return (XMLType)statement.getObject(parameterIndex);
		}
		catch (SQLException e) {
			throw new CoreRuntimeException(e); 
		}		
	}			
	
	public static void register(CallableStatement statement, int parameterIndex, Class<?> type, String typeName) {
		try {			
			statement.registerOutParameter(parameterIndex, sqlTypeOf(type), typeName);
		}
		catch (SQLException e) {
			throw new CoreRuntimeException(e); 
		}		
	}			
	
	/**
	 * Only XMLType maps to OPAQUE; every other class maps to Types.NULL.
	 */
	private static int sqlTypeOf(Class<?> type) {
		if (type == XMLType.class) {
			return OracleTypes.OPAQUE;
		}
		
		return Types.NULL;
	}							
}
