/*
 * Wraps a JDBC Connection with one reusable PreparedStatement and its ResultSet, and turns every
 * SQLException into a SecadminException. The expected call order is prepare(sql), then the setX
 * binders, then open(true) followed by fetch or fetchExactlyOne and the getX readers for a query,
 * or open(false) or openUpdate for a statement that changes data. prepare first closes whatever
 * statement the cursor held, so a cursor runs one statement at a time. The closeConnection flag is
 * kept for callers through its setter and getter, and close(boolean) overrides it for a single
 * close() call.
 */
package ru.fentetec.platform.securityadmin.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import ru.fentetec.platform.securityadmin.SecadminException;

public class SqlCursor {
	private Connection connection;
	private ResultSet rs;
	protected PreparedStatement ps;
	/**
	 * Starts as true and is changed by setCloseConnection or, for one call, by close(boolean).
	 */
	private boolean closeConnection = true;
	
	public SqlCursor(Connection connection){
		this.connection = connection;
	}
	
	public void prepare( String sql ) throws SecadminException {
		// Closing first releases the previous statement and clears rs, so isOpen reports false
		// until the new query is run.
		close();
			try {
				ps = connection.prepareStatement( sql );
			} catch (SQLException e) {
				throw new SecadminException(e);
			}
		}
	
	/**
	 * Needs a prior prepare. With query true it keeps the ResultSet for fetch and getX and returns
	 * 0; with false it returns the affected row count from executeUpdate and leaves rs untouched.
	 */
	public int open(boolean query ) throws SecadminException{
		try {
			if (query) {
				rs = ps.executeQuery();
				return 0;
			} else {
				return ps.executeUpdate();
			}
		
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	
	public int openUpdate () throws SecadminException {
		try {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	/**
	 * The finally block clears rs and ps even when ps.close throws, so the cursor can be prepared
	 * again. By JDBC rules, closing the statement also closes its current ResultSet.
	 */
	public void close()throws SecadminException{
		
		try{
			if (ps!=null){
				ps.close();
			}
	
		}catch (SQLException e) {
			throw new SecadminException(e);
		}finally {
			rs = null;
			ps = null;
		}
	}
	
	public void close(boolean closeConnection) throws SecadminException{
		// Saves the current flag, applies the given one for this close() call, then puts the saved
		// value back.
		boolean closeConn = this.closeConnection;
		this.closeConnection = closeConnection;
		close();
		this.closeConnection = closeConn;
	}
	
	/**
	 * True only after open(true) and until the next close or prepare; an update through
	 * open(false) never sets rs.
	 */
	public Boolean isOpen( ) {
			return rs!=null;
		}
	
	/**
	 * Moves to the first row and throws NO_DATA_FOUND when the result is empty, so callers can
	 * read columns with getX right after it returns.
	 */
	public void fetchExactlyOne() throws SecadminException {
		
		try {
			if (!rs.next()) {
				throw new SecadminException(SecadminException.NO_DATA_FOUND);
			}
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	
	public boolean fetch() throws SecadminException{
		
		try {
			// Returns false once the rows are used up, which ends a read loop.
			return rs.next();	
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	
	public int getInteger(int columnIndex) throws SecadminException{
		
		try {
			// Column indexes start at 1 as in JDBC; an SQL NULL comes back as 0, the same as in
			// getLong.
			return rs.getInt(columnIndex);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
		
	}
	
	public String getString(int columnIndex) throws SecadminException{
		
		try {
			return rs.getString(columnIndex);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
		
	}
	
	public Date getDate(int columnIndex) throws SecadminException{
		
		try {
			// Returns a Timestamp, a subclass of Date, so the time of day is kept.
			return rs.getTimestamp(columnIndex);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
		
	}
	public long getLong(int columnIndex) throws SecadminException {
		try {
			return rs.getLong(columnIndex);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	public BigDecimal getBigDecimal(int columnIndex) throws SecadminException{
		try {
			return rs.getBigDecimal(columnIndex);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	
	public void setString(int columnIndex, String x) throws SecadminException{
		
		try {
			// A null string is bound as a typed CHAR null rather than passed to setString.
			if (x==null)
				ps.setNull(columnIndex, Types.CHAR);
			else
				ps.setString(columnIndex, x);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
		
	}
	
	public void setInteger(int columnIndex, Integer x) throws SecadminException{
		
		try {
			// A null Integer is bound as a NUMERIC null; setLong and setBigDecimal follow the same
			// pattern.
			if (x==null)
				ps.setNull(columnIndex, Types.NUMERIC);
			else
				ps.setInt(columnIndex, x);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	
	public void setLong(int columnIndex, Long x) throws SecadminException{
		
		try {
			if (x==null)
				ps.setNull(columnIndex, Types.NUMERIC);
			else
				ps.setLong(columnIndex, x);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	
	public void setBigDecimal(int columnIndex, BigDecimal x) throws SecadminException{
		
		try {
			if (x==null)
				ps.setNull(columnIndex, Types.NUMERIC);
			else
				ps.setBigDecimal(columnIndex, x);
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	
	public void setDate(int columnIndex, Date x) throws SecadminException{
		
		try {
			// A non-null Date is converted to a Timestamp through its milliseconds, so the time of
			// day reaches the database.
			if (x==null)
				ps.setNull(columnIndex, Types.TIMESTAMP);
			else
				ps.setTimestamp(columnIndex, new Timestamp(x.getTime()));
		} catch (SQLException e) {
			throw new SecadminException(e);
		}
	}
	/**
	 * @param closeConnection the closeConnection to set
	 */
	public void setCloseConnection(boolean closeConnection) {
		this.closeConnection = closeConnection;
	}
	/**
	 * @return the closeConnection
	 */
	public boolean isCloseConnection() {
		return closeConnection;
	}
}
