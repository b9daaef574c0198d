/*
 * Builds and holds the Hibernate configuration for one database node, and tracks one io runtime
 * context per entity name. The constructor lets the node fill the configuration first and then the
 * transaction context, if one is given. It stops early when the status shows an error, leaving the
 * mappings and the entity map unset. addIoContext reports a second context for the same entity
 * name through Util.impossible, while findIoContext returns null for a name not yet added. A
 * separate single slot holds a temporary io context.
 */
package com.valtano.transform.rep.db;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.HashMap;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Mappings;

/**
 * The context retained for database processing of one database node: the
 * Hibernate configuration and mappings, and the io contexts per entity.
 */
public class DatabaseMainRuntimeContextImpl implements
        DatabaseMainRuntimeContextInternal {

    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Single slot, apart from the per-entity map, read and written only through the temp
     * accessors.
     */
    DatabaseIoRuntimeContext _ioContext;

    DatabaseNode _database;

    Configuration _configuration;

    Mappings _mappings;

    // The actual runtime state per entity, keyed by entityName
    Map<String, DatabaseIoRuntimeContext> _ioContexts;

    public DatabaseMainRuntimeContextImpl(DatabaseNode database,
            MapTransactionContext mcContext, ExecutionStatusInternal results) {

        _database = database;

        // Create the Hibernate context to use with the database
        _configuration = new Configuration();
        _database.setupConfiguration(_configuration, results);

        // Let the map transaction context add to the configuration, if any
        if (mcContext != null) {
            mcContext.setupConfiguration(_database, _configuration, results);
        }

        // A severity of ERROR or higher from either setup step ends construction here, so
        // _mappings and _ioContexts stay null.
        if (results.getOverallSeverity() >= IStatus.ERROR) {
            // Cannot proceed
            return;
        }

        // Mappings are created only after both setup steps have added to the configuration.
        _mappings = _configuration.createMappings();

        _ioContexts = new HashMap<String, DatabaseIoRuntimeContext>();
    }

    public DatabaseIoRuntimeContext getTempIoContext() {
        return _ioContext;
    }

    public void setTempIoContext(DatabaseIoRuntimeContext context) {
        _ioContext = context;
    }

    public DatabaseNode getDatabase() {
        return _database;
    }

    public void setDatabase(DatabaseNode database) {
        _database = database;
    }

    public Configuration getConfiguration() {
        return _configuration;
    }

    public void setConfiguration(Configuration configuration) {
        _configuration = configuration;
    }

    public Mappings getMappings() {
        return _mappings;
    }

    public void setMappings(Mappings _mappings) {
        this._mappings = _mappings;
    }

    public DatabaseIoRuntimeContext findIoContext(String entityName) {
        return _ioContexts.get(entityName);
    }

    public void addIoContext(String entityName, DatabaseIoRuntimeContext ctx) {

        // A second add for an existing entity name is reported before the put; if Util.impossible
        // returns, the new context replaces the old one.
        if (findIoContext(entityName) != null) {
            Util
                    .impossible("Trying to add an entity that already exists: "
                            + entityName);
        }

        _ioContexts.put(entityName, ctx);
    }
}
