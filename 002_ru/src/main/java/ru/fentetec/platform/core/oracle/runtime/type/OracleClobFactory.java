/*
 * Adapts Oracle driver CLOB objects to the platform's Clob.Factory and Clob.Locator contracts. The
 * factory decides whether a value or connection belongs to Oracle, creates empty or session-scoped
 * temporary CLOBs, and wraps a driver CLOB in an inner locator tied to the enclosing factory
 * instance. The locator forwards each call to the wrapped CLOB. Its open, close and truncate
 * methods turn selected Oracle error codes into platform exceptions and rethrow every other
 * SQLException unchanged.
 */
package ru.fentetec.platform.core.oracle.runtime.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.sql.CLOB;

import ru.fentetec.platform.core.runtime.exception.CanNotUpdateReadOnlyLOBException;
import ru.fentetec.platform.core.runtime.exception.CannotOpenLOBinReadWriteModeWithoutTransactionException;
import ru.fentetec.platform.core.runtime.exception.LOBalreadyOpenedInTheSameTransactionException;
import ru.fentetec.platform.core.runtime.exception.LOBlocatorsCannotSpanTransactionsException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.RowContainingLOBvalueIsNotLockedException;
import ru.fentetec.platform.core.runtime.exception.UnopenedFileException;
import ru.fentetec.platform.core.runtime.type.AbstractClob;
import ru.fentetec.platform.core.runtime.type.Clob;

public class OracleClobFactory implements Clob.Factory {
	
	
	/**
	 * Non-static inner class, so getFactory can return the owning factory; instances are made only
	 * by createLocator, which first checks that the value is a driver CLOB.
	 */
	private class OracleClobLocator implements Clob.Locator {
		
		private static final int ORA_22289 = 22289;//cannot perform file operation on an unopened file or LOB
		private static final int ORA_22292 = 22292;//cannot open LOB in read-write mode without a transaction
		private static final int ORA_22293 = 22293;//LOB already opened in the same transaction
		private static final int ORA_22294 = 22294;//Cannot update LOB opened in read-only mode
		private static final int ORA_22920 = 22920;//row containing the LOB value is not locked
		private static final int ORA_22990 = 22990;//LOB locators cannot span transactions
		
		/**
		 * Wrapped driver CLOB; every locator method delegates to it, and getLob hands it back as
		 * is.
		 */
		private CLOB nativeClob;

		public OracleClobLocator(CLOB clob) {
			nativeClob = clob;
		}
		
		@Override
		public Clob.Factory getFactory() {
			return OracleClobFactory.this;
		}

		@Override
		public void open(AbstractClob.Mode mode) throws SQLException {
			try {
				// READ_WRITE selects the driver's read-write mode; any other platform mode value
				// falls through to read-only.
				nativeClob.open(mode == AbstractClob.Mode.READ_WRITE ? CLOB.MODE_READWRITE : CLOB.MODE_READONLY); 				
			} catch (SQLException e) {
				// Only the two listed codes become platform exceptions, which are built without
				// the caught exception; every other code rethrows the original.
				switch (e.getErrorCode()) {
					case ORA_22292 : throw new CannotOpenLOBinReadWriteModeWithoutTransactionException();
					case ORA_22293 : throw new LOBalreadyOpenedInTheSameTransactionException();
					default : throw e;
				}
			} 
		}

		@Override
		public void close() throws SQLException {
			try {
				nativeClob.close();				
			} catch (SQLException e) {
				switch (e.getErrorCode()) {
					case ORA_22289 : throw new UnopenedFileException();
					default : throw e;
				}
			} 
		}

		@Override
		public boolean isOpen() throws SQLException {
			return nativeClob.isOpen();
		}

		@Override
		public boolean isEmpty() throws SQLException {
			return nativeClob.isEmptyLob();
		}

		@Override
		public boolean isTemporary() throws SQLException {
			return nativeClob.isTemporary();
		}
		
		@Override
		public String getString() throws SQLException {
			// The text is built in slices because getSubString takes an int count while length is
			// a long; CLOB positions are 1-based, so startIndex starts at 1.
			try {
			/**	читаем частями размером Integer.MAX_VALUE*/
				long length = nativeClob.length();
				long startIndex = 1;
				String stringLob = ""; 
				/** nativeClob.length() возвращает число символов в clob*/
				if (length > 0) {
					// Example: for length 5 the loop is skipped and one call reads getSubString(1,
					// 5); for length 0 no read happens and the empty string is returned.
					while (length - startIndex + 1 > Integer.MAX_VALUE) {
						stringLob = stringLob + nativeClob.getSubString(startIndex, Integer.MAX_VALUE);
						startIndex += Integer.MAX_VALUE;
					}
					// After the loop at most Integer.MAX_VALUE characters remain, so the cast to
					// int cannot overflow.
					stringLob = stringLob + nativeClob.getSubString(startIndex, (int)(length-startIndex+1));
				}
				return stringLob;
			} catch (Throwable e) {
					// Any failure, including non-SQL Throwables, surfaces as NotImplemented
					// carrying the original message text.
					throw new NotImplemented("Clob.extractStringFromLocator " + e.getMessage()); //$NON-NLS-1$
			}
		}
		
		@Override
		public void setString(long offset, String src) throws SQLException {
			nativeClob.setString(offset,src);
		}		

		@Override
		public int getChunkSize() throws SQLException {
			return nativeClob.getChunkSize();
		}

		@Override
		public void truncate(long length) throws SQLException {
			try {
				// Truncation writes to the stored value, so the mapped codes are the write-side
				// failures; anything else propagates unchanged.
				nativeClob.truncate(length);				
			} catch (SQLException e) {
				switch (e.getErrorCode()) {
					case ORA_22294 : throw new CanNotUpdateReadOnlyLOBException();
					case ORA_22920 : throw new RowContainingLOBvalueIsNotLockedException();
					case ORA_22990 : throw new LOBlocatorsCannotSpanTransactionsException();
					default : throw e;
				}
			} 
		}
		
		@Override
		public long length() throws SQLException {
			return nativeClob.length();
		}

		@Override
		public java.sql.Clob getLob() {
			return nativeClob;
		}
				
	}
	

	@Override	
	public boolean isSuitableFor(Object value) {
		// A connection qualifies only if it unwraps to OracleConnection, so this factory can be
		// chosen before any LOB exists; any other value must itself be a driver CLOB.
		if (value instanceof Connection) {
			return unwrapConnection((Connection)value) != null;			
		}
		
		return value instanceof CLOB;
	}
	
	@Override
	public java.sql.Clob createEmptyLob() throws SQLException {
		// Returns the driver's empty CLOB locator; no connection is involved.
		return CLOB.getEmptyCLOB();
	}

	@Override
	public java.sql.Clob createTemporaryLob(Connection connection) throws SQLException {
		OracleConnection oracleConnection = unwrapConnection(connection);
		
		// Non-Oracle connections yield null rather than an exception, so callers must check
		// isSuitableFor first or test the result.
		if (oracleConnection == null) {
			return null;
		}				
		
		// Cache is off and the lifetime is the session, so the temporary LOB outlives the current
		// call until freed or the session ends.
		return CLOB.createTemporary(oracleConnection, false, CLOB.DURATION_SESSION);
	}
	
	/**
	 * Returns null both when the connection does not wrap an OracleConnection and when the wrapper
	 * check or unwrap throws.
	 */
	private OracleConnection unwrapConnection(Connection connection) {
		try {
			return connection.isWrapperFor(OracleConnection.class) ? 
					connection.unwrap(OracleConnection.class) : null;		
		} catch (SQLException e) {
			return null;
		}		
	}

	@Override
	public Clob.Locator createLocator(java.sql.Clob clob) {
		// Any non-CLOB input, including null, yields null.
		return clob instanceof CLOB ? new OracleClobLocator((CLOB) clob) : null;
	}	

}
