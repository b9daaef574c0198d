package com.valtano.transform.db;

import com.valtano.base.BaseMainNode;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.rep.db.DatabaseRepNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.transform.runtime.api.ExecutionStatus;

/**
 * Node that represents the database
 */
public interface DatabaseNode extends BaseMainNode {

    /**
     * Property keys for this node's settings. Each string value should match its field's accessor
     * name, so renaming a value breaks any lookup that uses it.
     */
    public static final String DATABASETYPE = "databaseType";
    public static final String DATABASENAME = "databaseName";
    public static final String USERNAME = "userName";
    public static final String PASSWORD = "password";
    public static final String HOSTPORT = "hostPort";
    public static final String SCHEMA = "schema";
    public static final String CATALOG = "catalog";
    public static final String URLPATTERN = "urlPattern";
    public static final String DRIVERTYPE = "driverType";
    public static final String DRIVERCLASSNAME = "driverClassName";
    public static final String C3P0POOLING = "c3p0Pooling";
    public static final String XADATASOURCECLASSNAME = "xaDataSourceClassName";
    public static final String HIBERNATEDIALECT = "hibernateDialect";
    public static final String HIBERNATEMETADATADIALECT = "hibernateMetadataDialect";
    public static final String DATASOURCEJNDINAME = "dataSourceJNDIName";
    public static final String JNDICLASS = "JNDIClass";
    public static final String JNDIURL = "JNDIUrl";
    public static final String JNDIPROPERTIES = "JNDIProperties";
    public static final String DEFAULTPRIMARYKEYCOLUMNS = "defaultPrimaryKeyColumns";
    public static final String STRUCTDIR = "structDir";

    /** Name of the folder containing the tables for import in structure **/
    public static final String DIR_ROW_TABLES = "Tables";

    /** Name of the folder containing the tables in structure **/
    public static final String DIR_JOINED_TABLES = "Joined Tables";
    /** Name of the folder containing the tables in structure **/
    public static final String DIR_SINGLE_TABLES = "Single Row Tables";

    /** Values for driver type **/
    public static final int DRIVER_TYPE_MANAGER = 0;
    /**
     * Stored by setDriverType and listed in DRIVER_TYPES as well.
     */
    public static final int DRIVER_TYPE_DATASOURCE = 1;

    /**
     * Alternating label/value pairs, where the values mirror DRIVER_TYPE_MANAGER (0) and
     * DRIVER_TYPE_DATASOURCE (1). Keep both lists in step when a driver type is added.
     */
    public static final Object[] DRIVER_TYPES = { Messages.DatabaseNode_DriverManager, 0,
            Messages.DatabaseNode_DataSource, 1 };

    /**
     * Negative sentinel for getDefaultPrimaryKeyColumns, kept apart from any real column count of
     * zero or more.
     */
    public static final int DEFAULT_PK_COLS_ALL = -1;

    /**
     * Call this by Eclipse to import all of the databases into the rump tree,
     * as a child of the root node
     */

    public void importAllMetaData(IProgressMonitor pmonitor,
                                  IContainer         iimportRoot,
                                  TreeActionComposite table,
                                  ExecutionStatusInternal      executionStatus);

    /**
     * Import database metadata into the struct tree.
     */

    void importMetaData(IProgressMonitor    pmonitor,
                               ExecutionStatusInternal executionStatus);

    /**
     * Sets up a struct directory and copies template stuff (functions and
     * joins).
     */
    public void setupStructDir(IContainer importRoot, TreeActionComposite table);

    /**
     * Imports the tables that were queued with addTableToImport.
     */
    public void importTables();

    /**
     * Lists the table names the database offers for import.
     */
    public List<String> getAllTables();

    /**
     * Discards previously imported metadata so that the next import starts over.
     */
    public void resetImportedMetadata();

    /**
     * Queues a table name for the next importTables call. The name may be schema-qualified, as
     * built by DatabaseNameFixer.tableNameFromTable.
     */
    public void addTableToImport(String tableName);

    /**
     * Interface must be correctly established
     */
    public void setupConfiguration(Object configClz, ExecutionStatusInternal executionStatus);

    /**
     * Validate the users connection with the user information filled
     */

    public boolean validateConnection();

    /**
     * If there is a db node in the struct tree associated with this db, send
     * back a message on any errors.
     */
    public boolean validateConnection(IProject project);

    /**
     * Validates the internal information within this
     */
    public boolean validateObject();

    /**
     * Create a database from the given database node.
     */
    public ExecutionStatus createDatabaseFrom(DatabaseNode structureDb,
                                              String schema,
                                              String catalog);

    /**
     * Execute an HQL statement.
     */
    public List executeHqlAsList(String query, String type) throws Exception;

    /**
     * Execute a script.
     */
    public void executeScript(String script) throws Exception;

    /**
     * Returns a Hibernate Session object. Cast if you must.
     */
    Object getHibernateSession();


    /**
     * Name with project properties resolved, like the other *Resolved getters. The plain getters
     * return the raw, unresolved text.
     */
    public String getNameResolved();

    /**
     * @return the catalog
     */
    public String getCatalog();

    /**
     * @return the catalog with the project properties resolved
     */
    public String getCatalogResolved();

    /**
     * @param catalog the catalog to set
     */
    public void setCatalog(String catalog);

    /**
     * @return the schema
     */
    public String getSchema();

    /**
     * @return the schema with project properties resolved
     */
    public String getSchemaResolved();
    
    /**
     * @param schema the schema to set
     */
    public void setSchema(String schema);

    /**
     * @return the databaseName
     */
    public String getDatabaseName();

    /**
     * @return the databaseName with project properties resolved
     */
    public String getDatabaseNameResolved();
    
    /**
     * @param databaseName the databaseName to set
     */
    public void setDatabaseName(String databaseName);

    /**
     * @return the urlPattern
     */
    public String getUrlPattern();

    /**
     * @param urlPattern the urlPattern to set
     */
    public void setUrlPattern(String urlPattern);

    /**
     * @return the databaseType
     */
    public String getDatabaseType();

    /**
     * @param databaseType the databaseType to set
     */
    public void setDatabaseType(String databaseType);

    /**
     * @return the userName
     */
    @Override
    public String getUserName();

    /**
     * @return the userName with project properties resolved
     */
    public String getUserNameResolved();
    
    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName);

    /**
     * @return the password
     */
    public String getPassword();

    /**
     * @return the password with project properties resolved
     */
    public String getPasswordResolved();
    
    /**
     * @param password the password to set
     */
    public void setPassword(String password);

    /**
     * @return the hostPort
     */
    public String getHostPort();

    /**
     * @return the hostPort with project properties resolved
     */
    public String getHostPortResolved();
    
    /**
     * @param hostPort the hostPort to set
     */
    public void setHostPort(String hostPort);

    /**
     * @return the driverType
     */
    public int getDriverType();

    /**
     * @param driverType the driverType to set
     */
    public void setDriverType(int driverType);

    /**
     * @return the driverClassName
     */
    public String getDriverClassName();

    /**
     * @param driverClassName the driverClassName to set
     */
    public void setDriverClassName(String driverClassName);

    /**
     * Class name of the XA data source. It is stored under the XADATASOURCECLASSNAME key.
     */
    public String getXaDataSourceClassName();

    public void setXaDataSourceClassName(String xaDataSourceClassName);

    /**
     * Dialect used for normal Hibernate sessions, kept apart from the metadata dialect.
     */
    public String getHibernateDialect();

    public void setHibernateDialect(String hibernateDialect);

    /**
     * Dialect used while reading metadata. It can differ from the session dialect.
     */
    public String getHibernateMetadataDialect();

    public void setHibernateMetadataDialect(String hibernateMetadataDialect);

    /**
     * @return the defaultPrimaryKeyColumns
     */
    public int getDefaultPrimaryKeyColumns();

    /**
     * @param defaultPrimaryKeyColumns the defaultPrimaryKeyColumns to set
     */
    public void setDefaultPrimaryKeyColumns(int defaultPrimaryKeyColumns);

    /**
     * @return the structDir
     */
    public IFolder getStructDir();

    /**
     * Set the structDir
     */
    public void setStructDir(IFolder structDir);

    /**
     * Find a struct in the struct for a database of the specified name
     */
    public StructNode findDatabaseStruct(String databaseName, String schemaName);

    /**
     * Find an appropriate table based on the table name.
     */
    public StructNode findTableStruct(String tableName);

    /**
     * Looks only under the Single Row Tables folder, whereas findTableStruct is not limited to one
     * folder.
     */
    public StructNode findSingleTableStruct(String findTableName);

    /**
     * Looks only among joined-table structs in the Joined Tables folder.
     */
    public StructNode findJoinedTableStruct(String findTableName);

    /**
     * Folder named by DIR_SINGLE_TABLES.
     */
    public IFolder getSingleTablesFolder();

    /**
     * Folder named by DIR_ROW_TABLES.
     */
    public IFolder getTablesFolder();

    /**
     * Set up a combined join struct from the component parts
     */
    public ElemNode setupCombinedJoinStruct(StructNode leftStruct,
                                            StructNode rightStruct,
                                            StructNode joinStruct);

    /**
     * Create a new element that represents a join.
     */
    public ElemNode createJoinElem(ElemNode elemParent, String joinName, StructNode mergedJoinStruct);

    /**
     * Setup a join function between the join element, and the left and right
     * elements.
     */
    public ExprNode setupJoinFunc(ElemNode currentLeftElem,
                                  ElemNode currentRightElem,
                                  ElemNode joinElem);

    /**
     * Set up a join function based on the join keys
     */

    public ExprNode setupJoinFunc(ElemNode   joinElemLeft,
                                  ElemNode[] joinKeysLeft,
                                  ElemNode[] joinKeysRight);

    /**
     * Marks the given elements as primary keys of parentElem for the representation rep.
     */
    public void setPrimaryKeys(DatabaseRepNode rep, ElemNode parentElem, ElemNode[] primaryKeys);

    /**
     * Name of the data source JNDI name (when used)
     */
    public String getDataSourceJNDIName();

    /**
     * If present, use for data source lookup
     */
    public void setDataSourceJNDIName(String dataSourceJndiName);

    /**
     * Class, URL and properties used when the data source is looked up through JNDI.
     */
    public String getJNDIClass();

    public void setJNDIClass(String jndiClass);

    public String getJNDIUrl();

    public void setJNDIUrl(String jndiUrl);

    /**
     * Extra JNDI environment entries as key/value strings.
     */
    public Map<String, String> getJNDIProperties();

    public void setJNDIProperties(Map<String, String> jndiProperties);
    
    /**
     * Chooses c3p0 connection pooling and is stored under the C3P0POOLING key.
     */
    public boolean isC3p0Pooling();

    public void setC3p0Pooling(boolean c3p0Pooling);
}
