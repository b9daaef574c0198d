/*
 * Adapts Oracle driver NCLOB objects to the platform's NClob.Factory and NClob.Locator contracts,
 * in the same way the CLOB factory handles national character set LOBs. The factory checks whether
 * a value or connection is Oracle's, builds an empty NCLOB from the driver's empty CLOB locator
 * bytes, and creates session-scoped temporary NCLOBs. It also wraps driver NCLOBs in an inner
 * locator bound to the enclosing factory. Locator methods delegate to the wrapped NCLOB, and open,
 * close and truncate translate selected Oracle error codes into platform exceptions.
 */
package ru.fentetec.platform.core.oracle.runtime.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.NCLOB;

import ru.fentetec.platform.core.runtime.exception.CanNotUpdateReadOnlyLOBException;
import ru.fentetec.platform.core.runtime.exception.CannotOpenLOBinReadWriteModeWithoutTransactionException;
import ru.fentetec.platform.core.runtime.exception.LOBalreadyOpenedInTheSameTransactionException;
import ru.fentetec.platform.core.runtime.exception.LOBlocatorsCannotSpanTransactionsException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.RowContainingLOBvalueIsNotLockedException;
import ru.fentetec.platform.core.runtime.exception.UnopenedFileException;
import ru.fentetec.platform.core.runtime.type.AbstractClob;
import ru.fentetec.platform.core.runtime.type.NClob;

public class OracleNClobFactory implements NClob.Factory {
		
	/**
	 * Non-static inner class so getFactory returns the owning factory; only createLocator builds
	 * it, after confirming the value is a driver NCLOB.
	 */
	private class OracleNClobLocator implements NClob.Locator {

		private static final int ORA_22289 = 22289;//cannot perform file operation on an unopened file or LOB
		private static final int ORA_22292 = 22292;//cannot open LOB in read-write mode without a transaction
		private static final int ORA_22293 = 22293;//LOB already opened in the same transaction
		private static final int ORA_22294 = 22294;//Cannot update LOB opened in read-only mode
		private static final int ORA_22920 = 22920;//row containing the LOB value is not locked
		private static final int ORA_22990 = 22990;//LOB locators cannot span transactions
				
		/**
		 * Wrapped driver NCLOB; all locator calls delegate to it, and getLob returns it unchanged.
		 */
		private NCLOB nativeNClob;
		
		public OracleNClobLocator(NCLOB nclob) {
			nativeNClob = nclob;
		}
		
		@Override
		public NClob.Factory getFactory() {
			return OracleNClobFactory.this;
		}

		@Override
		public void open(AbstractClob.Mode mode) throws SQLException {
			try {
				// READ_WRITE maps to the driver's read-write mode; every other platform mode opens
				// read-only.
				nativeNClob.open(mode == AbstractClob.Mode.READ_WRITE ? NCLOB.MODE_READWRITE : NCLOB.MODE_READONLY); 				
			} catch (SQLException e) {
				// The mapped exceptions are constructed without the caught SQLException; unlisted
				// codes rethrow the original.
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
				nativeNClob.close();				
			} catch (SQLException e) {
				switch (e.getErrorCode()) {
					// Closing a LOB that was never opened is reported as UnopenedFileException;
					// other codes are rethrown.
					case ORA_22289 : throw new UnopenedFileException();
					default : throw e;
				}
			} 			
		}

		@Override
		public boolean isOpen() throws SQLException {
			return nativeNClob.isOpen();
		}

		@Override
		public boolean isEmpty() throws SQLException {
			return nativeNClob.isEmptyLob();
		}

		@Override
		public boolean isTemporary() throws SQLException {
			return nativeNClob.isTemporary();
		}
		
		@Override
		public String getString() throws SQLException {
			// Slices are needed because getSubString takes an int length while the NCLOB length is
			// a long; positions start at 1.
			try {
			/**	читаем частями размером Integer.MAX_VALUE*/
				long length = nativeNClob.length();
				long startIndex = 1;
				String stringLob = ""; 
				/** nativeNClob.length() возвращает число символов в clob*/
				if (length > 0) {
					// Example: with length 3 the loop does not run and a single getSubString(1, 3)
					// returns the whole text; with length 0 the empty string is returned without
					// reading.
					while (length - startIndex + 1 > Integer.MAX_VALUE) {
						stringLob = stringLob + nativeNClob.getSubString(startIndex, Integer.MAX_VALUE);	
						startIndex += Integer.MAX_VALUE;
					}
					// At most Integer.MAX_VALUE characters are left after the loop, so the int
					// cast is exact.
					stringLob = stringLob + nativeNClob.getSubString(startIndex, (int)(length-startIndex+1));
				}
				return stringLob;
			} catch (Throwable e) {
				// Every failure, SQL or not, is rethrown as NotImplemented with the original
				// message appended.
				throw new NotImplemented("Clob.extractStringFromLocator " + e.getMessage()); //$NON-NLS-1$
			}			
		}

		@Override
		public void setString(long offset, String src) throws SQLException {
			nativeNClob.setString(offset,src);			
		}		
		
		@Override
		public int getChunkSize() throws SQLException {
			return nativeNClob.getChunkSize();	
		}

		@Override
		public void truncate(long newLength) throws SQLException {
			try {
				// Only write-side failure codes are mapped here; other SQLExceptions propagate as
				// they are.
				nativeNClob.truncate(newLength);				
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
			return nativeNClob.length();
		}

		@Override
		public java.sql.NClob getLob() {
			return nativeNClob;
		}
				
	}	
	
	@Override	
	public boolean isSuitableFor(Object value) {
		// A connection is suitable only when it unwraps to OracleConnection; any other value must
		// be a driver NCLOB.
		if (value instanceof Connection) {
			return unwrapConnection((Connection)value) != null;			
		}
		
		return value instanceof NCLOB;
	}
	
	@Override
	public java.sql.NClob createEmptyLob() throws SQLException {
		// The inherited factory method makes a plain CLOB, so its empty locator is set on an NCLOB
		// the way that method sets it on the CLOB.
		byte[] emptyLocator = NCLOB.getEmptyCLOB().shareBytes();
		// The anonymous subclass yields a bare NCLOB instance with no connection, which then
		// receives the empty locator bytes.
		NCLOB emptyNClob = new NCLOB() {};
		emptyNClob.setShareBytes(emptyLocator);
		// The same bytes go to the object from getTarget, so both the NCLOB and its target
		// describe the empty LOB.
		emptyNClob.getTarget().setShareBytes(emptyLocator);
		return emptyNClob;
	}

	@Override
	public java.sql.NClob createTemporaryLob(Connection connection) throws SQLException {
		OracleConnection oracleConnection = unwrapConnection(connection);
		
		// A non-Oracle connection produces null, not an exception.
		if (oracleConnection == null) {
			return null;
		}
		
		// Session-duration temporary LOB with cache off; the national form of use makes the driver
		// return an NCLOB, so the result is cast to java.sql.NClob.
		return (java.sql.NClob)NCLOB.createTemporary(oracleConnection, false, NCLOB.DURATION_SESSION, OraclePreparedStatement.FORM_NCHAR);
	}
	
	/**
	 * Null is returned both for non-Oracle connections and when isWrapperFor or unwrap throws.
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
	public NClob.Locator createLocator(java.sql.NClob nclob) {
		// Null, or any object that is not a driver NCLOB, yields null.
		return nclob instanceof NCLOB ? new OracleNClobLocator((NCLOB) nclob) : null;
	}	
}
