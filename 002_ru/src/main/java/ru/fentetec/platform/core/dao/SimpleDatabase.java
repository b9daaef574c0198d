/*
 * Database backed by a javax.sql DataSource whose settings are filled in through protected setters
 * by its factory. When a ConnectionFactory is set, connections come from it, and it receives this
 * database. Otherwise they come straight from the DataSource.
 */
package ru.fentetec.platform.core.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import ru.fentetec.platform.core.dao.datasource.ConnectionFactory;

public class SimpleDatabase implements Database {
    
    private DataSource ds;

    private boolean readOnly;
    
    private ConnectionReleaseMode crm;

    private ConnectionFactory cf;

    protected void setDataSource(DataSource ds) {
        this.ds = ds;
    }

    public DataSource getDataSource() {
        return ds;
    }
    
    protected void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }
    
    protected void setConnectionReleaseMode(ConnectionReleaseMode crm) {
        this.crm = crm;
    }

    protected void setConnectionFactory(ConnectionFactory cf) {
        this.cf = cf;
    }

    @Override
    public ConnectionReleaseMode getConnectionReleaseMode() {
        // Overrides the interface default and returns whatever the factory set, which is null if
        // the setter was never called.
        return crm;
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        return cf == null ? ds.getConnection() : cf.getConnection(this);
    }    
}
