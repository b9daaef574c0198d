/*
 * Supplies Oracle BLOB support to the platform Blob type. isSuitableFor and unwrapConnection
 * decide whether a connection or object belongs to Oracle. createLocator wraps an Oracle BLOB in a
 * locator that passes each Blob.Locator operation to the driver, turning selected driver error
 * codes into platform exceptions. The factory can also produce empty BLOBs and session-duration
 * temporary BLOBs.
 */
package ru.fentetec.platform.core.oracle.runtime.type;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.sql.BLOB;

import ru.fentetec.platform.core.runtime.exception.CanNotUpdateReadOnlyLOBException;
import ru.fentetec.platform.core.runtime.exception.CannotOpenLOBinReadWriteModeWithoutTransactionException;
import ru.fentetec.platform.core.runtime.exception.LOBalreadyOpenedInTheSameTransactionException;
import ru.fentetec.platform.core.runtime.exception.LOBlocatorsCannotSpanTransactionsException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.exception.RowContainingLOBvalueIsNotLockedException;
import ru.fentetec.platform.core.runtime.exception.UnopenedFileException;
import ru.fentetec.platform.core.runtime.type.Blob;

public class OracleBlobFactory implements Blob.Factory {

	private class OracleBlobLocator implements Blob.Locator {

		/**
		 * These constants are compared with SQLException.getErrorCode() in open, close and
		 * truncate.
		 */
		private final static int ORA_22289 = 22289;
		private final static int ORA_22292 = 22292;
		private final static int ORA_22293 = 22293;
		private final static int ORA_22294 = 22294;
		private final static int ORA_22920 = 22920;
		private final static int ORA_22990 = 22990;
		private BLOB nativeBlob;

		public OracleBlobLocator(BLOB blob) {
			this.nativeBlob = blob;
		}

		@Override
		public Blob.Factory getFactory() {
			return OracleBlobFactory.this;
		}

		@Override
		public void open(Blob.Mode mode) throws SQLException {
			try {
				// READ_WRITE opens in read-write mode; any other mode opens read-only.
				nativeBlob.open(mode == Blob.Mode.READ_WRITE ? BLOB.MODE_READWRITE : BLOB.MODE_READONLY);
			} catch (SQLException e) {
				// Two error codes become platform exceptions; any other SQLException is rethrown
				// unchanged.
				switch (e.getErrorCode()) {
				case OracleBlobLocator.ORA_22292:
					throw new CannotOpenLOBinReadWriteModeWithoutTransactionException();
				case OracleBlobLocator.ORA_22293:
					throw new LOBalreadyOpenedInTheSameTransactionException();
				default:
					throw e;
				}
			}
		}

		@Override
		public void close() throws SQLException {
			try {
				nativeBlob.close();
			} catch (SQLException e) {
				switch (e.getErrorCode()) {
				// Only this code is translated on close; other failures propagate as they are.
				case OracleBlobLocator.ORA_22289:
					throw new UnopenedFileException();
				default:
					throw e;
				}
			}
		}

		@Override
		public boolean isOpen() throws SQLException {
			return nativeBlob.isOpen();
		}

		@Override
		public boolean isEmpty() throws SQLException {
			return nativeBlob.isEmptyLob();
		}

		@Override
		public boolean isTemporary() throws SQLException {
			return nativeBlob.isTemporary();
		}

		@Override
		public byte[] getBytes() throws SQLException {
			try {
				// Lengths above Integer.MAX_VALUE are rejected, a length of 0 yields an empty
				// array, and otherwise the whole value is read from position 1, which is where
				// JDBC LOB positions start. For example, dlina=5 reads getBytes(1, 5).
				long dlina = nativeBlob.length();
				long nachalo = 1;

				if (dlina > Integer.MAX_VALUE) {
					throw new NotImplemented("Blob.getBytes " + dlina);
				}

				if (dlina == 0) {
					return new byte[] {};
				}

				return nativeBlob.getBytes(nachalo, (int) dlina);
			} catch (Throwable ex) {
				throw new NotImplemented("Blob.getBytes " + ex.getMessage());
			}
		}

		@Override
		public void setBytes(long i, byte[] buffer) throws SQLException {
			// i is passed to the driver unchanged, so it follows JDBC's 1-based positions.
			nativeBlob.setBytes(i, buffer);
		}

		@Override
		public int getChunkSize() throws SQLException {
			return nativeBlob.getChunkSize();
		}

		@Override
		public void truncate(long length) throws SQLException {
			try {
				nativeBlob.truncate(length);
			} catch (SQLException e) {
				// Three error codes become platform exceptions; others are rethrown.
				switch (e.getErrorCode()) {
				case OracleBlobLocator.ORA_22294:
					throw new CanNotUpdateReadOnlyLOBException();
				case OracleBlobLocator.ORA_22920:
					throw new RowContainingLOBvalueIsNotLockedException();
				case OracleBlobLocator.ORA_22990:
					throw new LOBlocatorsCannotSpanTransactionsException();
				default:
					throw e;
				}
			}
		}

		@Override
		public long length() throws SQLException {
			return nativeBlob.length();
		}

		@Override
		public java.sql.Blob getBlob() {
			return nativeBlob;
		}

	}

	@Override
	public boolean isSuitableFor(Object obj) {
		if (obj instanceof Connection) {
			// A connection qualifies when it unwraps to OracleConnection; any other object
			// qualifies only if it is an Oracle BLOB.
			return unwrapConnection((Connection) obj) != null;
		} else {
			return obj instanceof BLOB;
		}
	}

	@Override
	public Blob.Locator createLocator(java.sql.Blob blob) {
		// Blobs from other drivers get no locator, and the method returns null.
		return blob instanceof BLOB ? new OracleBlobLocator((BLOB) blob) : null;
	}

	@Override
	public java.sql.Blob createEmptyBlob() throws SQLException {
		return BLOB.getEmptyBLOB();
	}

	@Override
	public java.sql.Blob createTemporaryBlob(Connection cn) throws SQLException {
		OracleConnection ocn = unwrapConnection(cn);
		if (ocn == null) {
			return null;
		}
		// false turns off driver caching; DURATION_SESSION keeps the temporary BLOB until it is
		// freed or the session ends. A non-Oracle connection yields null.
		return BLOB.createTemporary(ocn, false, BLOB.DURATION_SESSION);
	}

	private OracleConnection unwrapConnection(Connection cn) {
		try {
			// isWrapperFor is checked before unwrap, and any SQLException is turned into null, so
			// callers simply see a connection that is not Oracle.
			if (!cn.isWrapperFor(OracleConnection.class)) {
				return null;
			}
			return cn.unwrap(OracleConnection.class);
		} catch (SQLException e) {
			return null;
		}
	}

}
