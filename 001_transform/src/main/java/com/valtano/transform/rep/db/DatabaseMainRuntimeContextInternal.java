/*
 * Accessors that the db runtime code uses on the main context of one database node: the temporary
 * io context, the database node, the Hibernate configuration and mappings, and the lookup and
 * registration of io contexts by entity name.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Mappings;

public interface DatabaseMainRuntimeContextInternal extends
        DatabaseMainRuntimeContext {

    public DatabaseIoRuntimeContext getTempIoContext();

    public void setTempIoContext(DatabaseIoRuntimeContext context);

    public DatabaseNode getDatabase();

    public void setDatabase(DatabaseNode database);

    public Configuration getConfiguration();

    public void setConfiguration(Configuration configuration);

    public Mappings getMappings();

    public void setMappings(Mappings _mappings);

    /**
     * In DatabaseMainRuntimeContextImpl this returns null for an entity name that has not been
     * added.
     */
    public DatabaseIoRuntimeContext findIoContext(String entityName);

    public void addIoContext(String entityName, DatabaseIoRuntimeContext ctx);

}
