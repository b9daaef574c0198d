/*
 * Holds the databases configured for one unit, read from a dom4j element carrying an alias and
 * <database> children that are keyed by their type attribute. Each child is offered to every
 * DatabaseFactory found through ServiceLoader, and exactly one factory must build it.
 * openConnection returns read-only connections as the database gives them. Writable connections go
 * through the thread's TransactionContext to set up savepoints. SessionManager calls
 * openConnection when a session first needs a connection.
 */
package ru.fentetec.platform.core.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.dom4j.Element;

import ru.fentetec.platform.core.dao.datasource.ConnectionFactory;
import ru.fentetec.platform.core.dao.datasource.DataSourceLookup;

public class DatabaseUnit {
	
	private static final Collection<DatabaseFactory> dbFactories = new ArrayList<>();
	static {
		ServiceLoader.load(DatabaseFactory.class).forEach(dbFactories::add);
	}
    
    private String alias;
    
    private HashMap<DatabaseType, Database> dbMap = new HashMap<DatabaseType, Database>();

    DatabaseUnit(DataSourceLookup dsl, ConnectionFactory cf, Element dbuEl) {
        alias = dbuEl.attributeValue("alias");
        for (Iterator<?> dbIterator = dbuEl.elementIterator("database"); dbIterator.hasNext(); ) {
            Element dbEl = (Element) dbIterator.next();
            // Registers the type globally as a side effect. A missing type attribute throws
            // NullPointerException, and a type repeated within one unit keeps the last database.
            DatabaseType type = DatabaseType.put(dbEl.attributeValue("type"));
            Database db = createDatabase(dsl, cf, dbEl);
            dbMap.put(type, db);
        }
    }

    public String getAlias() {
        return alias;
    }
    
    public boolean hasDatabaseDefined(DatabaseType type) {
        return dbMap.get(type) != null;
    }
    
    Connection openConnection(DatabaseType type) throws UndefinedDatabaseException, SQLException {
        // Callers must pass a type this unit defines; otherwise UndefinedDatabaseException names
        // the alias and type.
        if (!hasDatabaseDefined(type)) throw new UndefinedDatabaseException(alias, type);
        Database db = dbMap.get(type);
        if (db.isReadOnly()) return db.getConnection();
        return TransactionContext.get().setupSavepoints(db.getConnection());
    }
    
    public Database getDatabase(DatabaseType type) {
        return dbMap.get(type);
    }
    
    public Stream<Database> getDatabases() {
        return dbMap.values().stream();
    }
    
    public Stream<DatabaseType> getDatabaseTypes() {
        return dbMap.keySet().stream();
    }

    private Database createDatabase(DataSourceLookup dataSourceLookup, ConnectionFactory cf, Element domElement) {
    	Database result = null;
    	for (DatabaseFactory factory : dbFactories) {
    		Database db = factory.create(domElement, dataSourceLookup, cf);
			// A null result means the factory does not handle this element; for instance
			// SimpleDatabaseFactory returns null when no data-source child exists.
			if (db == null) continue;
			// Two non-null results are an error even from different factories, and none at all
			// throws IllegalArgumentException, so each element must match exactly one factory.
			if (result != null) throw new IllegalStateException("More than one " + DatabaseFactory.class.getSimpleName() + " found");
			result = db;
    	}
        if (result == null) throw new IllegalArgumentException("No one " + DatabaseFactory.class.getSimpleName() + " found");
        return result;    	
    }

    
}
