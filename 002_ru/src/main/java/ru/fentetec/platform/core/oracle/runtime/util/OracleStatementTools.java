/*
 * Oracle-specific statement helpers: one registers an XMLType OUT parameter through
 * OracleStatement, and the others bind Java arrays as PL/SQL index-by tables through the driver's
 * OraclePreparedStatement. Every SQLException, including a failed unwrap of a non-Oracle
 * statement, is rethrown as CoreRuntimeException.
 */
package ru.fentetec.platform.core.oracle.runtime.util;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.xdb.XMLType;

import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;

public class OracleStatementTools extends StatementTools {

	public static void registerXMLType(CallableStatement callableStatement, int parameterIndex) {		
		OracleStatement.register(callableStatement, parameterIndex, XMLType.class, "SYS.XMLTYPE");
	}
	
	public static void setStringTable(PreparedStatement statement, int parameterIndex, String[] value) {
		try {
			OraclePreparedStatement oraPstmt = statement.unwrap(OraclePreparedStatement.class); 
			// The maximum and current element counts both equal the array length, and each VARCHAR
			// element may be up to 32000 long; a null array throws NullPointerException at
			// value.length, which is not wrapped.
			oraPstmt.setPlsqlIndexTable(parameterIndex, value, value.length, value.length, OracleTypes.VARCHAR, 32000);
		} 
		catch (SQLException e) {
			throw new CoreRuntimeException(e);
		} 		
	}
	
	public static void setBigDecimalTable(PreparedStatement statement, int parameterIndex, BigDecimal[] value) {
		try {
			OraclePreparedStatement oraPstmt = statement.unwrap(OraclePreparedStatement.class); 
			// The element counts again equal the array length, and 0 is passed as the element
			// maximum length for NUMBER elements.
			oraPstmt.setPlsqlIndexTable(parameterIndex, value, value.length, value.length, OracleTypes.NUMBER, 0);
		} 
		catch (SQLException e) {
			throw new CoreRuntimeException(e);
		}		
	}
	
}
