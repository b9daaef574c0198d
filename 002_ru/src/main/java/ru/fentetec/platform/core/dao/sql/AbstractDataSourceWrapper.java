/*
 * Base for data sources that forward every DataSource call to an inner data source. Subclasses
 * pass the interface they stand for, and isWrapperFor and unwrap answer for that exact interface
 * with the wrapper itself and pass other types to the inner data source.
 */
package ru.fentetec.platform.core.dao.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public abstract class AbstractDataSourceWrapper<DS extends DataSource> implements DataSource {

    private Class<DS> iface;
    protected DS inner;

    public AbstractDataSourceWrapper(DS inner, Class<DS> iface){
        // Both arguments are required, since every method dereferences inner and the unwrap checks
        // compare against iface.
        if(inner == null || iface == null){
            throw new NullPointerException();
        }
        this.inner = inner;
        this.iface = iface;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return inner.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        inner.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        inner.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return inner.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return inner.getParentLogger();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return inner.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return inner.getConnection(username, password);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // The match uses equals, not assignability: for a wrapper built with interface X,
        // isWrapperFor(X) is true without asking inner, but a supertype of X is checked only by
        // inner.
        if(iface.equals(this.iface)){
            return true;
        }
        return inner.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if(iface.equals(this.iface)){
            return iface.cast(this);
        }
        return inner.unwrap(iface);
    }
}
