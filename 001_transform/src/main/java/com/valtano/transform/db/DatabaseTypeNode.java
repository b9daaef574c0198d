/*
 * Holds per-database-type settings in lookup tables keyed by type strings such as ORACLE9 or
 * MYSQL: JDBC URL patterns, driver classes and jars, Hibernate dialects, XA data source classes,
 * field labels and missing-driver messages. The constructor fills every table once.
 * setupDatabaseNode copies a type's defaults onto a DatabaseNode. buildConnectionUrl then checks
 * the node's resolved fields and fills the ${hostPort} and ${databaseName} placeholders through
 * resolveUrl. checkForLibraries probes the class loader for a driver, and getTableExcludeFilters
 * and getSchemaSelection build Hibernate reverse-engineering TableFilter and SchemaSelection
 * objects from the node.
 */
package com.valtano.transform.db;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.hibernate.cfg.reveng.SchemaSelection;
import org.hibernate.cfg.reveng.TableFilter;

public class DatabaseTypeNode extends BaseTypeNode
{
    /**
     * Plain holder of a display title and an optional description for one input field of one
     * database type; setupNameDesciptions passes null for every description.
     */
    public static class NameDescription
    {
        public String _name;
        public String _description;

        public NameDescription(String name, String description)
        {
            _name = name;
            _description = description;
        }
    }

    static public final String DB_PLUGIN = "com.valtano.transform.runtime";

    // Logger for output.
    private static final Log _log = LoggerSupport.makeLogger();

    // Indices of the label kinds
    public static final int LABEL_DATABASE_NAME = 0;
    public static final int LABEL_CATALOG = 1;
    public static final int LABEL_SCHEMA = 2;
    public static final int LABEL_USER_NAME = 3;
    /**
     * LABEL_LAST equals the highest label index, so arrays sized LABEL_LAST + 1 get one slot per
     * label kind; adding a kind needs a new index and a raised LABEL_LAST.
     */
    public static final int LABEL_LAST = 3;

    // Label ranges for each type
    protected Map<String, NameDescription>[] _nameDescs = new Map[LABEL_LAST + 1];

    // Mapping between database types and drivers
    protected Map _driverClasses;
    /**
     * Each of these raw maps is keyed by a database type string, and a type with no entry yields
     * null from get; _driverJars values are either a String or a List of jar names.
     */
    protected Map _driverJars;
    protected Map _dialectClasses;
    protected Map _metadataDialectClasses;
    protected Map _xaDataSourceClasses;
    protected Map _urlPatterns;

    protected String _defaultDbNameTitle = Messages.DatabaseTypeNode_DatabaseName;
    protected String _defaultDbNameDesc = null;
    protected String _defaultCatalogTitle = Messages.DatabaseTypeNode_Catalog;
    protected String _defaultCatalogDesc = null;
    protected String _defaultSchemaTitle = Messages.DatabaseTypeNode_Schema;
    protected String _defaultSchemaDesc = null;
    protected String _defaultUserNameTitle = Messages.DatabaseTypeNode_UserName;
    protected String _defaultUserNameDesc = null;

    protected Map _missingLibraryInstructions;
    
    // Determines if a transaction should be started for a read
    protected Map<String, Boolean> _requiresTransactionOnRead;

    // Jars of the IBM DB2 driver
    protected static final String DB2_JAR = "db2jcc.jar";
    protected static final String DB2_LICENSE_JAR = "db2jcc_license_cu.jar";
    protected static final String DB2_400_390_LICENSE_JAR = "db2jcc_license_cisuz.jar";

    public static final String MYSQL_DRIVER_CLASS = "com.mysql.jdbc.Driver";

    public static final String ORACLE9 = "oracle9";
    public static final String INFORMIX = "informix"; // Not yet active
    public static final String MYSQL = "mysql";
    public static final String MSACCESS = "msaccess";
    public static final String ODBC = "odbc"; // Not yet active
    public static final String DB2 = "db2";
    public static final String DB2_400 = "db2_400";
    public static final String DB2_390 = "db2_390";
    public static final String HSQLDB = "hsqldb";
    public static final String SYBASE = "sybase";
    public static final String SQLSERVER = "sqlserver";
    public static final String POSTGRESQL = "postgresql";

    // Pairs of display name and database type
    public static final Object[] DATABASE_TYPES = {
        "DB2 (experimental)", DB2, 
        "HSQLDB 1.8", HSQLDB, 
        "Microsoft SQL Server", SQLSERVER,
        "MySQL", MYSQL, 
        "Oracle (Version 9 or greater)", ORACLE9,
        "PostgreSQL", POSTGRESQL, 
        "Sybase", SYBASE, 
    };

    /**
     * Both placeholders are swapped by plain String.replace in resolveUrl and buildConnectionUrl,
     * so a pattern must spell them exactly.
     */
    public static final String DATABASENAME_PH = "${databaseName}";
    public static final String HOSTPORT_PH = "${hostPort}";

    /**
     * Order matters here: the missing-library messages call getDriverJar, so _driverJars must be
     * filled before them, and setupNameDesciptions runs last, once the label maps exist.
     */
    public DatabaseTypeNode(AppRuntime runtime, int targetType, String name)
    {
        super(runtime, targetType, name);

        // Name of the driver class
        _driverClasses = new HashMap();

        // Name of the driver jar files
        _driverJars = new HashMap();

        // Name of the Hibernate Dialect class
        _dialectClasses = new HashMap();

        // Name of the Hibernate MetaData Dialect class
        _metadataDialectClasses = new HashMap();

        // Name of the XA Data source class
        _xaDataSourceClasses = new HashMap();

        // Labels for each type

        for (int i = 0; i < _nameDescs.length; i++) {
            // One empty map per label kind, so setupNameDesciptions can put into any index without
            // a null check.
            _nameDescs[i] = new HashMap();
        }

        // URL patterns for each type
        _urlPatterns = new HashMap();
        _urlPatterns.put(DB2, "jdbc:db2://${hostPort}/${databaseName}");
        _urlPatterns.put(DB2_400, "jdbc:db2://${hostPort}/${databaseName}");
        _urlPatterns.put(DB2_390, "jdbc:db2://${hostPort}/${databaseName}");
        _urlPatterns.put(HSQLDB, "jdbc:hsqldb:${databaseName}");
        _urlPatterns.put(ORACLE9, "jdbc:oracle:thin:@//${hostPort}/${databaseName}");
        _urlPatterns.put(INFORMIX, "jdbc:informix-sqli://${hostPort}/${databaseName}");
        // Zero dates are returned as null and BIT/TINYINT(1) are not
        // turned into booleans
        String mysqlParams = "?zeroDateTimeBehavior=convertToNull&transformedBitIsBoolean=false&tinyInt1isBit=false";
        // Extra XA and protocol tracing when debugging
        if (_log.isDebugEnabled())
            mysqlParams += "&logXaCommands=true&traceProtocol=true";

        _urlPatterns.put(MYSQL, "jdbc:mysql://${hostPort}/${databaseName}"
            + mysqlParams);
        _urlPatterns.put(ODBC, "jdbc:odbc:${databaseName}");
        _urlPatterns.put(MSACCESS, "jdbc:access:/${databaseName}");
        // SQL_SERVER_USE_TDS is a compile-time constant declared at the end of the class, so
        // reading it here is fine; switching it changes the SQL Server URL pattern, driver class,
        // jar and XA class together, and the non-TDS pattern has no ${hostPort}.
        _urlPatterns.put(SQLSERVER, SQL_SERVER_USE_TDS ? "jdbc:jtds:sqlserver://${hostPort}/${databaseName}"
                : "jdbc:sqlserver://${databaseName}");
        _urlPatterns.put(SYBASE, "jdbc:jtds:sybase://${hostPort}/${databaseName}");
        _urlPatterns.put(POSTGRESQL, "jdbc:postgresql://${hostPort}/${databaseName}");

        _missingLibraryInstructions = new HashMap();

        _requiresTransactionOnRead = new HashMap<String, Boolean>();

        // ODBC gets no dialect entry, so setupDatabaseNode sets a null dialect for it; MSACCESS
        // uses a dialect class from this project's own package.
        _dialectClasses.put(DB2, "org.hibernate.dialect.DB2Dialect");
        _dialectClasses.put(DB2_400, "org.hibernate.dialect.DB2400Dialect");
        _dialectClasses.put(DB2_390, "org.hibernate.dialect.DB2390Dialect");
        _dialectClasses.put(HSQLDB, "org.hibernate.dialect.HSQLDialect");
        _dialectClasses.put(ORACLE9, "org.hibernate.dialect.Oracle9Dialect");
        _dialectClasses.put(INFORMIX, "org.hibernate.dialect.InformixDialect");
        _dialectClasses.put(SYBASE, "org.hibernate.dialect.SybaseDialect");
        _dialectClasses.put(MYSQL, "org.hibernate.dialect.MySQLDialect");
        _dialectClasses.put(MSACCESS, "com.valtano.transform.db.Access2000Dialect");
        _dialectClasses.put(SQLSERVER, "org.hibernate.dialect.SQLServerDialect");
        _dialectClasses.put(POSTGRESQL, "org.hibernate.dialect.PostgreSQLDialect");

        // Only PostgreSQL and Oracle get a metadata dialect; every other type receives null in
        // setupDatabaseNode.
        _metadataDialectClasses.put(POSTGRESQL,
            "com.valtano.transform.db.PostgresqlMetadataDialect");
        _metadataDialectClasses.put(ORACLE9,
            "org.hibernate.cfg.reveng.dialect.OracleMetaDataDialect");

        // The driver class is needed to initialize the driver.
        _driverClasses.put(DB2, "com.ibm.db2.jcc.DB2Driver");
        // The three DB2 variants share one driver class; they differ in dialect and in the
        // license-jar check done by checkForLibraries.
        _driverClasses.put(DB2_400, "com.ibm.db2.jcc.DB2Driver");
        _driverClasses.put(DB2_390, "com.ibm.db2.jcc.DB2Driver");
        _driverClasses.put(HSQLDB, "org.hsqldb.jdbcDriver");
        _driverClasses.put(ORACLE9, "oracle.jdbc.OracleDriver");
        _driverClasses.put(MYSQL, MYSQL_DRIVER_CLASS);
        _driverClasses.put(ODBC, "sun.jdbc.odbc.JdbcOdbcDriver");
        _driverClasses.put(MSACCESS, "com.hxtt.sql.access.AccessDriver");
        _driverClasses.put(SQLSERVER, SQL_SERVER_USE_TDS ? "net.sourceforge.jtds.jdbc.Driver"
                : "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        _driverClasses.put(SYBASE, "net.sourceforge.jtds.jdbc.Driver");
        _driverClasses.put(POSTGRESQL, "org.postgresql.Driver");

        // Either a single jar name or a list of jar names
        _driverJars.put(MYSQL, "mysql-connector-java-5.1.30-bin.jar");
        _driverJars.put(ORACLE9, "ojdbc6.jar");
        _driverJars.put(POSTGRESQL, "postgresql-9.2-1003.jdbc3.jar");
        _driverJars.put(SQLSERVER, SQL_SERVER_USE_TDS ? "jtds-1.2.5.jar"
                : "sqljdbc.jar");
        _driverJars.put(SYBASE, "jconn3.jar");
        _driverJars.put(HSQLDB, "hsqldb.jar");

        // DB2 is the only type whose jar entry is a List; DB2_400 and DB2_390 have no jar entry at
        // all.
        List db2List = new ArrayList();
        db2List.add(DB2_JAR);
        db2List.add(DB2_LICENSE_JAR);
        db2List.add(DB2_400_390_LICENSE_JAR);
        _driverJars.put(DB2, db2List);

        // Types not given an entry here, such as HSQLDB or MSACCESS, get a null XA data source
        // class in setupDatabaseNode.
        _xaDataSourceClasses.put(DB2, "com.ibm.db2.jcc.DB2XADataSource");

        _xaDataSourceClasses.put(MYSQL,
            "com.mysql.jdbc.jdbc2.optional.MysqlXADataSource");

        _xaDataSourceClasses.put(ORACLE9,
            "oracle.jdbc.xa.client.OracleXADataSource");

        _xaDataSourceClasses.put(SQLSERVER, SQL_SERVER_USE_TDS ? "com.microsoft.sqlserver.jdbc.SQLServerXADataSource"
                : "com.microsoft.sqlserver.jdbc.SQLServerDataSource");

        _xaDataSourceClasses.put(SYBASE, "net.sourceforge.jtds.jdbcx.JtdsDataSource");
        _xaDataSourceClasses.put(POSTGRESQL, "org.postgresql.xa.PGXADataSource");

        // These are used if someone tries to pick this database type and
        // doesn't have it set up
        _missingLibraryInstructions.put(DB2_400,
            NLS.bind(Messages.DatabaseTypeNode_DB2License,
                DB2_400_390_LICENSE_JAR));
        // DB2_390 reuses the very message built for DB2_400, since both hinge on the same license
        // jar.
        _missingLibraryInstructions.put(DB2_390,
            _missingLibraryInstructions.get(DB2_400));
        // These are created dynamically so we know the name of the correct jar

        _missingLibraryInstructions.put(MYSQL,
            NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDriverJar(MYSQL)));
        _missingLibraryInstructions.put(ORACLE9,
            NLS.bind(Messages.DatabaseTypeNode_RequiresDriver,
                getDriverJar(ORACLE9)));
        // The DB2 jars are named directly because getDriverJar(DB2) returns the three-element
        // List; the license jar for 400/390 is left out of this message.
        _missingLibraryInstructions.put(DB2, NLS.bind(
            Messages.DatabaseTypeNode_RequiresDriver, DB2_JAR, DB2_LICENSE_JAR));
        _missingLibraryInstructions.put(SQLSERVER,
            NLS.bind(Messages.DatabaseTypeNode_RequiresDriver,
                getDriverJar(SQLSERVER)));

        // Only PostgreSQL is marked; for any other type the map returns null rather than false.
        _requiresTransactionOnRead.put(POSTGRESQL, true);

        // Called from the constructor, so an override in a subclass runs before that subclass's
        // own field initializers.
        setupNameDesciptions();
    }

    /**
     * Fills only the database-name, user-name and schema label kinds; nothing goes under
     * LABEL_CATALOG, so catalog lookups through getNameDescription return null, as do all lookups
     * for types absent here such as DB2_400 or MSACCESS.
     */
    protected void setupNameDesciptions()
    {
        _nameDescs[LABEL_DATABASE_NAME].put(DB2, new NameDescription(
            Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(DB2, new NameDescription(
            Messages.DatabaseTypeNode_InstanceUserName, null));
        _nameDescs[LABEL_DATABASE_NAME].put(HSQLDB, new NameDescription(
            Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(HSQLDB, new NameDescription(
            Messages.DatabaseTypeNode_UserName, null));
        _nameDescs[LABEL_DATABASE_NAME].put(MYSQL, new NameDescription(
            Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(MYSQL, new NameDescription(
            Messages.DatabaseTypeNode_UserName, null));
        // Oracle labels the database name as an instance id and the user as the schema user, in
        // line with getSchemaSelection using the user name as the schema.
        _nameDescs[LABEL_DATABASE_NAME].put(ORACLE9, new NameDescription(
            Messages.DatabaseTypeNode_InstanceId, null));
        _nameDescs[LABEL_USER_NAME].put(ORACLE9, new NameDescription(
            Messages.DatabaseTypeNode_SchemaUserName, null));

        _nameDescs[LABEL_DATABASE_NAME].put(POSTGRESQL, new NameDescription(
            Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(POSTGRESQL, new NameDescription(
            Messages.DatabaseTypeNode_UserName, null));
        // Sybase and SQL Server use the schema field for the 'owner/user'
        // even though it's called differently
        _nameDescs[LABEL_SCHEMA].put(SQLSERVER, new NameDescription(
            Messages.DatabaseTypeNode_Schema, null));
        _nameDescs[LABEL_DATABASE_NAME].put(SQLSERVER, new NameDescription(
            Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(SQLSERVER, new NameDescription(
            Messages.DatabaseTypeNode_UserName, null));

        // Sybase and SQL Server use the schema field for the 'owner/user'
        _nameDescs[LABEL_SCHEMA].put(SYBASE, new NameDescription(
            Messages.DatabaseTypeNode_Schema, null));
        _nameDescs[LABEL_DATABASE_NAME].put(SYBASE, new NameDescription(
            Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(SYBASE, new NameDescription(
            Messages.DatabaseTypeNode_UserName, null));
    }

    public IContainer getStructDirFromStruct(StructNode structNode)
    {
        // Goes two container levels up from the struct's resource.
        return structNode.getResource().getParent().getParent();
    }

    protected String getDriverClass(String databaseType)
    {
        return (String)_driverClasses.get(databaseType);
    }

    /**
     * May return a String, a List of jar names (DB2) or null, so callers must check which they
     * got.
     */
    public Object getDriverJar(String databaseType)
    {
        return _driverJars.get(databaseType);
    }

    public NameDescription getNameDescription(int type, String databaseType)
    {
        // type must be one of the LABEL_ indices 0..LABEL_LAST, otherwise the array access throws;
        // a database type with no entry gives null.
        return _nameDescs[type].get(databaseType);
    }

    protected String getDefaultUrlPattern(String databaseType)
    {
        String urlPattern = (String)_urlPatterns.get(databaseType);
        // Unknown types give "" rather than null so callers can still call replace on the pattern.
        if (urlPattern == null) {
            return "";
        }
        return urlPattern;
    }

    public String getMissingLibraryInstructions(String databaseType)
    {
        // Null when no message is registered, e.g. for HSQLDB, POSTGRESQL or SYBASE.
        return (String)_missingLibraryInstructions.get(databaseType);
    }

    public static String getDatabaseTypeByIndex(int index)
    {
        // Types sit at the odd positions of the name/type pairs: index 0 gives DB2, index 4 gives
        // ORACLE9, and index 7 or more falls outside the 14-element array.
        return (String)DATABASE_TYPES[index * 2 + 1];
    }

    public String getDefaultDatabaseType()
    {
        return ORACLE9;
    }

    public static String getDatabaseNameFromType(String typeName)
    {
        if (typeName == null) {
            return null;
        }

        // Steps through the pairs comparing the type at i + 1 and returning the display name at i;
        // types missing from DATABASE_TYPES, such as DB2_400, MSACCESS or ODBC, fall through to
        // Util.impossible.
        for (int i = 0; i < DATABASE_TYPES.length; i += 2) {
            if (typeName.equals(DATABASE_TYPES[i + 1])) {
                return (String)DATABASE_TYPES[i];
            }
        }

        Util.impossible("Database type not found: " + typeName);
        // Reached only if Util.impossible returns.
        return null;
    }

    public static boolean isOracle(String databaseType)
    {
        // These predicates call equals on the argument, so a null database type throws
        // NullPointerException.
        return (databaseType.equals(DatabaseTypeNode.ORACLE9));
    }

    public static boolean isSybaseSqlServer(String databaseType)
    {
        return (databaseType.equals(SYBASE) || databaseType.equals(SQLSERVER));
    }

    public static boolean isDb2(String databaseType)
    {
        return (databaseType.equals(DB2) || databaseType.equals(DB2_400) 
        || databaseType.equals(DB2_390));
    }

    // Some schemas behave as if there is no schema - anything in the schema
    // field is ignored by the DBMS. For these products we ignore the schema
    // field when computing names and also to ignore where building tuple
    // queries.
    public static boolean isIgnoreSchema(String databaseType)
    {
        return (databaseType.equals(HSQLDB) || isOracle(databaseType));
    }

    public boolean checkForLibraries(DatabaseNode dbNode)
    {
        return checkForLibraries(dbNode.getDatabaseType());
    }

    public boolean checkForLibraries(String databaseType)
    {
        // DB2_400 and DB2_390 are checked by finding the license jar by name as a class-loader
        // resource; every other type is checked by loading its driver class, and a failed load
        // yields false.
        if (databaseType.equals(DB2_400) || databaseType.equals(DB2_390)) {
            // Use this as the license jar for both 400 and 390
            if (getClass().getClassLoader().getResource(DB2_400_390_LICENSE_JAR) == null) {
                return false;
            }
        } else {
            try {
                getClass().getClassLoader().loadClass(getDriverClass(databaseType));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return true;
    }

    // Setup the defaults that are contingent upon the database type
    public void setupDatabaseNode(DatabaseNode dbNode)
    {
        // Overwrites the node's URL pattern, driver, XA data source and both dialects with this
        // type's defaults, dropping earlier values; a missing entry sets null, except the URL
        // pattern, which falls back to "".
        String databaseType = dbNode.getDatabaseType();

        dbNode.setUrlPattern(getDefaultUrlPattern(databaseType));
        dbNode.setDriverClassName((String)_driverClasses.get(databaseType));
        dbNode.setXaDataSourceClassName((String)_xaDataSourceClasses.get(databaseType));
        dbNode.setHibernateDialect((String)_dialectClasses.get(databaseType));
        dbNode.setHibernateMetadataDialect((String)_metadataDialectClasses.get(databaseType));
        
    }

    // Build the connection url. If any values are wrong in the node, return
    // null, and message in results.
    String buildConnectionUrl(DatabaseNode dbNode, ExecutionStatusInternal results)
    {
        // Checks run in this order and stop at the first failure, adding one error item to results
        // and returning null: missing type, empty resolved database name, empty resolved user name
        // (HSQLDB exempt), then for Oracle an empty password, which is read unresolved.
        String databaseType = dbNode.getDatabaseType();

        String url = null;
        if (databaseType == null) {
            results.addItem(IStatus.ERROR, 1109);
            return null;
        }
        if (StringUtils.isEmpty(dbNode.getDatabaseNameResolved())) {
            results.addItem(IStatus.ERROR, 1108);
            return null;

        }

        if (!databaseType.equals(HSQLDB)) {
            if (StringUtils.isEmpty(dbNode.getUserNameResolved())) {
                results.addItem(IStatus.ERROR, 1110);
                return null;
            }
        }

        if (isOracle(databaseType)) {
            if (StringUtils.isEmpty(dbNode.getPassword())) {
                results.addItem(IStatus.ERROR, 1111);
                return null;
            }
        }

        // A pattern set on the node wins; only null falls back to the default, so an empty pattern
        // on the node is kept and comes back as "".
        String urlPattern = dbNode.getUrlPattern() == null ? 
            getDefaultUrlPattern(databaseType) : dbNode.getUrlPattern();

        if (databaseType.equals(HSQLDB)) {
            // For HSQLDB if we have an host/port, then that means we a
            // client server mode, the port is the binding address. If not
            // then, we use this to connect (this means a file based database)
            if (!StringUtils.isEmpty(dbNode.getHostPortResolved())) {
                url = urlPattern.replace(DATABASENAME_PH, "hsql://" + dbNode.getHostPortResolved());
            } else {
               url = resolveUrl(urlPattern, dbNode);
            }

        } else {
            url = resolveUrl(urlPattern, dbNode);
        }

        return url;
    }

    public static String resolveUrl(String urlPattern, DatabaseNode dbNode)
    {
        // Null and empty patterns come back unchanged; otherwise both placeholders take the
        // resolved values, or "" when those are empty.
        if (urlPattern == null || urlPattern.length() == 0) {
            return urlPattern;
        }

        String url = urlPattern.replace(HOSTPORT_PH,
            StringUtils.isEmpty(dbNode.getHostPortResolved()) ? "" : dbNode.getHostPortResolved());
        url = url.replace(DATABASENAME_PH,
            StringUtils.isEmpty(dbNode.getDatabaseNameResolved()) ? "" : dbNode.getDatabaseNameResolved());

        // If last char is '/' or ':', cut it off
        if (url.charAt(url.length() - 1) == '/'
                || url.charAt(url.length() - 1) == ':') {
            return url.substring(0, url.length() - 1);
        }

        return url;
    }

    // Return a list of TableFilters that can be used to exclude
    // tables from consideration.
    List<TableFilter> getTableExcludeFilters(DatabaseNode dbNode)
    {
        // Types other than Oracle and Sybase/SQL Server get an empty list; every filter built has
        // exclude set, so matching tables are removed.
        List<TableFilter> list = new ArrayList<TableFilter>();
        TableFilter tableFilter = null;
        String databaseType = dbNode.getDatabaseType();

        if (isOracle(databaseType)) {
            tableFilter = new TableFilter();
            tableFilter.setMatchName("_.*");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            tableFilter = new TableFilter();
            tableFilter.setMatchName(".*_");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            tableFilter = new TableFilter();
            tableFilter.setMatchName("BIN$.*");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            tableFilter = new TableFilter();
            tableFilter.setMatchName("APP_USER");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            tableFilter = new TableFilter();
            tableFilter.setMatchName("USER_ROLE");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            tableFilter = new TableFilter();
            tableFilter.setMatchName("ROLE");
            tableFilter.setExclude(true);
            list.add(tableFilter);
        } else if (isSybaseSqlServer(databaseType)) {
            // Unlike the Oracle filters, this one is limited to schema dbo, so sys-prefixed tables
            // in other schemas are kept.
            tableFilter = new TableFilter();
            tableFilter.setMatchName("sys.*");
            tableFilter.setMatchSchema("dbo");
            tableFilter.setExclude(true);
            list.add(tableFilter);
        }

        return list;
    }

    // Build the schema selection used when reading the database metadata.
    SchemaSelection getSchemaSelection(DatabaseNode dbNode)
    {
        SchemaSelection schemaSelection = new SchemaSelection();

        // A resolved schema always wins; only when it is empty is the Oracle user name used, and
        // other types then get no schema match.
        if (!StringUtils.isEmpty(dbNode.getSchemaResolved())) {
            schemaSelection.setMatchSchema(dbNode.getSchemaResolved());
        } else {

            String databaseType = dbNode.getDatabaseType();

            // If it's Oracle, the schema to match is the userName, always
            // match uppercase.
            if (isOracle(databaseType)
                    && !StringUtils.isEmpty(dbNode.getUserNameResolved())) {
                // Upper-cased because Oracle stores unquoted names in upper case; "scott admin"
                // becomes "SCOTT ADMIN" and then "SCOTT" below, while a leading space (index 0) is
                // not cut.
                String userName = dbNode.getUserNameResolved().toUpperCase();

                // If the user name has a space in it, just take the
                // part up to the space.
                if (userName.indexOf(' ') > 0) {
                    userName = userName.substring(0, userName.indexOf(' '));
                }
                schemaSelection.setMatchSchema(userName);
            }
        }

        // The catalog is matched apart from the schema branch, and only when non-empty.
        if (!StringUtils.isEmpty(dbNode.getCatalogResolved())) {
            schemaSelection.setMatchCatalog(dbNode.getCatalogResolved());
        }

        return schemaSelection;
    }

    // Constants for the approaches of connecting to SQL Server
    private static final boolean SQL_SERVER_USE_TDS = true;
}
