/*
 * Hands Hibernate a per-thread connection. setConnection stores one for the calling thread, and
 * getConnection returns it or, if none is stored, a new HibernateConnectionWrapper.
 * closeConnection closes every other connection, and the stored one is used only on the thread
 * that set it.
 */
package ru.fentetec.platform.hibernate;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;

import ru.fentetec.platform.core.dao.hibernate.HibernateConnectionWrapper;

public class HibernateConnectionProvider implements ConnectionProvider {

	private static final long	serialVersionUID	= -7504830649949876013L;
	
	/**
	 * Static and shared by all instances; storing null brings back the wrapper fallback.
	 */
	private static ThreadLocal<Connection> connectionHolder = new ThreadLocal<Connection>();
	
	public static void setConnection(Connection conn) {
		connectionHolder.set(conn);
	}
 	
	@Override
	public Connection getConnection() throws SQLException {
		Connection conn = connectionHolder.get();
		// Each call made while nothing is stored builds a new wrapper.
		if (conn == null) conn = new HibernateConnectionWrapper();
		return conn;
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		// the connection set for the thread is its setter's to close, and is handed out again
		if (conn != connectionHolder.get()) conn.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return true;
	}

	@Override
	public boolean isUnwrappableAs(Class unwrapType) {
		throw new HibernateException("Не реализован метод ''public boolean isUnwrappableAs(Class unwrapType)'' класса HibernateConnectionProvider");
	}

	@Override
	public <T> T unwrap(Class<T> unwrapType) {
		throw new HibernateException("Не реализован метод ''public <T> T unwrap(Class<T> unwrapType)'' класса HibernateConnectionProvider");
	}

}
