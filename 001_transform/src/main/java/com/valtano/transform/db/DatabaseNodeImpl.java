/*
 * Represents one database connection as a main node: it holds connection settings, turns them into
 * a Hibernate Configuration, and uses that configuration to check connections, read JDBC metadata,
 * run HQL and SQL, and create tables. Importing starts with importMetaData or importAllMetaData,
 * which cache the read tables in _allTables and keep the progress monitor and status object in
 * fields for the later steps. Callers then queue tables with addTableToImport and call
 * importTables, which needs setupStructDir to have set the target folder first. For each table
 * importTables builds a single-row struct and a repeating-row struct, and it can also build joined
 * structs that chain foreign keys through DatabaseJoin expressions. doExport, doImportProperties
 * and doImportObjects persist the settings under a version number, and doImportObjects depends on
 * the version stored by doImportProperties.
 */
package com.valtano.transform.db;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.rep.db.DatabaseExecContextInternal;
import com.valtano.transform.rep.db.DatabaseIoRuntimeContext;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContextImpl;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContextInternal;
import com.valtano.transform.rep.db.DatabaseRepNode;
import com.valtano.transform.rep.db.DatabaseRepRuntime;
import com.valtano.transform.rep.db.DatabaseRepRuntimeImpl;
import com.valtano.transform.rep.db.DatabaseSessionFactory;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.StructExecutionRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.JDBCMetaDataConfiguration;
import org.hibernate.cfg.reveng.DefaultReverseEngineeringStrategy;
import org.hibernate.cfg.reveng.OverrideRepository;
import org.hibernate.cfg.reveng.ReverseEngineeringStrategy;
import org.hibernate.cfg.reveng.TableFilter;
import org.hibernate.engine.Mapping;
import org.hibernate.jdbc.Work;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Constraint;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.xml.sax.SAXException;

/**
 * Serves as its own main node: getMainNode returns this, while the main-node root getter returns
 * null and its setter ignores its argument. The import fields further down hold state only between
 * importMetaData and importTables.
 */
public class DatabaseNodeImpl
    extends TransformMainNodeImpl
    implements
        DatabaseNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Name of the repeating child element created under the root of every struct in the "Tables"
     * folder; createFkStruct finds that element again by this name through inheritance.
     */
    public static final String ROW_ELEM = "Row";

    // Progress given to reading the meta data from the database
    protected static final int PROGRESS_FOR_METADATA_READ = 30000000;

    protected String _databaseType;

    protected String _databaseName;

    protected String _userName;

    /**
     * Stored as entered; setupConfiguration writes getPasswordResolved, the value after exec
     * property replacement, into the Hibernate settings.
     */
    protected String _password;

    protected String _hostPort;

    protected String _schema;

    protected String _catalog;

    protected String _urlPattern;

    /**
     * setupConfiguration chooses driver-class settings when this is 0 and JNDI datasource settings
     * for any other value.
     */
    protected int _driverType;

    protected String _driverClassName;

    protected String _xaDataSourceClassName;

    protected String _hibernateDialect;

    protected String _hibernateMetadataDialect;

    protected String _dataSourceJNDIName;

    protected String _jndiClass;

    protected String _jndiUrl;

    protected Map<String, String> _jndiProperties;

    protected boolean _c3p0Pooling;

    /**
     * Upper limit on key columns used when a table has no primary key; the default -1, like any
     * negative value, disables the limit in createRepAndPrimaryKey.
     */
    protected int _defaultPrimaryKeyColumns = -1;

    /**
     * Parent folder for the "Single Row Tables", "Tables" and "Joined Tables" subfolders;
     * setupStructDir sets it only while it is still null.
     */
    protected IFolder _structDir;

    // Following set only while importing metadata
    protected IProgressMonitor _pm;

    /**
     * Status object passed to importMetaData; importTables and the struct builders add their
     * warnings and errors to it, so it must be set before they run.
     */
    protected ExecutionStatusInternal _results;

    /**
     * Progress units reported after each table struct and each joined struct, computed in
     * importTables from the number of structs to create.
     */
    protected int _workPerTable;

    /**
     * Built from the metadata configuration by importMetaData; populateStruct needs it to resolve
     * the identifier type of many-to-one columns.
     */
    protected Mapping _mapping;

    // Import
    protected List _tablesToImport;

    /**
     * Tables read from the database, keyed by tableNameFromTable; null means no metadata has been
     * read, and importMetaData does nothing while it is non-null.
     */
    protected Map<String, Table> _allTables;

    /**
     * FKTable entries found by getPossibleFks, one per foreign key path; rebuilt on every
     * importTables call.
     */
    protected List _fksByTable;

    /**
     * Joined structs are created by importTables only while this is true; resetTest sets it back
     * to false.
     */
    public static boolean _testEmitJoinTables;

    protected static final boolean FOR_VALIDATE = true;

    /**
     * Clears the static join-table flag; because the flag is static, the change affects every
     * instance.
     */
    public static void resetTest()
    {
        _testEmitJoinTables = false;
    }

    public DatabaseNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    public void initNodeState()
    {
        super.initNodeState();
    }

    /**
     * Category name under which this node is grouped in the repository.
     */
    public String getRepositoryType()
    {
        return "Databases";
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return this;
    }

    public BaseNode getMainNodeRoot()
    {
        return null;
    }

    public void setMainNodeRoot(BaseNode mainNodeRoot)
    {
    }

    /**
     * This node reports no validation warnings of its own.
     */
    public boolean hasValidationWarnings()
    {
        return false;
    }

    /**
     * Every table name used as a map key, struct name, rep table or status text goes through this
     * method, so the same database type gives matching names everywhere; the fixed name can
     * therefore differ from the raw JDBC name.
     */
    protected String tableNameFromTable(Table table)
    {
        return DatabaseNameFixer.tableNameFromTable(table, getDatabaseType());
    }

    /**
     * Public entry that never uses the validation variant.
     */
    public void setupConfiguration(
        Object cfgObj,
        ExecutionStatusInternal results)
    {
        setupConfiguration(cfgObj, results, false);
    }

    /**
     * Fills the given Hibernate Configuration from this node's settings. It first builds the URL
     * through the type node and stops if results then hold an error, including errors added before
     * the call, leaving cfgObj untouched; it also stops, after adding an error item, if the type
     * node reports missing libraries. Only after both checks does it write dialects, connection
     * source, entity mode, URL, credentials and cache settings.
     */
    protected void setupConfiguration(
        Object cfgObj,
        ExecutionStatusInternal results,
        boolean forValidate)
    {
        DatabaseTypeNode typeNode = (DatabaseTypeNode) getBaseTypeNode();
        // The URL is built before anything is written so that a bad URL leaves the configuration
        // empty and the caller can detect it through the results severity.
        String url = typeNode.buildConnectionUrl(this, results);
        if (results.getOverallSeverity() >= IStatus.ERROR)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Error setting up URL: " + results);
            }
            return;
        }

        // Missing driver libraries end setup with an error item whose text comes from the type
        // node's instructions for this database type.
        if (!typeNode.checkForLibraries(this))
        {
            StatusItemInternal re = results.addItem(IStatus.ERROR, 1122);
            re.setText(typeNode.getMissingLibraryInstructions(getDatabaseType()));
            return;
        }

        // cfgObj must be a Configuration or a subclass such as JDBCMetaDataConfiguration,
        // otherwise this cast throws ClassCastException.
        Configuration cfg = (Configuration) cfgObj;

        String dialect = getHibernateDialect();
        // Each dialect property is written only when a value is present, so a null dialect leaves
        // the property unset instead of writing an empty value.
        if (dialect != null)
        {
            cfg.setProperty("hibernate.dialect", dialect);
        }

        String mdDialect = getHibernateMetadataDialect();
        if (mdDialect != null)
        {
            cfg.setProperty("hibernatetool.metadatadialect", mdDialect);
        }

        // Driver type 0 uses a JDBC driver class and a connection pool; every other value uses a
        // datasource looked up through JNDI.
        if (getDriverType() == 0)
        {
            setupDriverConfiguration(cfg);
        }
        else
        {
            setupDatasourceConfiguration(cfg);
        }

        // We don't know how to handle anything other than dynamic-map
        cfg.setProperty("hibernate.max_fetch_depth", "1000");
        cfg.setProperty("hibernate.default_entity_mode", "dynamic-map");

        // The URL is written after the branch above, so both the driver and the datasource setups
        // receive it.
        cfg.setProperty("hibernate.connection.url", url);
        // The raw user name and password decide whether a property is written, but the value
        // written is the resolved one with exec properties replaced.
        if (getUserName() != null)
        {
            cfg.setProperty("hibernate.connection.username", getUserNameResolved());
        }
        if (getPassword() != null)
        {
            cfg.setProperty("hibernate.connection.password", getPasswordResolved());
        }

        // Clears the DriverManager log writer and log stream so that JDBC driver logging is not
        // sent to them.
        DriverManager.setLogWriter(null);
        DriverManager.setLogStream(null);

        // With debug logging enabled, Hibernate also prints its SQL with comments and the
        // configuration is logged.
        if (_log.isDebugEnabled())
        {
            cfg.setProperty("hibernate.show_sql", "true");
            cfg.setProperty("hibernate.use_sql_comments", "true");
            _log.debug(cfg);
        }

        // Turns off Hibernate's second-level cache provider for every configuration built here.
        cfg.setProperty("hibernate.cache.provider_class", "org.hibernate.cache.NoCacheProvider");
    }

    /**
     * Sets the JDBC driver class and pooling. With c3p0 enabled the pool keeps between 2 and 15
     * connections with a timeout of 1800 and statement caching and idle tests turned off;
     * otherwise Hibernate's own pool is limited to 15 connections. A null driver class goes to
     * Util.impossible.
     */
    protected void setupDriverConfiguration(Configuration cfg)
    {
        String driver = getDriverClassName();
        if (driver == null)
        {
            Util.impossible("No driver class for: " + getDatabaseType());
        }

        cfg.setProperty("hibernate.connection.driver_class", driver);

        if (isC3p0Pooling())
        {
            cfg.setProperty("hibernate.c3p0.min_size", "2");
            cfg.setProperty("hibernate.c3p0.max_size", "15");
            cfg.setProperty("hibernate.c3p0.timeout", "1800");
            cfg.setProperty("hibernate.c3p0.max_statements", "0");
            cfg.setProperty("hibernate.c3p0.idle_test_period", "0");
        }
        else
        {
            cfg.setProperty("hibernate.connection.pool_size", "15");
        }

    }

    /**
     * Sets up a JNDI datasource. Class and URL are written only when present, and each entry of
     * the JNDI property map is copied with the prefix "hibernate.jndi.", so a key "foo" with value
     * "bar" becomes the setting "hibernate.jndi.foo" = "bar".
     */
    protected void setupDatasourceConfiguration(Configuration cfg)
    {
        if (getJNDIClass() != null)
        {
            cfg.setProperty("hibernate.jndi.class", getJNDIClass());
        }
        if (getJNDIUrl() != null)
        {
            cfg.setProperty("hibernate.jndi.url", getJNDIUrl());
        }

        if (getJNDIProperties() != null)
        {
            for (String property : getJNDIProperties().keySet())
            {
                cfg.setProperty("hibernate.jndi." + property, getJNDIProperties().get(property));
            }
        }

        cfg.setProperty("hibernate.connection.datasource", getDataSourceJNDIName());
    }

    /**
     * Imports every table the database reports: it sets the struct folder, reads metadata if not
     * already cached, queues all cached tables and builds their structs. When the metadata read
     * fails, _allTables stays null and the method returns without building anything; results then
     * holds the error.
     */
    public void importAllMetaData(
        IProgressMonitor pm,
        IContainer structDirParent,
        TreeActionComposite importerAction,
        ExecutionStatusInternal results)
    {
        setupStructDir(structDirParent, importerAction);
            
        importMetaData(pm, results);

        if (_allTables == null)
        {
            return;
        }
        
        // Import everything that was read
        List tables = new ArrayList();
        // Tables are copied in HashMap iteration order, so structs are not created in the order
        // the database lists its tables.
        Iterator values = _allTables.values().iterator();
        while (values.hasNext())
        {
            tables.add(values.next());
        }
        _tablesToImport.addAll(tables);
        importTables();

    }
    
    /**
     * Reads table metadata from the database once and caches it; later calls return at once until
     * resetImportedMetadata clears the cache. The monitor and status object are kept in fields
     * because importTables reports through them. Any Throwable is logged and turned into an error
     * item instead of being thrown, so callers must check results.
     */
    public void importMetaData(
        IProgressMonitor pm,
        ExecutionStatusInternal results)
    {
        if (_allTables != null)
        {
            return;
        }
        
        final DatabaseTypeNode typeNode = (DatabaseTypeNode) getBaseTypeNode();

        try
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("importMetaData");
            }

            _pm = pm;
            _results = results;

            if (_log.isDebugEnabled())
            {
                _log.debug("importMetaData - calling setupConfiguration");
            }

            final JDBCMetaDataConfiguration cfg = new JDBCMetaDataConfiguration();
            setupConfiguration(cfg, results);
            // Metadata is read with autocommit on, set after the common configuration so it is
            // part of the metadata configuration only.
            cfg.setProperty("hibernate.connection.autocommit", "true");
            // A configuration error returns before _allTables is assigned, so the next call will
            // try the read again.
            if (results.getOverallSeverity() >= IStatus.ERROR)
            {
                _log.debug("Error in setting up database config: " + results);
                return;
            }

            if (_pm != null)
            {
                _pm.subTask(Messages.DatabaseNodeImpl_ReadingDatabaseMetadata);
            }

            // Reverse engineering strategy that does not name composite id
            // classes
            ReverseEngineeringStrategy res = new DefaultReverseEngineeringStrategy() {

                @Override
                public String classNameToCompositeIdName(String className)
                {
                    // return null so we can use the normal primary key
                    return null;
                }

            };

            // Schema selection and table exclude filters come from the type node for this node;
            // the override repository wraps the strategy above and falls back to it for anything
            // the overrides do not cover.
            OverrideRepository or = new OverrideRepository();
            or.addSchemaSelection(typeNode.getSchemaSelection(this));
            List<TableFilter> tableFilters = typeNode.getTableExcludeFilters(this);
            for (TableFilter tableFilter : tableFilters)
            {
                or.addTableFilter(tableFilter);
            }
            ReverseEngineeringStrategy repository = or.getReverseEngineeringStrategy(res);

            cfg.setReverseEngineeringStrategy(repository);

            if (_log.isDebugEnabled())
            {
                _log.debug("importMetaData - calling readFromJDBC");
            }

            // This is the big call that reads all the metadata
            ClasspathModel.runWithClasspath(getRuntime(),
              new Runnable() {
                public void run()
                {
                    cfg.readFromJDBC();
                }
            }, getProjectNode());

            if (_log.isDebugEnabled())
            {
                _log.debug("importMetaData - readFromJDBC done");
            }

            // The mapping is built from the same configuration right after the read, since
            // populateStruct uses it later to resolve entity column types.
            _mapping = cfg.buildMapping();
            _tablesToImport = new ArrayList();
            _allTables = new HashMap<String, Table>();

            Iterator iter = (cfg.getTableMappings());
            while (iter.hasNext())
            {
                Table table = (Table) iter.next();
                if (_log.isDebugEnabled())
                {
                    _log.debug("importMetaData - table: " + table);
                }

                // If two tables get the same fixed name, the later one replaces the earlier one in
                // the map.
                _allTables.put(tableNameFromTable(table), table);
            }
        }
        catch (Throwable ex)
        {
            _log.error("importMetaData - unexpected exception", ex);
            results.addItem(IStatus.ERROR, 1003, ex);
        }

    }

    /**
     * Sets the struct folder only on the first call; structDirParent must be an IFolder because of
     * the cast. When that folder does not exist yet a create-folder action is made, and it is
     * added to importerAction only when one is given.
     */
    public void setupStructDir(
        IContainer structDirParent,
        TreeActionComposite importerAction)
    {
        if (_structDir == null)
        {
            setStructDir((IFolder) structDirParent);
            if (!_structDir.exists())
            {
                TreeAction structDirAction = getAppEditorApi().createFolderAction(_structDir);

                if (importerAction != null)
                {
                    importerAction.add(structDirAction);
                }
            }
        }
    }

    /**
     * Clears only the table cache, so the next importMetaData call reads from the database again;
     * queued tables and the struct folder stay as they are.
     */
    public void resetImportedMetadata()
    {
        _allTables = null;
    }
    
    /**
     * Queues one table by the name returned from getAllTables. importMetaData must have succeeded
     * first, since both collections are null before that; a name that is not in the map queues
     * null.
     */
    public void addTableToImport(String tableName)
    {
        _tablesToImport.add(_allTables.get(tableName));
    }
    
    /**
     * Builds structs for the queued tables. Foreign key paths are collected first so the progress
     * share per struct can count them, then each table gets its two structs, the "Joined Tables"
     * folder is created if absent, and joined structs follow only when the test flag is set.
     * Cancelling the monitor stops the work at the next check.
     */
    public void importTables()
    {
        _log.debug("importTables");

        _fksByTable = new ArrayList();

        // Get all of the FK's related to the tables before doing any of the
        // stuff
        getPossibleFks();

        // With no struct folder, an error item is added and nothing is built, although the foreign
        // key paths have already been collected.
        if (_structDir == null)
        {
            _results.addItem(IStatus.ERROR, 1005);
            return;
        }

        // Example: 3 tables and 5 foreign key paths give a count of 8, so each struct reports
        // (100000000 - 30000000) / 8 / 2 = 4375000 units after the fixed 30000000 for the metadata
        // read. The path count is included even when joined structs are not built.
        if (_pm != null)
        {
            if (_pm.isCanceled())
            {
                _log.debug("importTables - canceled");
                return;
            }

            // Progress for each table creation
            int tableCount = _tablesToImport.size() + _fksByTable.size();
            if (tableCount > 0)
            {
                _workPerTable = (100000000 - PROGRESS_FOR_METADATA_READ) / tableCount / 2;
            }
            if (_log.isDebugEnabled())
            {
                _log.debug("importTables - table count:" + tableCount);
            }
            _pm.worked(PROGRESS_FOR_METADATA_READ);
        }

        // Main tables
        Iterator iter = _tablesToImport.iterator();
        while (iter.hasNext())
        {
            Table table = (Table) iter.next();
            if (_log.isDebugEnabled())
            {
                _log.debug("importTables - createMainTableStructs: " + table);
            }

            // A table without columns gets a warning naming it and no structs, and it still counts
            // toward the progress share computed above.
            if (table.getColumnSpan() == 0)
            {
                StatusItemInternal re = _results.addItem(IStatus.WARNING, 1004);
                re.setText(tableNameFromTable(table));
                continue;
            }
            
            createMainTableStructs(table);
            // Cancelling after a table returns at once, so the joined folder and joined structs
            // are skipped as well.
            if (_pm != null)
            {
                if (_pm.isCanceled())
                {
                    return;
                }
            }
        }

        // Create the folder for combined tables (multiple FK's) if it doesn' t
        // exist
        if (!_structDir.getFolder("Joined Tables").exists())
        {
            // The folder is created even when no joined structs will be built, so it exists for
            // later joined structs.
            EditorApi ea = EditorApi.getEditorApi(getRuntime());
            ea.createFolder(_structDir, "Joined Tables");
            if (_log.isDebugEnabled())
            {
                _log.debug("importTables - create joined tables folder");
            }
        }

        // FK ones
        if (_testEmitJoinTables)
        {
            // Each FKTable becomes one joined struct; this step runs after all main structs
            // because createFkStruct looks up the structs of the start table and of every
            // referenced table.
            iter = _fksByTable.iterator();
            while (iter.hasNext())
            {
                FKTable fkTable = (FKTable) iter.next();

                createFkStruct(fkTable);

                if (_pm != null)
                {
                    if (_pm.isCanceled())
                    {
                        // On cancel only this loop ends; the method then returns normally.
                        break;
                    }
                }
            }
        }

    }

    /**
     * One foreign key path starting at _table: the first key belongs to _table and each later key
     * belongs to the table referenced by the key before it, as built by findFkConstraints.
     */
    protected static class FKTable
    {
        Table _table;

        List _fks;

        String _databaseType;

        static final boolean FORWARD = true;

        /**
         * Uses the database type stored in the entry, so names match tableNameFromTable on the
         * node that created it.
         */
        String fixTableName(Table table)
        {
            return DatabaseNameFixer.tableNameFromTable(table, _databaseType);
        }

        /**
         * Builds the joined struct name from the start table and, for each key, the referenced
         * table and the key's first column. Example with names unchanged by the fixer: ORDERS with
         * keys to CUSTOMER on CUST_ID and then to REGION on REGION_ID gives
         * "ORDERS_CUSTOMER-CUST_ID/REGION-REGION_ID_". When forward is false the result is an
         * empty string.
         */
        String getStructName(boolean forward)
        {
            StringBuffer sb = new StringBuffer();
            if (forward)
            {
                sb.append(fixTableName(_table));
                for (int i = 0; i < _fks.size(); i++)
                {
                    ForeignKey fk = (ForeignKey) _fks.get(i);
                    if (i > 0)
                    {
                        sb.append("/");
                    }
                    else
                    {
                        sb.append("_");
                    }
                    sb.append(fixTableName(fk.getReferencedTable()));
                    sb.append("-");
                    sb.append(((Column) fk.getColumns().get(0)).getName());
                }
                sb.append("_");
            }

            return sb.toString();
        }

        /**
         * Lists each key of the path as owning table, referenced table and columns, one key per
         * line, for debug logging.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("FK table: " + fixTableName(_table));
            for (int i = 0; i < _fks.size(); i++)
            {
                ForeignKey fk = (ForeignKey) _fks.get(i);
                sb.append("\n  ");
                sb.append(fixTableName(fk.getTable()));
                sb.append(" -> ");
                sb.append(fixTableName(fk.getReferencedTable()));
                sb.append(" (");
                sb.append(fk.getColumns());
                sb.append(")");
            }
            sb.append("\n");
            return sb.toString();
        }
    }

    /**
     * Walk through all the tables and find all combinations of tables that have
     * foreign keys on them and make a list of them.
     */
    protected void getPossibleFks()
    {
        _log.debug("getPossibleFks");

        // Each queued table starts a fresh path, so entries from different start tables never
        // share a list.
        int len = _tablesToImport.size();
        for (int i = 0; i < len; i++)
        {
            Table table = (Table) _tablesToImport.get(i);
            List fkList = new ArrayList();
            findFkConstraints(table, fkList, table);
        }

    }

    /**
     * For each foreign key of table, records a path made of the current path plus that key, then
     * follows the key into the referenced table with the longer path. A key already on the path is
     * skipped, which ends cycles: with A referencing B and B referencing A, starting at A gives
     * [A-B] and [A-B, B-A], and the search stops when it reaches A again. fks must be an ArrayList
     * because it is cloned through that type.
     */
    protected void findFkConstraints(
        Table startTable,
        List fks,
        Table table)
    {
        Iterator keys = table.getForeignKeyIterator();

        while (keys.hasNext())
        {
            ForeignKey fk = (ForeignKey) keys.next();

            // Avoid recursions
            if (fks.contains(fk))
            {
                continue;
            }

            FKTable fkTable = new FKTable();
            fkTable._databaseType = getDatabaseType();
            fkTable._table = startTable;
            // The path is cloned so that sibling keys of the same table each extend their own copy
            // instead of one shared list.
            fkTable._fks = (List) ((ArrayList) fks).clone();
            fkTable._fks.add(fk);
            _fksByTable.add(fkTable);

            if (_log.isDebugEnabled())
            {
                _log.debug("getPossibleFks - adding: " + fkTable);
            }

            // Recursive
            findFkConstraints(startTable, fkTable._fks, fk.getReferencedTable());
        }
    }

    /**
     * Resolves the struct path under the struct folder and asks the editor API to create or reuse
     * a struct there in the folder's project; the caller must check for a null result.
     */
    protected StructNode createBasicStruct(
        String dirName,
        String structName)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("createBasicStruct: " + structName);
        }

        EditorApi eapi = EditorApi.getEditorApi(getRuntime());

        IProject project = _structDir.getProject();
        String path = computeStructPath(dirName, structName);

        return eapi.createOrReuseStruct(project, path);
    }

    /**
     * Builds the project-relative folder path, adds dirName with a trailing slash and drops the
     * first segment. Example: a struct folder at "model/MyDb" and dirName "Tables" give
     * "MyDb/Tables/", to which computeStructPath appends the struct name.
     */
    protected String computeStructBasePath(String dirName)
    {
        IPath path = new Path(_structDir.getProjectRelativePath().toString() + '/' + dirName + '/');
        return path.removeFirstSegments(1).toString();
    }

    protected String computeStructPath(
        String dirName,
        String structName)
    {
        return computeStructBasePath(dirName) + structName;
    }

    /**
     * Adds a rep of type 174, which is cast to DatabaseRepNode, and points it at the fixed table
     * name and at this node.
     */
    protected DatabaseRepNode createRep(
        StructNode struct,
        Table table)
    {
        // Add the empty database rep
        DatabaseRepNode dbRep = (DatabaseRepNode) struct.addRep(174, null);
        dbRep.setTable(tableNameFromTable(table));
        dbRep.setDatabase(this);

        return dbRep;
    }

    /**
     * Adds the database rep and fills its primary key list with the struct's column elements.
     * Without a primary key, all columns of the table are candidates and a warning is added.
     * Nullable columns are skipped before the limit is checked, so they never count toward it.
     * Example: no key, five non-null columns and a limit of 2 give the first two columns; a limit
     * of -1 gives all five. The column elements must already exist, so populateStruct has to run
     * first.
     */
    protected DatabaseRepNode createRepAndPrimaryKey(
        StructNode struct,
        Table table)
    {
        DatabaseRepNode dbRep = createRep(struct, table);

        Constraint pk = table.getPrimaryKey();
        Iterator pkColumns;
        boolean usingDefault = false;
        if (pk == null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("createRepAndPrimaryKey: no primary key - using default");
            }

            // Without a primary key, the columns of the table are used
            usingDefault = true;
            pkColumns = table.getColumnIterator();

            StatusItemInternal re = _results.addItem(IStatus.WARNING, 1000);
            re.addNode(struct);
            re.addDescription(Messages.DatabaseNodeImpl_Table, tableNameFromTable(table));
        }
        else
        {
            pkColumns = pk.getColumnIterator();
        }

        ElemNode colsParent = struct.getRootElem();
        List pkList = new ArrayList();

        int count = 0;
        while (pkColumns.hasNext())
        {
            Column pkColumn = (Column) pkColumns.next();
            if (_log.isDebugEnabled())
            {
                _log.debug("createRepAndPrimaryKey: primary key column: " + pkColumn.getName());
            }
            if (pkColumn.isNullable())
            {
                // Don' t add nullable columns to the primary key!
                _log.debug("createRepAndPrimaryKey: skipping primary key because nullable ");
                continue;
            }

            // Have we exceeded the maximum number of columns?
            if (usingDefault && _defaultPrimaryKeyColumns >= 0 && count >= _defaultPrimaryKeyColumns)
            {
                _log.debug("createRepAndPrimaryKey: stopping because of default limit");
                break;
            }

            // Key columns are matched to elements by the same fixed name populateStruct gave them;
            // no match goes to Util.impossible.
            ElemNode pkElem = (ElemNode) colsParent.findChildByName(DatabaseNameFixer.dbTableColumnToElem(pkColumn.getName()));
            if (pkElem == null)
            {
                Util.impossible("Primary key column elem not found for key: " + pk.getColumn(0).getName()
                                + " table: " + tableNameFromTable(table));
            }

            if (count == 0)
            {
                // We only support one generation strategy, so we just take it
                // from the first one
                if (pkColumn.getValue() instanceof SimpleValue)
                {
                    SimpleValue pkValue = (SimpleValue) pkColumn.getValue();

                    if (!pkValue.getIdentifierGeneratorStrategy().equals("assigned"))
                    {
                        dbRep.setGenerationStrategy(pkValue.getIdentifierGeneratorStrategy());
                    }
                }
            }

            // Once a generation strategy is set, every key element from this one on is made
            // optional, since a generated key need not be supplied.
            if (dbRep.isHasGenerationStrategy())
            {
                // if the primary key is generated, the elem becomes minimum occur times 0
                pkElem.setOccurMinTimes(0);
            }

            pkList.add(pkElem);
            count++;
        }
       
        dbRep.setPrimaryKey(pkList);
        return dbRep;
    }

    /**
     * Creates the two structs for one table: a single-row struct in "Single Row Tables" holding
     * the columns, primary key, database rep and query rep, and a struct in "Tables" whose root
     * holds a repeating Row element inheriting from the single-row struct. Progress is reported in
     * the finally block, so it is counted even on early return or exception.
     */
    protected void createMainTableStructs(Table table)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("createMainTableStructs: " + tableNameFromTable(table));
        }

        // Create the struct, populate it
        if (_pm != null)
        {
            _pm.subTask(Messages.DatabaseNodeImpl_BaseTable + tableNameFromTable(table));
        }

        try
        {

            // Create single row struct
            StructNode singleStruct = createBasicStruct("Single Row Tables", tableNameFromTable(table));
            // A null single-row struct ends the method without creating the "Tables" struct.
            if (singleStruct == null)
            {
                // No struct was obtained for this table
                return;
            }
            populateStruct(singleStruct, table);
            createRepAndPrimaryKey(singleStruct, table);

            // Add the query rep - this is for selection
            singleStruct.addRep(172, null);

            // Create rep struct
            StructNode rowStruct = createBasicStruct("Tables", tableNameFromTable(table));
            createRep(rowStruct, table);

            // Add the query rep - this is for selection
            rowStruct.addRep(172, null);

            // Create the root and row elements
            BaseTypeNode elemType = getRuntime().getType(NodeTypeNumbers.ELEM);
            // The root element is named after the fixed table name and must occur once.
            ElemNode rootElemNode = (ElemNode) elemType.createNode();
            rootElemNode.setName(DatabaseNameFixer.dbTableColumnToElem(tableNameFromTable(table)));
            rootElemNode.setOccurMinTimes(1);
            rowStruct.setRootElem(rootElemNode);
            rootElemNode.setGroupType(1);

            // The Row element is created as a child of the root and becomes the struct's row
            // element, which joins and queries use.
            ElemNode rowElemNode = (ElemNode) elemType.createNode(rootElemNode, ROW_ELEM);
            rowStruct.setRowElem(rowElemNode);
            rowElemNode.setOccurMaxTimes(-1);
            rowElemNode.setGroupType(1);
            rowElemNode.setInheritsFromCopyRule(0);
            // Inheriting from the single-row struct gives Row the same column children, so column
            // changes need to be made only in the single-row struct.
            rowElemNode.setInheritsFromWithStatus(singleStruct);

            rowElemNode.modified(0);
        }
        finally
        {
            if (_pm != null)
            {
                _pm.worked(_workPerTable);
            }
        }
    }

    /**
     * Builds one joined struct in "Joined Tables". Its root inherits from the start table's
     * "Tables" struct so that the inherited Row element can serve as the row, and then each key of
     * the path adds a join element nested in the previous one. The struct for the start table and
     * for each referenced table must already exist. The conditional validation relaxation is ended
     * in finally so it cannot stay on after an exception.
     */
    protected void createFkStruct(FKTable fkTable)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("createCombinedStruct: " + fkTable);
        }

        String structName = fkTable.getStructName(FKTable.FORWARD);

        if (_pm != null)
        {
            _pm.subTask(Messages.DatabaseNodeImpl_JoinedTable + structName);
        }

        try
        {
            // We allow conditional elements that are not validated
            ElemNode.startCondValidateAllow();

            IProject project = _structDir.getProject();

            RuntimeEngineInternal runtime = (RuntimeEngineInternal) getRuntime();

            StructNode combinedStruct = createBasicStruct("Joined Tables", structName);

            createRep(combinedStruct, fkTable._table);
            // Add the query rep that can be used for selection
            combinedStruct.addRep(172, null);

            BaseTypeNode elemType = runtime.getType(NodeTypeNumbers.ELEM);

            // Create a dummy root to hold ref'd elements
            ElemNode rootElemNode = (ElemNode) elemType.createNode();
            rootElemNode.setName("dummy");
            combinedStruct.setRootElem(rootElemNode);
            rootElemNode.setInheritsFromCopyRule(31);

            // The base struct is found by the same path computeStructPath built when
            // createMainTableStructs created it.
            StructNode baseTableStruct = runtime.findStruct(project, computeStructPath("Tables",
              tableNameFromTable(fkTable._table)));
            rootElemNode.setInheritsFromWithStatus(baseTableStruct);

            // Create the actual root element
            combinedStruct.setRowElem((ElemNode) rootElemNode.findChildByName(ROW_ELEM));
            ElemNode joinElem = combinedStruct.getRowElem();

            // Each call returns the new join element, which becomes the parent for the next key,
            // so the next key's column is looked up among the joined table's columns.
            int len = fkTable._fks.size();
            for (int i = 0; i < len; i++)
            {
                // Referencing elements from the elements in the single row
                // tables
                joinElem = joinFkStruct(joinElem, (ForeignKey) fkTable._fks.get(i));
            }
        }
        finally
        {
            ElemNode.endCondValidateAllow();
            if (_pm != null)
            {
                _pm.worked(_workPerTable);
            }
        }

    }

    /**
     * Sets up a struct that selects rows from parentStruct and joins joinedStruct. The row element
     * is the element at the same identifying path as the parent's row, the root gets a
     * DatabaseSelect() expression, and a join element named from joinedStruct plus "_JOIN" is
     * added under the row with a DatabaseJoin() that has no columns yet. Returns that join element
     * so callers can add the join columns.
     */
    public ElemNode setupCombinedJoinStruct(
        StructNode combinedStruct,
        StructNode parentStruct,
        StructNode joinedStruct)
    {
        // Point to the row element in the parent table struct
        combinedStruct.setRowElem(combinedStruct.findElem(parentStruct.getRowElem().getIdentifyingPath()));
        // Setup the special database select
        String expr = "DatabaseSelect()";
        try
        {
            combinedStruct.getRootElem().setExprText(5, expr);
        }
        catch (ExprParseException e)
        {
            Util.impossible("Invalid select expr: " + expr);
        }
        ElemNode rowElem = combinedStruct.getRowElem();
        String joinElemName = DatabaseNameFixer.entityNameFromTableName(joinedStruct.getName()) + "_JOIN";
        ElemNode joinElem = createJoinElem(rowElem, joinElemName, joinedStruct);
        setupJoinFunc(joinElem, new ElemNode[0], new ElemNode[0]);
        return joinElem;
    }

    /**
     * Adds a join element for one foreign key under parentElem and links the key's first column to
     * the matching column of the referenced single-row struct. The element is named column plus
     * referenced table, for example CUST_ID_CUSTOMER. With exactly one referenced column that
     * column is the target; with none, the first primary key element of the referenced struct's
     * database rep is used; with more than one, an error is added and the join element is returned
     * without a join expression.
     */
    protected ElemNode joinFkStruct(
        ElemNode parentElem,
        ForeignKey fk)
    {
        RuntimeEngineInternal runtime = (RuntimeEngineInternal) getRuntime();

        Column col = fk.getColumn(0);

        // The join struct is the single reference table
        String joinTable = tableNameFromTable(fk.getReferencedTable());
        String joinElemName = col.getName() + "_" + joinTable;
        // The join struct is based on single row tables
        StructNode joinedStruct = runtime.findStruct(getProjectNode(), computeStructPath(
          "Single Row Tables", joinTable));

        ElemNode joinedElemNode = createJoinElem(parentElem, joinElemName, joinedStruct);

        // The key column is looked up under parentElem, so for nested keys it comes from the
        // previous joined table, matching the path order in FKTable.
        ElemNode parentColumnElem = (ElemNode) parentElem.findChildByName(DatabaseNameFixer.dbTableColumnToElem(col.getName()));

        List refColumns = fk.getReferencedColumns();
        ElemNode targetOfJoin;
        // Why would there be more than one referenced column? For now we can
        // only select Entities
        // which must be primary keys.
        if (refColumns.size() == 1)
        {
            Column targetCol = (Column) refColumns.get(0);
            targetOfJoin = (ElemNode) joinedElemNode.findChildByName(DatabaseNameFixer.dbTableColumnToElem(targetCol.getName()));
        }
        else if (refColumns.size() > 1)
        {
            StatusItemInternal re = _results.addItem(IStatus.ERROR, 1006);
            re.addNode(parentColumnElem);
            // TODO - the join will not be set up correctly
            return joinedElemNode;
        }
        else
        {
            // No referenced columns - this will generate a default join based
            // on the primary
            // key of the child table
            DatabaseRepNode dbRep = (DatabaseRepNode) joinedStruct.getRepByType(174);
            // TODO there could be more than one primary key?
            ElemNode primaryKeyElem = (ElemNode) dbRep.getPrimaryKey().get(0);
            targetOfJoin = (ElemNode) joinedElemNode.findChildByName(DatabaseNameFixer.dbTableColumnToElem(primaryKeyElem.getName()));
        }

        setupJoinFunc(joinedElemNode, parentColumnElem, targetOfJoin);
        return joinedElemNode;

    }

    /**
     * Creates a child of parentElem that must occur once, inherits its content from joinedStruct
     * and is marked modified; the join expression is set up separately by setupJoinFunc.
     */
    public ElemNode createJoinElem(
        ElemNode parentElem,
        String joinElemName,
        StructNode joinedStruct)
    {
        // Create the join element
        BaseTypeNode elemType = getRuntime().getType(NodeTypeNumbers.ELEM);
        ElemNode joinedElemNode = (ElemNode) elemType.createNode(parentElem, joinElemName);
        joinedElemNode.setOccurMinTimes(1);
        joinedElemNode.setInheritsFromCopyRule(0);
        joinedElemNode.setGroupType(1);
        joinedElemNode.setInheritsFromWithStatus(joinedStruct);
        joinedElemNode.modified(2);
        return joinedElemNode;
    }

    /**
     * Single-column form that wraps both columns in one-element arrays.
     */
    public ExprNode setupJoinFunc(
        ElemNode joinedElemNode,
        ElemNode parentColumn,
        ElemNode childColumn)
    {
        return setupJoinFunc(joinedElemNode, new ElemNode[] {parentColumn}, new ElemNode[] {childColumn});
    }

    /**
     * Parses DatabaseJoin() into expression slot 5 of the join element and then inserts element
     * references into its arguments: argument 0 gets the parent columns and argument 1 the child
     * columns, each at its array index, so pairs are matched by position. Empty arrays leave both
     * arguments without references. A parse failure goes to Util.impossible.
     */
    public ExprNode setupJoinFunc(
        ElemNode joinedElemNode,
        ElemNode[] parentColumns,
        ElemNode[] childColumns)
    {
        String expr = "DatabaseJoin()";
        try
        {
            joinedElemNode.setExprText(5, expr);
        }
        catch (ExprParseException e)
        {
            Util.impossible("Invalid join expr: " + expr);
        }

        ExprNode dbJoinExpr = joinedElemNode.getExpr(5);
        ExprNode colExpr = (ExprNode) dbJoinExpr.getArgValue(0, null);
        // Set up the values
        int len = parentColumns.length;
        for (int i = 0; i < len; i++)
        {
            ElemNode parentColumn = parentColumns[i];
            // Set up the first column
            ExprElemRefNode exprElemRef = (ExprElemRefNode) findType(232).createNode();
            exprElemRef.setReferencedNode(parentColumn);
            exprElemRef.nodeInsert(colExpr, null, i);
        }

        colExpr = (ExprNode) dbJoinExpr.getArgValue(1, null);
        len = childColumns.length;
        for (int i = 0; i < len; i++)
        {
            ElemNode childColumn = childColumns[i];
            // Set up the second column
            ExprElemRefNode exprElemRef = (ExprElemRefNode) findType(232).createNode();
            exprElemRef.setReferencedNode(childColumn);
            exprElemRef.nodeInsert(colExpr, null, i);
        }
        return dbJoinExpr;
    }

    /**
     * Replaces the rep's primary key list with the elements under colsParent that carry the fixed
     * names of the given columns' names, in array order; a name with no matching child adds null
     * to the list.
     */
    public void setPrimaryKeys(
        DatabaseRepNode dbRep,
        ElemNode colsParent,
        ElemNode[] columns)
    {
        List keys = new ArrayList();
        for (ElemNode column : columns)
        {
            ElemNode pkElem = (ElemNode) colsParent.findChildByName(DatabaseNameFixer.dbTableColumnToElem(column.getName()));
            keys.add(pkElem);
        }
        dbRep.setPrimaryKey(keys);
    }

    /**
     * Builds the single-row struct's elements by feeding SAX-style events to a StructReader: a
     * root element named after the fixed table name with one child per column. Each column element
     * gets its length, nullability, a minimum occurrence of 1 when it is in the primary key, and a
     * data type taken from the Hibernate type, or from the SQL type code when there is no mapping.
     */
    protected void populateStruct(
        StructNode struct,
        Table table)
    {
        StructReader reader = new StructReader(struct, getProjectNode(), getRuntime());

        try
        {
            reader.startDocument();

            String fixedTableName = DatabaseNameFixer.dbTableColumnToElem(tableNameFromTable(table));
            reader.startElement("", fixedTableName, "", XmlUtils.EMPTY_ATTR);

            Constraint pk = table.getPrimaryKey();
            Iterator cols = table.getColumnIterator();
            while (cols.hasNext())
            {
                Column col = (Column) cols.next();
                if (_log.isDebugEnabled())
                {
                    _log.debug("createRepAndPrimaryKey: column: " + col.getName());
                }

                String fixedColName = DatabaseNameFixer.dbTableColumnToElem(col.getName());
                reader.startElement("", fixedColName, "", XmlUtils.EMPTY_ATTR);

                ElemNode elemNode = (ElemNode) reader.getCurrentNode();
                elemNode.setMaxSize(col.getLength());
                elemNode.setNullable(col.isNullable());
                if (pk != null)
                {
                    if (pk.containsColumn(col))
                    {
                        elemNode.setOccurMinTimes(1);
                    }
                }

                // Many-to-one columns carry an EntityType, which is resolved through the mapping
                // built by importMetaData, so this method only works after that read.
                Type hibernateType = col.getValue().getType();

                // ManyToOne are treated like their identifier type
                if (hibernateType instanceof EntityType)
                {
                    hibernateType = ((EntityType) hibernateType).getIdentifierOrUniqueKeyType(_mapping);

                }

                int type = HibernateTypes.hibernateTypeToType(hibernateType);
                // When hibernateTypeToType returns 0 the SQL type code is used, and with no code
                // either an error item records the Hibernate type, the missing SQL type, the
                // column and the table; the element then keeps no data type from this method.
                if (type == 0)
                {
                    Integer sqlType = col.getSqlTypeCode();
                    if (sqlType != null)
                    {
                        elemNode.setDataType(Types.javaSqlTypeToType(sqlType.intValue()));
                    }
                    else
                    {
                        StatusItemInternal re = _results.addItem(IStatus.ERROR, 1002);

                        re.addDescription(Messages.DatabaseNodeImpl_Type, hibernateType.getName());
                        re.addDescription(Messages.DatabaseNodeImpl_SQLType, sqlType);
                        re.addDescription(Messages.DatabaseNodeImpl_Column, col.getName());
                        re.addDescription(Messages.DatabaseNodeImpl_Table, tableNameFromTable(table));
                    }
                }
                else
                {
                    elemNode.setDataType(type);
                    elemNode.setDataFormat(HibernateTypes.hibernateTypeToDataFormat(hibernateType));
                }
                // Only columns ending up boolean, through either mapping path, are told to emit
                // boolean values.
                if (elemNode.getDataType() == Types.BOOLEAN)
                {
                    // Since databases don' t have full typing support, we
                    // allow true and false to be switched to datatype values
                    // from database values
                    elemNode.emitBooleanValues();
                }

                reader.endElement("", fixedColName, "");
            }

            reader.endElement("", fixedTableName, "");
            reader.endDocument();
        }
        catch (SAXException e)
        {
            // This should never happen because there is no i/o
            Util.impossible(e);
        }
    }

    /**
     * Accepts the node only when it has a name and building the connection URL gives nothing worse
     * than INFO; no connection is opened.
     */
    public boolean validateObject()
    {
        if (getName() == null)
        {
            return false;
        }

        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        DatabaseTypeNode dbTypeNode = (DatabaseTypeNode) getBaseTypeNode();
        dbTypeNode.buildConnectionUrl(this, results);

        // Only problems above severity 1 with building the URL reject the
        // object
        if (results.getOverallSeverity() > IStatus.INFO)
        {
            return false;
        }

        return true;
    }

    /**
     * Loads the configured driver class through a class loader built from the project's classpath
     * entries with this class's loader as parent, creates an instance through its no-argument
     * constructor, registers it with DriverManager and then closes the class loader.
     */
    protected void installDriver(IProject project)
        throws ClassNotFoundException,
            InstantiationException,
            IllegalAccessException,
            SQLException,
            CoreException,
            MalformedURLException,
            URISyntaxException
    {
        ClassLoader cl = ClasspathModel.getClassPathClassLoader(
          project,
          ClasspathModel.getClasspathList(getRuntime(), project),
          getClass().getClassLoader());

        Class cls = cl.loadClass(getDriverClassName());
        Driver d = (Driver) cls.newInstance();
        DriverManager.registerDriver(d);

        ClasspathModel.closeClassLoader(cl);
    }

    /**
     * Checks the connection against the project of this node.
     */
    public boolean validateConnection()
    {
        return validateConnection(getProjectNode());
    }

    /**
     * Builds a configuration and, only when setup gives status OK, opens a session factory and a
     * session with a wait cursor shown and touches one JDBC connection inside doWork. Setup
     * warnings therefore skip the connection attempt but still fail the check. Any Throwable
     * becomes an error item that mentions the URL and this node. Any status worse than OK shows a
     * results dialog and returns false.
     */
    public boolean validateConnection(final IProject project)
    {
        final ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        final RuntimeEditor editor = ((RuntimeEditor) getRuntime().getEditor());

        try
        {
            final Configuration cfg = new Configuration();
            setupConfiguration(cfg, results, true);
            if (results.getOverallSeverity() == IStatus.OK)
            {
                getRuntime().showWaitCursorWhileProgress(new Runnable() {
                    public void run()
                    {
                        try
                        {
                            ClasspathModel.runWithClasspath(getRuntime(), new Runnable() {
                                public void run()
                                {

                                    final SessionFactory sessionFactory = cfg.buildSessionFactory();

                                    final Session session = sessionFactory.openSession();

                                    Work work = new Work() {
                                        public void execute(Connection connection)
                                            throws SQLException
                                        {
                                            // Touch the connection and close it
                                            connection.isClosed();
                                            connection.close();
                                        }
                                    };

                                    // this is really what we want to test. It
                                    // will
                                    // exercise the connection with out
                                    // performing an operation on the database.
                                    session.doWork(work);

                                    session.close();
                                    sessionFactory.close();
                                }
                            }, project);
                        }
                        catch (Throwable e)
                        {
                            StatusItemInternal re = results.addItem(IStatus.ERROR, 1121);
                            re.setException(e);
                            re.setText(Messages.DatabaseNodeImpl_ConnectionURL + cfg.getProperty("hibernate.connection.url")
                                       + Messages.DatabaseNodeImpl_database + DatabaseNodeImpl.this);
                        }
                    }
                }, Messages.DatabaseNodeImpl_ConnectingTo + DatabaseNodeImpl.this);
            }
        }
        catch (Throwable ex)
        {
            StatusItemInternal re = results.addItem(IStatus.ERROR, 1121);
            re.setException(ex);
            re.setText(Messages.DatabaseNodeImpl_database + DatabaseNodeImpl.this);
        }

        if (results.getOverallSeverity() > IStatus.OK)
        {
            editor.showResultsDialog(Messages.DatabaseNodeImpl_ConnectionFailed, results);
            return false;
        }

        return true;
    }

    /**
     * Creates the tables described by another node's structs in this node's database. Files in the
     * other node's "Tables" and "Single Row Tables" folders are paired by index, so both folders
     * must list matching tables in the same order. For each pair it optionally sets the key
     * generation strategy, builds a fresh runtime context, creates the entity from the row
     * element, configures the context's configuration from this node and runs SchemaExport. It
     * returns at the first error; any Exception goes to Util.impossible.
     */
    public ExecutionStatus createDatabaseFrom(DatabaseNode otherDbNode, String identifierGenerationStrategy,
    String genSequence)
    {

        IFolder tablesFolder = otherDbNode.getTablesFolder();
        IFolder singleTablesFolder = otherDbNode.getSingleTablesFolder();

        final ExecutionStatusInternal es = new ExecutionStatusImpl(getRuntime());

        try
        {
            IResource[] members = tablesFolder.members();
            IResource[] singleTableMembers = singleTablesFolder.members();

            for (int i = 0; i < members.length; i++)
            {
                StructNode dbStruct = (StructNode) getRuntime().findMainNode((IFile) members[i]);

                final DatabaseRepNode repNode = (DatabaseRepNode) dbStruct.getRepByType(174);
                final DatabaseRepRuntimeImpl repRuntime = (DatabaseRepRuntimeImpl) repNode.getRepRuntime();

                // singleTablesFolder
                StructNode singleTableStruct = (StructNode) getRuntime().findMainNode((IFile) singleTableMembers[i]);
                final DatabaseRepNode singleTableRep = (DatabaseRepNode) singleTableStruct.getRepByType(174);

                // Use the lower-cased name, since that is what will actually
                // get created
                final String tableName = singleTableRep.getTable().toLowerCase();

                if (identifierGenerationStrategy != null)
                {
                    // The strategy is applied only to tables with exactly one primary key column,
                    // and the single-row struct is saved so the change persists.
                    if (singleTableRep.getPrimaryKey().size() == 1)
                    {
                        singleTableRep.setGenerationStrategy(identifierGenerationStrategy);
                        if (genSequence != null)
                        {
                            singleTableRep.setGenerationSequence(genSequence);
                        }
                        singleTableRep.modified(0);
                        singleTableStruct.uiSave();
                    }
                }

                final DatabaseMainRuntimeContextInternal dbContext = new DatabaseMainRuntimeContextImpl(
                  this,
                  null,
                  es);

                if (es.getOverallSeverity() >= IStatus.ERROR)
                {
                    return es;
                }

                if (dbContext == null)
                {
                    return es;
                }

                final DatabaseIoRuntimeContext ioContext;
                ioContext = new DatabaseIoRuntimeContext();
                ioContext._mainContext = dbContext;
                ioContext._results = es;
                ioContext._table = tableName;
                ioContext._entityName = DatabaseNameFixer.entityNameFromTableName(tableName);
                ioContext._database = this;
                ioContext._rowElem = dbStruct.getRowElem();

                try
                {
                    // We allow conditional elements that are not validated
                    ElemNode.startCondValidateAllow();

                    // The entity is created under the lower-cased table name and the entity name
                    // derived from it, using the row element of the "Tables" struct.
                    repRuntime.createEntity(ioContext, ioContext._entityName, ioContext._table, ioContext._rowElem, null);
                }
                finally
                {
                    ElemNode.endCondValidateAllow();
                }

                if (es.getOverallSeverity() >= IStatus.ERROR)
                {
                    return es;
                }

                // Connection settings are applied to the configuration created by the context
                // after the entity is added, and errors here stop before any schema export.
                setupConfiguration(dbContext.getConfiguration(), es);
                if (es.getOverallSeverity() >= IStatus.ERROR)
                {
                    return es;
                }

                ClasspathModel.runWithClasspath(getRuntime(), new Runnable() {
                    public void run()
                    {
                        // create(true, true) both prints the script and runs it against the
                        // database; it drops the tables before creating them.
                        SchemaExport se = new SchemaExport(dbContext.getConfiguration());
                        se.create(true, true);

                        List<Exception> exceptions = se.getExceptions();
                        for (Exception ex : exceptions)
                        {

                            // Errors whose message contains "drop" or "does not exist" are
                            // skipped, so failures of the drop statements that run before the
                            // create statements do not count as errors.
                            if (ex.getMessage().indexOf("drop") >= 0
                                || ex.getMessage().indexOf("does not exist") >= 0)
                            {
                                // Ignore this exception
                                continue;
                            }

                            StatusItemInternal si = (StatusItemInternal) es.addItem(
                              IStatus.ERROR,
                              1130,
                              ex);
                            si.addDescription(Messages.DatabaseNodeImpl_0, tableName);
                        }
                    }
                }, getProjectNode());
            }
        }
        catch (Exception e)
        {
            Util.impossible(e);
        }
        return es;
    }

    /**
     * Runs an HQL query against the database and returns all result rows. table names a struct in
     * the "Tables" folder, whose database rep sets up the execution context that supplies the
     * session. A configuration error ends the run early and returns an empty list.
     */
    public List executeHqlAsList(final String table, final String hql)
    throws Exception
    {
        final List retList = new ArrayList();

        ClasspathModel.runWithClasspath(getRuntime(), new Runnable() {
            public void run()
            {
                Configuration cfg = new Configuration();
                ExecutionStatusInternal es = new ExecutionStatusImpl(getRuntime());
                setupConfiguration(cfg, es);
                if (es.getOverallSeverity() >= IStatus.ERROR)
                {
                    return;
                }

                StructNode tableStruct = findTableStruct(table);

                MapExecutionContextInternal ec = (MapExecutionContextInternal) ((RuntimeEngine) getRuntime()).getMapExecutionContext();
                MapOrStructRuntimeInternal mapRuntime = new StructExecutionRuntimeImpl((RuntimeEngineInternal) getRuntime(), tableStruct);

                ec.setMapRuntime(mapRuntime);
                DatabaseRepNode dbRep = (DatabaseRepNode) tableStruct.getRepByType(174);
                ((DatabaseRepRuntime) dbRep.getRepRuntime()).setup(ec, tableStruct.getRowElem());
                DatabaseExecContextInternal dbEc = DatabaseSessionFactory.getExecContext(ec);
                Session session = dbEc.getSession(DatabaseNodeImpl.this, ec);

                Query q = session.createQuery(hql);
                List l = q.list();
                retList.addAll(l);
                // The execution context is closed only after the results are copied into the
                // returned list.
                dbEc.close(ec);
            }
        }, getProjectNode());

        return retList;
    }

    /**
     * Runs one SQL statement through a fresh session on its JDBC connection, then closes the
     * session and its session factory, since getHibernateSession builds a new factory on every
     * call. Statement warnings are read but not reported.
     */
    protected void executeStandaloneSqlUpdate(final String sql)
    {
        Session session = (Session) getHibernateSession();
        if (session == null)
        {
            // A configuration failure skips the statement instead of throwing.
            return;
        }
        Work work = new Work() {
            public void execute(Connection connection)
                throws SQLException
            {
                Statement st = connection.createStatement();
                st.executeUpdate(sql);
                st.getWarnings();
            }
        };
        session.doWork(work);

        session.close();
        session.getSessionFactory().close();
    }

    /**
     * Splits the script on semicolons and runs each statement separately; a backslash-escaped
     * semicolon is hidden behind a placeholder before splitting and restored afterwards. Example:
     * "insert into t values ('a\;b'); # note; delete from t" runs the insert with "a;b" and the
     * delete, and skips "# note". A comment starting with "#" ends at the next semicolon, not at
     * the end of the line.
     */
    public void executeScript(final String script)
    throws Exception
    {
        ClasspathModel.runWithClasspath(getRuntime(), new Runnable() {
            public void run()
            {
                // Escape the semi-colon
                String fkString = script.replace("\\;", "QQQ");

                StringTokenizer st = new StringTokenizer(fkString, ";");
                while (st.hasMoreTokens())
                {
                    String statement = st.nextToken().trim();
                    if (StringUtils.isBlank(statement) || statement.startsWith("#"))
                    {
                        continue;
                    }

                    statement = statement.replace("QQQ", ";");
                    System.out.println("executing: " + statement);
                    executeStandaloneSqlUpdate(statement);
                }
            }
        }, getProjectNode());
    }

    /**
     * Builds a new configuration and session factory on each call and returns an open session, or
     * null when configuration reports an error; the caller must close both the session and its
     * factory.
     */
    public Object getHibernateSession()
    {
        Configuration cfg = new Configuration();
        ExecutionStatusInternal es = new ExecutionStatusImpl(getRuntime());
        setupConfiguration(cfg, es);
        if (es.getOverallSeverity() >= IStatus.ERROR)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Error setting up configuration: " + es);
            }
            return null;
        }

        final SessionFactory sessionFactory = cfg.buildSessionFactory();
        return sessionFactory.openSession();
    }

    public String getDatabaseType()
    {
        return _databaseType;
    }

    /**
     * A non-null type hands this node to the type node's setupDatabaseNode; values set afterwards
     * replace anything that call wrote into the same fields, which is why imports set the type
     * before most other fields.
     */
    public void setDatabaseType(String databaseType)
    {
        _databaseType = databaseType;
        if (_databaseType != null)
        {
            ((DatabaseTypeNode) getBaseTypeNode()).setupDatabaseNode(this);
        }
    }

    /**
     * Resolved getters replace exec properties on every call, so the stored value keeps its
     * placeholders.
     */
    public String getNameResolved()
    {
        return RuntimeSupport.replaceExecProperties(getName());
    }

    public String getCatalog()
    {
        return _catalog;
    }

    public String getCatalogResolved()
    {
        return RuntimeSupport.replaceExecProperties(getCatalog());
    }

    public void setCatalog(String catalog)
    {
        _catalog = catalog;
    }

    public String getSchema()
    {
        return _schema;
    }

    public String getSchemaResolved()
    {
        return RuntimeSupport.replaceExecProperties(getSchema());
    }

    public void setSchema(String schema)
    {
        _schema = schema;
    }

    public String getDatabaseName()
    {
        return _databaseName;
    }

    public String getDatabaseNameResolved()
    {
        return RuntimeSupport.replaceExecProperties(getDatabaseName());
    }

    public void setDatabaseName(String databaseName)
    {
        _databaseName = databaseName;
    }

    public String getUserName()
    {
        return _userName;
    }

    public String getUserNameResolved()
    {
        return RuntimeSupport.replaceExecProperties(getUserName());
    }

    public void setUserName(String userName)
    {
        _userName = userName;
    }

    public String getPassword()
    {
        return _password;
    }

    public String getPasswordResolved()
    {
        return RuntimeSupport.replaceExecProperties(getPassword());
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    public String getHostPort()
    {
        return _hostPort;
    }

    public String getHostPortResolved()
    {
        return RuntimeSupport.replaceExecProperties(getHostPort());
    }

    public void setHostPort(String hostPort)
    {
        _hostPort = hostPort;
    }

    public String getUrlPattern()
    {
        return _urlPattern;
    }

    public void setUrlPattern(String urlPattern)
    {
        this._urlPattern = urlPattern;
    }

    public int getDriverType()
    {
        return _driverType;
    }

    public void setDriverType(int type)
    {
        _driverType = type;
    }

    public String getDriverClassName()
    {
        return _driverClassName;
    }
    
    public void setDriverClassName(String name)
    {
        _driverClassName = name;
    }

    public String getXaDataSourceClassName()
    {
        return _xaDataSourceClassName;
    }
    
    public void setXaDataSourceClassName(String name)
    {
        _xaDataSourceClassName = name;
    }

    public String getDataSourceJNDIName()
    {
        return _dataSourceJNDIName;
    }
    
    public void setDataSourceJNDIName(String name)
    {
        _dataSourceJNDIName = name;
    }

    public String getJNDIClass()
    {
        return _jndiClass;
    }
    
    public Map<String, String> getJNDIProperties()
    {
        return _jndiProperties;
    }
    
    public String getJNDIUrl()
    {
        return _jndiUrl;
    }
    
    public void setJNDIClass(String className)
    {
        _jndiClass = className;
    }
    
    public void setJNDIProperties(Map<String, String> properties)
    {
        _jndiProperties  = properties;
    }
    
    public void setJNDIUrl(String url)
    {
        _jndiUrl = url;
    }

    public boolean isC3p0Pooling()
    {
        return _c3p0Pooling;
    }

    public void setC3p0Pooling(boolean c3p0Pooling)
    {
        _c3p0Pooling = c3p0Pooling;
    }

    public String getHibernateDialect()
    {
        return _hibernateDialect;
    }

    public void setHibernateDialect(String dialect)
    {
        _hibernateDialect = dialect;
    }

    public String getHibernateMetadataDialect()
    {
        return _hibernateMetadataDialect;
    }

    public void setHibernateMetadataDialect(String dialect)
    {
        _hibernateMetadataDialect = dialect;
    }

    public int getDefaultPrimaryKeyColumns()
    {
        return _defaultPrimaryKeyColumns;
    }

    public void setDefaultPrimaryKeyColumns(int cols)
    {
        _defaultPrimaryKeyColumns = cols;
    }

    public IFolder getStructDir()
    {
        return _structDir;
    }

    public void setStructDir(IFolder structDir)
    {
        _structDir = structDir;
    }

    /**
     * Looks up a struct file named exactly tableName in the given subfolder of the struct folder;
     * the struct folder must be set.
     */
    public StructNode findDatabaseStruct(
        String structDir,
        String tableName)
    {
        IFile file = _structDir.getFile(structDir + '/' + tableName);
        return (StructNode) getRuntime().findMainNode(file);
    }

    public StructNode findTableStruct(String tableName)
    {
        return findDatabaseStruct("Tables", tableName);
    }

    public StructNode findSingleTableStruct(String tableName)
    {
        return findDatabaseStruct("Single Row Tables", tableName);
    }

    public StructNode findJoinedTableStruct(String tableName)
    {
        return findDatabaseStruct("Joined Tables", tableName);
    }

    public IFolder getSingleTablesFolder()
    {
        return _structDir.getFolder("Single Row Tables");
    }

    public IFolder getTablesFolder()
    {
        return _structDir.getFolder("Tables");
    }

    /**
     * Returns a new list of the fixed table names read by importMetaData, in map order, or an
     * empty list when no metadata has been read.
     */
    public List getAllTables()
    {
        List tables = new ArrayList();
        if (_allTables == null)
        {
            return tables;
        }
        Iterator keys = _allTables.keySet().iterator();
        while (keys.hasNext())
        {
            tables.add(keys.next());
        }
        return tables;
    }

    /**
     * Example: database name "sales", host and port "db1:5432" and user "app" give the type's
     * display name followed by " database: sales (db1:5432) user: app"; a null host and port
     * prints "(null)", and a null type gives an empty prefix.
     */
    public String toString()
    {
        String type = getDatabaseType();
        String ret;
        if (type != null)
        {
            ret = DatabaseTypeNode.getDatabaseNameFromType(type);
        }
        else
        {
            ret = "";
        }

        if (getDatabaseName() != null)
        {
            ret += " database: " + getDatabaseNameResolved();
        }

        ret += " (" + getHostPort() + ")";
        
        if (getUrlPattern() != null)
        {
            ret += " urlPattern: " + getUrlPattern();
        }

        if (getUserName() != null)
        {
            ret += " user: " + getUserNameResolved();
        }

        return ret;
    }

    /**
     * Version written by doExport; doImportProperties reads fields by version, with host, driver
     * and dialect fields from 3 and JNDI and pooling fields from 4.
     */
    private static final int CURRENT_VERSION = 4;

    /**
     * Set by doImportProperties and read by doImportObjects, so properties must be imported before
     * objects.
     */
    private int _version;

    /**
     * Writes every setting under the current version. The struct folder is written as its
     * project-relative path, and the JNDI class, URL and properties only when present; the
     * superclass export follows.
     */
    public void doExport(ImportExportContext context)
    throws IOException
    {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.DATABASE, version);
        if (version >= 1)
        {
            context.exportPropString(getDatabaseType(), "databaseType");
            context.exportPropString(getDatabaseName(), "databaseName");
            context.exportPropString(getUrlPattern(), "urlPattern");
            context.exportPropString(getSchema(), "schema");
            context.exportPropString(getCatalog(), "catalog");
            context.exportPropString(getUserName(), "userName");
            context.exportPropString(getPassword(), "password");
            context.exportPropString(getHostPort(), "hostPort");
            context.exportPropInt(getDriverType(), "driverType");
            context.exportPropString(getDriverClassName(), "driverClassName");
            context.exportPropBoolean(isC3p0Pooling(), "c3p0Pooling");
            context.exportPropString(getXaDataSourceClassName(), "xaDataSourceClassName");
            context.exportPropString(getHibernateDialect(), "hibernateDialect");
            context.exportPropString(getHibernateMetadataDialect(), "hibernateMetadataDialect");
            if (getStructDir() != null)
            {
                context.exportPropString(getStructDir().getProjectRelativePath().toString(), "structDir");
            }
            context.exportPropInt(getDefaultPrimaryKeyColumns(), "defaultPrimaryKeyColumns");
            context.exportPropString(getDataSourceJNDIName(), "dataSourceJNDIName");
            if (getJNDIClass() != null)
            {
                context.exportPropString(getJNDIClass(), "JNDIClass");
            }
            if (getJNDIUrl() != null)
            {
                context.exportPropString(getJNDIUrl(), "JNDIUrl");
            }
            if (getJNDIProperties() != null)
            {
                context.exportMapOfStrings(getJNDIProperties(), "JNDIProperties");
            }
        }
        super.doExport(context);
    }

    /**
     * Reads settings according to the stored version. Versions before 3 have separate host and
     * port: host "db1" with port 5432 becomes "db1:5432", a missing host becomes "localhost", and
     * a port of 0 or less keeps only the host. The type node then sets up the node again and any
     * stored connection parameters are appended to the URL pattern.
     */
    public void doImportProperties(ImportExportContext context)
    throws IOException
    {
        _version = context.importVersion(NodeTypeNumbers.DATABASE, CURRENT_VERSION);
        if (_version >= 1)
        {
            setUrlPattern(context.importPropString("urlPattern"));
            // The URL pattern is set before the type, so it is the value in place when
            // setDatabaseType calls setupDatabaseNode.
            setDatabaseType(context.importPropString("databaseType"));
            setDatabaseName(context.importPropString("databaseName"));
            setSchema(context.importPropString("schema"));
            setCatalog(context.importPropString("catalog"));
            setUserName(context.importPropString("userName"));
            setPassword(context.importPropString("password"));
            setDefaultPrimaryKeyColumns(context.importPropInt("defaultPrimaryKeyColumns"));
        }

        if (_version >= 2)
        {
            String structDirPath = context.importPropString("structDir");
            if (structDirPath != null)
            {
                // The stored project-relative path is resolved against this node's project again.
                setStructDir(getProjectNode().getFolder(structDirPath));
            }
        }

        if (_version >= 3)
        {
            setHostPort(context.importPropString("hostPort"));
            setDriverType(context.importPropInt("driverType"));
            setDriverClassName(context.importPropString("driverClassName"));
            setXaDataSourceClassName(context.importPropString("xaDataSourceClassName"));
            setHibernateDialect(context.importPropString("hibernateDialect"));
            setHibernateMetadataDialect(context.importPropString("hibernateMetadataDialect"));
        }
        else
        {
            String host = context.importPropString("host");
            if (host == null)
                host = "localhost";

            int port = context.importPropInt("port");
            if (port > 0)
            {
                setHostPort(host + ":" + Integer.toString(port));
            }
            else
            {
                setHostPort(host);
            }

            DatabaseTypeNode typeNode = (DatabaseTypeNode) getBaseTypeNode();
            typeNode.setupDatabaseNode(this);
            String connectionParams = context.importPropString("connectionParams");
            if (connectionParams != null)
            {
                setUrlPattern(getUrlPattern() + connectionParams);
            }
        }

        if (_version >= 4)
        {
            setDataSourceJNDIName(context.importPropString("dataSourceJNDIName"));
            setJNDIClass(context.importPropString("JNDIClass"));
            setJNDIUrl(context.importPropString("JNDIUrl"));
            setC3p0Pooling(context.importPropBoolean("c3p0Pooling"));
        }
        
        super.doImportProperties(context);
    }

    /**
     * JNDI properties are read as an object only for version 4 and later, using the version kept
     * by doImportProperties, with a new empty HashMap as the default.
     */
    public void doImportObjects(ImportExportContext context)
    throws IOException
    {
        if (_version >= 4)
        {
            setJNDIProperties(context.importMapOfStrings("JNDIProperties", new HashMap<String, String>()));                    
        }
        
        super.doImportObjects(context);
    }

}
