package com.valtano.transform.rep.db;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.db.DatabaseNameFixer;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.db.DatabaseNodeHelper;
import com.valtano.transform.db.HibernateTypes;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.func.functions.DatabaseJoinNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoDatabaseRuntime;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeImpl;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.osgi.util.NLS;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.DependantValue;
import org.hibernate.mapping.KeyValue;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.OneToMany;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.type.Type;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DatabaseRepRuntimeImpl extends RepRuntimeImpl implements DatabaseRepRuntime
{
	private static final Log _log = LoggerSupport.makeLogger();
 
    // Name of the temporary column in Hibernate if a composite PK is used
    static final String COMP_ID_PRIMARY_KEY = "__osdt_primaryKey";
    
    protected DatabaseNode          _database;
    protected String                _table;

    /** 
     * Primary key string(s). Only set if this is a single table rep (multi table
     * reps get this information from the single table reps they contain).
     */ 
    protected List					_primaryKey;

	protected String _generationStrategy;
	protected String _generationSequence;
	protected String _generationColumn;

    /**
     * True if this is not a multi table rep
     */
    protected boolean _singleTableRep;

    /**
     * If this database is using a composite primary key, the set of names
     * inside the composite primary key. This is *only* set in actual single
     * table reps, not in multi-table reps.
     */
    protected Set                   _compositePrimaryKeySet;

    public DatabaseRepRuntimeImpl(BaseTypeNode repType)
    {
        super(repType);
    	// The rep type is replaced by type 174 looked up from the given type.
    	setRepType(repType != null ? (RepTypeNode)repType.findType(174) : null);
    }

    public boolean isSupportsDocuments()
    {
        return false;
    }

    public boolean isRequiresSource()
    {
        return false;
    }
    
    public boolean isOutputOnlyVisibleElements() 
    { 
        return true; 
    }
    
    public boolean isAllowsImplicit(RepRuntime enclosingRep)
    {
        // Implicit use is allowed only inside another database rep.
        if (enclosingRep instanceof DatabaseRepRuntimeImpl) {
            return true;
        }
        else {
            return false;
        }
    }

    public RepRuntime getPreferredImplicitRep(StructNode structNode)
    {
        if (isSingleTableRep()) {
            return this;
        }
        
        
        // A multi-table rep defers to the single-table struct's own rep, searching for such a
        // struct if needed; null means no table can be found.
        if (DatabaseNodeHelper.isSingleTableStruct(structNode)) {
            RepNode repNode = structNode.getRepByType(174);
            if (repNode == null) {
                return null;
            }
            return repNode.getRepRuntime();
        }
        structNode = DatabaseNodeHelper.findSingleTableStruct(getRuntime(), structNode);
        if (structNode == null) {
        	// If we can't find one just return null, this probably means
        	// that the requested struct has no fields and therefore cannot be
        	// mapped to a table
            return null;
        }
        return getPreferredImplicitRep(structNode);
    }

    public String getNamespaceUri()
    {
        return "urn:valtano:rep:db";
    }
    
    /**
     * Get an XMLReader for reading this representation of data.
     */
    public XMLReader getReader(ExecutionStatusInternal results,
        MapExecutionContextInternal ec,
        IoRuntime ioRuntime,
        RuntimeElemNode rootElem)
        throws SAXException
    {        
        return new DatabaseReader(this, ioRuntime, 
        							ec,
                                    (DatabaseIoRuntimeContext)ioRuntime.getExtraStupidContextObject());
    }

    /**
     * If output showing, show in plain XML, otherwise write to the database
     * using the root elem.
     */
    public Serializer getWriter(
        Properties outputProps,
        MapExecutionContextInternal ec,
        IoRuntime ioRuntime,
        RuntimeElemNode rootElem)
    {
        if (ec.isShowOutput()) {
            return XmlRepRuntimeImpl.getDefaultWriter(outputProps, ec);
        }
        return new DatabaseWriter(
        	this, ioRuntime,
            ec, rootElem,
            (DatabaseIoRuntimeContext)ioRuntime.getExtraStupidContextObject());
    }

    /**
     * Database writer always requires the root elem.
     */
    public boolean isNeedsRootElem()
    {
        return true;
    }

    public boolean isSingleTableRep()
    {
        return _singleTableRep;
    }

    public void setSingleTableRep(boolean actualTable)
    {
         _singleTableRep = actualTable;
    }
    
    public void setup(MapExecutionContextInternal ec, RuntimeElemNode elemNode)
    {
        IoRuntime ioRuntime = new IoReadRuntimeImpl();
        setup(ec, null, elemNode, ioRuntime);
    }

    public void setup(ExecutionStatusInternal es,
        MapOrStructRuntimeInternal mapRuntime,
        StructNode singleTableStruct,
        DatabaseColumnBaseNode colNode,
        ExprNode exprNode,
        ExprNode userFuncExpr)
    {
        // This is used by the DatabaseColumnBaseNode functions to setup
        // their database elements
        String tableName = colNode.getTable(exprNode, userFuncExpr);
        String entityName = DatabaseNameFixer.entityNameFromTableName(tableName);
        
        // Create the entity with the given table and entity name, the root
        // element for the rep is used as the rowElem
        setupCreateEntity(es, mapRuntime,
            singleTableStruct.getRootElem(), // rootElem
            singleTableStruct.getRootElem(), // rowElem
            entityName,
            tableName,
            null); // ioContext        
    }

    /**
     * Register information needed to read and write this elemNode and its
     * children. Also registers information about how the reading and writing
     * of this element is done via the ioNode, which can be null.
     */
    public void setup(MapExecutionContextInternal ec, 
        ExprNode ioExpr, RuntimeElemNode elemNode, IoRuntime ioRuntime)
    {
        // Check and setup the database resources
        setup(ec.getExecutionStatusInternal(), ec.getMapRuntime(),
            ioExpr, elemNode, ioRuntime);
    }
    
    protected void setup(ExecutionStatusInternal es,
        MapOrStructRuntimeInternal mapRuntime, 
        ExprNode ioExpr, RuntimeElemNode elemNode,
        IoRuntime ioRuntime)
    {
        String tableName;
        
        // The inherited struct name, if present, names the table in preference to the struct's own
        // name.
        if (elemNode.getInheritsFromUserName() != null) {
            tableName = elemNode.getInheritsFromUserName();
        }
        else {
            tableName = elemNode.getStructUserName();
        }
        
        if (_log.isDebugEnabled()) {
            _log.debug("setup: " + elemNode + " io: " + ioRuntime);
        }
        
        // Without a database there is nothing to map, so a fatal item is recorded and setup stops.
        if (_database == null) {
            StatusItemInternal re = es.addItem(IStatus.ERROR, 1119);
            re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
            return;
        }

        // The struct name is normalised in three steps into a Hibernate entity name; every step
        // must match the naming used when the entity is later looked up.
        String entityName = IoNode.getStructUserNameForExprHolder(elemNode);

        // Convert into base table + target column, we end up with
        // two parts we need here - an entity name and a table name
        entityName = DatabaseNameFixer.entityNameFromTableName(entityName);

        entityName = DatabaseNameFixer.dbTableColumnToHibernateEntity(entityName);

        // make this like an element name
        entityName = DatabaseNameFixer.elemToHibernateEntity(entityName);

        DatabaseMainRuntimeContextInternal dbContext = 
            	DatabaseMainRuntimeContextFactory.getContext(mapRuntime, _database, es);
				
        // Getting the context may record a fatal error; setup stops at severity 4 or higher.
        if (es.getOverallSeverity() >= IStatus.ERROR) {
            return;
        }
        
        if (dbContext == null) {
            return;
        }

        boolean createNewEntity = false;
        DatabaseIoRuntimeContext ioContext = dbContext.findIoContext(entityName);
        // One io context is shared per entity, so a reader and writer on the same map share it;
        // only the first setup for an entity creates the entity.
        if (ioContext == null) {
            // reader and writer associated with a map - so there is one 
            // context between them.
            
            // Context is attached to the map
            createNewEntity = true;
            ioContext = new DatabaseIoRuntimeContext();
            ioContext._mainContext = dbContext;
        }

        // The io runtime is bound to the context even when the entity already exists, so every
        // reader or writer reaches it.
        RuntimeElemNode enclosingDbElem = 
        		setupIoRuntime(es, elemNode, tableName, ioContext, ioRuntime);
        
        if (!createNewEntity) {
            // It has already been setup or setting up
            return;
        }
        
        RuntimeElemNode rowElem = null;
        if (enclosingDbElem != null) {
        	rowElem = enclosingDbElem;
			// Make sure the row element can iterate
            if (!rowElem.canIterNotRoot()) {
                // This is an implied database from a relational field which
                // we need to determine the table name from.  The row
                // elem is nested inside this one.
                if (rowElem.getReadOnlyChildCount() < 1) {
                    // Should never happen if we have built the struct 
                    // correctly
                    StatusItemImpl re = es.addItem(IStatus.ERROR, 1117); 
                    re.addNode(rowElem);
                    re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                    return;
                }
                            
                rowElem = (RuntimeElemNode)rowElem.getReadOnlyChildAt(0);

                if (!rowElem.canIter()) {
                    // Should never happen if we have built the struct 
                    // correctly
                    StatusItemImpl re = es.addItem(IStatus.ERROR, 1117); 
                    re.addNode(rowElem);
                    re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                    return;
                }
            }
        }
        
        setupCreateEntity(es, mapRuntime, enclosingDbElem, rowElem,
                          entityName, tableName, ioContext);            
        
        if (_log.isDebugEnabled()) {
		_log.debug("setup: DONE");
		}
    }

    /**
     * If the enclosing element is not representation then we have a properties node
     * nested in a relational field or join.
     * 
     * In the above cases, we go up the tree until we find the enclosing field
     * (e.g., join etc) that contains the actual database element.
     */
    protected RuntimeElemNode setupIoRuntime(
                         ExecutionStatusInternal es,
                         RuntimeElemNode enclosingDbElem,
                         String tableName,
                         DatabaseIoRuntimeContext ioContext,
                         IoRuntime ioRuntime)
    {
        RuntimeElemNode exprHolder = enclosingDbElem;
        
    	// If necessary, find the table name from the enclosing element.
    	// The enclosingRuntimeElement will have the real rep that owns
    	// the table.

    	IoDatabaseRuntime enclosingDbIoRuntime = null;
        
    	// For a database io runtime the parent chain is walked up to the first io function that is
    	// not database nested, and that function's runtime receives the context.
    	if (ioRuntime instanceof IoDatabaseRuntime) {

    	    enclosingDbIoRuntime = (IoDatabaseRuntime)ioRuntime;
            
            // Find the enclosing element that has a database rep 
    	    // it is either a root element or a join, etc.
            while (enclosingDbElem != null) {
            	// Check to see if the element has an io function (e.g. a join)
                ExprNode ioExpr = enclosingDbElem.getExpr(5);
                if (ioExpr != null) {
                    if (ioExpr.getFunc() instanceof IoNode) {
                        enclosingDbIoRuntime = (IoDatabaseRuntime)((IoNode)ioExpr.getFunc()).getIoRuntime();
                    }
                }

                // Stop at the first io function that is not database nested
                if (enclosingDbIoRuntime != null && !enclosingDbIoRuntime.isDatabaseNested()) {
                    break;
                }

                // Now check the containing elem
                enclosingDbElem = (RuntimeElemNode)enclosingDbElem.getParentBaseNode();
                // The runtime is cleared before moving up so a nested runtime is never carried to
                // a parent without its own io function.
                enclosingDbIoRuntime = null;
            }
            
            // Running off the top of the tree means no real database element encloses this one,
            // which is fatal.
            if (enclosingDbElem == null) {
                // No enclosing elem, report a fatal error
                StatusItemInternal re = es.addItem(IStatus.ERROR, 1116);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                re.addNode(exprHolder); 
                return null;
            }

            if (_log.isDebugEnabled()) {
                _log.debug("setup: enclosingDbExprHolder: " + enclosingDbElem);
            }

            // IoRuntime is associated with the enclosing element since
            // it is a child of it. 
            enclosingDbIoRuntime.setExtraStupidContextObject(ioContext);
            return enclosingDbElem;
        }
    	else {
            if (ioRuntime != null) {
                ioRuntime.setExtraStupidContextObject(ioContext);
            }
    		return enclosingDbElem;
    	}
    }

    protected void setupCreateEntity(
    		ExecutionStatusInternal es,
    		MapOrStructRuntimeInternal mapRuntime,
    		RuntimeElemNode rootElem,
    		RuntimeElemNode rowElem,
    		String entityName,
    		String tableName,
    		DatabaseIoRuntimeContext ioContextIn)
    {
        DatabaseMainRuntimeContextInternal dbContext = 
        	DatabaseMainRuntimeContextFactory.getContext(mapRuntime, _database, es);
            				
        if (es.getOverallSeverity() >= IStatus.ERROR) {
            return;
        }
        
        if (dbContext == null) {
            return;
        }

        // Don't bother recreating an entity we've already created
        if (dbContext.findIoContext(entityName) != null) {
            return;
        }

        DatabaseIoRuntimeContext ioContext = ioContextIn;
        if (ioContext == null) {
            ioContext = new DatabaseIoRuntimeContext();
            ioContext._mainContext = dbContext;
        }
            
        
        // The context is registered before building so that a recursive call for the same entity
        // name finds it and returns.
        dbContext.addIoContext(entityName, ioContext);    	

        // Remember these things now all potential errors
        // are done with
        ioContext._rootElem = rootElem;
        ioContext._rowElem = rowElem;
        ioContext._results = es;
        	
        // Remember the table and table name
        ioContext._table = tableName;
        ioContext._database = _database;

        if (_log.isDebugEnabled()) {
            _log.debug("setup: created/found dbIoContext: " + ioContext);
        }

        // Conditional validation is allowed while the entity is built
        
        
        try {
	        // Create and bind the entity in Hibernate
	        ElemNode.startCondValidateAllow();
	ioContext._entityName = entityName;
	        createEntity(ioContext, ioContext._entityName, ioContext._table,
	        		ioContext._rowElem, null);
	        ioContext._joinString = "";
	 
	        // The join string lists joins in reverse of recording order, each with a leading
	        // space.
	        for (int i = ioContext._joinList.size() - 1; i >= 0; --i) {
	            ioContext._joinString += " " + ioContext._joinList.get(i);
	        }
        }
        finally {
            ElemNode.endCondValidateAllow();
        }

        if (es.getOverallSeverity() >= IStatus.ERROR) {
            return;
        }
	    
        if (_log.isDebugEnabled()) {
            // At debug level the schema DDL is generated from the configuration and printed only,
            // without running it against the database.
            SchemaExport se = new SchemaExport(
                    dbContext.getConfiguration());
	        se.create(true, false);
        }

    }

    protected class PrimaryKeyInfo
    {

        // If a single primary key, this is it
        RuntimeElemNode _singlePrimaryKey;

        // If a multi-column primary key holds the map of the primary key columns
        Map _primaryKeyMap;
        
        // The Hibernate Component for the composite primary key
        Component _compositeKey;
        
        // The Hibernate entity
        RootClass _entity;
        
        // The row elemnode for this element
        RuntimeElemNode _rowElem;
        
        // The database context
        DatabaseIoRuntimeContext _context;
        
        // The table name for the entity
        String _tableName;
        
        List _localPrimaryKey;

        PrimaryKeyInfo(
                    DatabaseIoRuntimeContext context, 
                    RootClass entity,
                    String tableName, 
                    RuntimeElemNode rowElem)
        {
        	_context = context;
        	_tableName = tableName;
        	_entity = entity;
        	_rowElem = rowElem;
        	
            // Retrieve the set of primary key columns
            _localPrimaryKey = findPrimaryKey(context, tableName, rowElem);
            // Without a primary key list the constructor returns early, leaving every field but
            // the context ones null, so bindProperty treats every column as ordinary.
            if (_localPrimaryKey == null) {
	            return;
            }

            // Create a map out of the primary key columns for easy handling
            _primaryKeyMap = new HashMap();
            int len = _localPrimaryKey.size();
            for (int i = 0; i < len; ++i) {
                RuntimeElemNode elemNode = 
                	  (RuntimeElemNode)_localPrimaryKey.get(i);
	            _primaryKeyMap.put(elemNode.getName(), elemNode);
            }

            // Set up the primary key
            _compositeKey = null;
            // One key column is bound later as the identifier; several make a dynamic component
            // under the temporary property name; zero is a fatal error.
            if (len == 1) {
                // Single primary key
                _singlePrimaryKey = (RuntimeElemNode)_localPrimaryKey.get(0);
            }
            else if (len > 0){
                // Composite primary key
                
                // Set up the composite primary key temporary property
                // (COMP_ID_PRIMARY_KEY)
                _compositeKey = new Component(entity);
                _compositeKey.setDynamic(true);
                _compositeKey.setKey(true);
                
                _compositeKey.setNodeName(COMP_ID_PRIMARY_KEY);
                Property prop = new Property();
                prop.setValue(_compositeKey);
                prop.setName(COMP_ID_PRIMARY_KEY);
                entity.setIdentifierProperty(prop);
                entity.setIdentifier(_compositeKey);
   
                // Main table rep
	            DatabaseRepRuntimeImpl singleTableRep =
	                getSingleTableRep(context, tableName, rowElem);
	            // The composite key names are stored on the single-table rep, not on this rep,
	            // since multi-table reps never hold this set.
	            singleTableRep._compositePrimaryKeySet = new HashSet();                      
                singleTableRep._compositePrimaryKeySet.addAll(_primaryKeyMap.keySet());
            }
            else {
                // No primary key columns
                StatusItemInternal re = context._results.addItem(IStatus.ERROR, 1103);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
            }
           
        }
    	
        /**
         * Does the necessary handling to fix up the Hibernate Property 
         * for a primary key column. 
         * @return true if this column (Hibernate property) is 
         * 	a single or composite primary key column and has been bound.
         */
        boolean bindProperty(Column column, Property prop, SimpleValue value, 
				             RuntimeElemNode elemNode)
        {
            // Columns are matched to key columns by element name, not identity.
            if ((_singlePrimaryKey != null) && 
            		(elemNode.getName().equals(_singlePrimaryKey.getName()))) {
	            // This is the primary key
	            if (_log.isDebugEnabled()) {
	                _log.debug("bindProperty: single primary key ");
	            }
	    
	            _entity.setIdentifierProperty(prop);
	            _entity.setIdentifier(value);
	
	            // If it comes from another source we want to prevent
	            // this from being treated as a new record
	            value.setNullValue("any");
	            
	            DatabaseRepRuntimeImpl singleTableRep = getSingleTableRep(_context, _tableName, _rowElem);
	            
                if (singleTableRep == null) {
                	return true;
                }
            
	                // A generation strategy is applied only to a single-column key; a composite
	                // key never gets one.
	                if (!StringUtils.isEmpty(singleTableRep.getGenerationStrategy())) {
	                    value.setIdentifierGeneratorStrategy(singleTableRep.getGenerationStrategy());
	                    value.getTable().setIdentifierValue(value);

	                    if (!StringUtils.isEmpty(singleTableRep.getGenerationSequence())) {
		                    Properties props = value.getIdentifierGeneratorProperties();
		                    if (props == null) {
		                    	props = new Properties();
		                    	value.setIdentifierGeneratorProperties(props);
		                    }
		                    
		                    // The sequence generator needs the object name normalizer in its
		                    // properties along with the sequence name.
		                    props.put("identifier_normalizer", _context._mainContext.getMappings().getObjectNameNormalizer());
		                    props.setProperty("sequence", singleTableRep.getGenerationSequence());
	                    }
	                }
	            return true;
	        }
	        else {
	            // A column joins the composite key only when no single key exists and its name is
	            // in the key map.
	            if (_singlePrimaryKey == null &&
	                _compositeKey != null && 
	                _primaryKeyMap.get(elemNode.getName()) != null) 
		    {
	                if (_log.isDebugEnabled()) {
	                    _log.debug("bindProperty: part of composite key column");
	                }
	    
	                _compositeKey.addProperty(prop);
	                return true;
	            }
	            else {
	                // Normal column
	                if (_log.isDebugEnabled()) {
	                    _log.debug("bindProp: normal column");
	                }
	            }
	        }	
        	
        	// False tells addProp to add the property as an ordinary entity property.
        	return false;
        }
        
    }
    
    /**
     * Returns true if the given elem is a simple column (it has no rep).
     */
    protected boolean isSimpleColumn(RuntimeElemNode elemNode)
    {
        if (elemNode.getRepRuntime() == null) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Create entity for the given table and its associated rowElem. For
     * foreign entities, the parent name is passed.
     */
    public RootClass createEntity(DatabaseIoRuntimeContext context,
                                  String entityName, 
                                  String tableName, 
                                  RuntimeElemNode rowElem,
                                  String parentName)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("createEntity: start " + entityName + " table: " + tableName +
            		" rowElem: " + rowElem);
        }
    
		// The element-style table name is converted to a database name first; the original form is
		// kept to extract the schema while the base table name is used for the table itself.
		tableName = DatabaseNameFixer.elemToDbTableColumn(tableName);
					
	    String origTableName = tableName;
	    tableName = DatabaseNameFixer.tableNameToBaseTableName(origTableName);
	
	    RootClass entity = new RootClass();
	    entity.setEntityName(entityName);
	
	    if (parentName != null) {
	        parentName = DatabaseNameFixer.elemToDbTableColumn(parentName);
	    }
	    
	    // TODO 
	    // Check for alias by elem 
	    // Find the right table for the given entity and rowelem
	    Table table = createTable(context, tableName, rowElem);
	    
	    table.setSchema(DatabaseNameFixer.tableNameToSchemaName(origTableName));
		
	    entity.setTable(table);
	
	    // The primary key info must be built before any columns are bound, since addProp routes
	    // key columns through it; it may record a fatal error, which is checked straight after.
	    PrimaryKeyInfo pkInfo = new PrimaryKeyInfo(context, 
	                                               entity, tableName, rowElem);
	
	    if (context._results.getOverallSeverity() >= IStatus.ERROR) {
	        return null;
	    }
	    
	    // Set up all the elements (columns) in the element
	    int len = rowElem.getChildCount();
	    for (int i = 0; i < len; ++i) {
	        RuntimeElemNode elemNode = (RuntimeElemNode)rowElem.getChildAt(i);

	        Column lookCol = new Column();
	        lookCol.setName(
	            '`' + DatabaseNameFixer.elemToDbTableColumn(elemNode.getName()) + '`');

	        // The lookup relies on createTable having added one column per simple child with the
	        // same quoted name; a table reused from the mappings may lack it, and the getValue
	        // call below would then fail on null.
	        Column column = table.getColumn(lookCol);

	        if (isSimpleColumn(elemNode)) {
	            addProp(column, column.getValue(), elemNode, entity, pkInfo);
	        }
	    }
	
	    // The primary key is created only after all simple columns are bound, since binding
	    // decides which properties form the identifier.
	    entity.createPrimaryKey();
	    
	    // Set up all the nested children (join columns and 1:many)
	    len = rowElem.getChildCount();
	    for (int i = 0; i < len; ++i) {
	        RuntimeElemNode elemNode = (RuntimeElemNode)rowElem.getChildAt(i);

	        if (!isSimpleColumn(elemNode)) {
	            // Nested entities are named from the outermost entity; a join element named b
	            // inside entity a makes target entity a_b.
	            if (parentName == null) {
	                parentName = entityName;
	            }
	            
	            // This must be a join element or other Io function ref
	            ExprNode ioExprNode = elemNode.getExpr(5);
	            IoNode ioNode = null; 
	            if (ioExprNode != null) {
	                ioNode = (IoNode)ioExprNode.getFunc();
	            }

	            if (ioNode instanceof DatabaseJoinNode) {
                	String targetName = elemNode.getInheritsFromUserName();
                	
                    // The target entity name joins parent and target with an underscore, so the
                    // same target joined from different parents gives distinct entities.
                    String targetEntityName = parentName + '_' + targetName;
                    DatabaseRepRuntimeImpl targetRep = 
                    	(DatabaseRepRuntimeImpl)elemNode.getEffectiveRep();
                    PersistentClass targetEnt = 
                        targetRep.createEntity(context,
                                               targetEntityName, 
                                               targetName, 
                                               elemNode, 
                                               elemNode.getName());
                    // A failing nested entity aborts the whole entity; its errors are already in
                    // the status.
                    if (targetEnt == null) {
                        return null;
                    }
                	
	                Table targetTable = targetEnt.getRootTable();
	                
	                DatabaseJoinNode dbJoinNode = (DatabaseJoinNode)ioNode;

	                // Each join is recorded so setupCreateEntity can build the join string in
	                // reverse order of discovery.
	                context._joinList.add(new JoinInfo(parentName, 
	                		DatabaseNameFixer.elemToDbTableColumn(elemNode.getName()), 
	                		dbJoinNode.getJoinType()));
	                
	                Value joinValue;
	                
	                // An iterating join element is a one to many join (a set),
	                // any other join element is a many to one join
	                if (elemNode.canIterNotRoot()) {
	                    joinValue = joinOneToMany(context, entity, targetEnt, 
	                            table, targetTable, elemNode, ioExprNode, dbJoinNode);
	                }
	                else {
	                    joinValue = joinManyToOne(context, table, targetTable,
	                            targetEnt, elemNode, ioExprNode, dbJoinNode);
	                }
	                
                    Property prop = addProp(null, joinValue, elemNode, entity, pkInfo);

                    // Join properties are never inserted or updated
                    prop.setInsertable(false);
                    prop.setUpdateable(false);
	            }
	        }
	    }
	
        // The entity is added to the mappings only after all its properties and joins exist;
        // nested target entities are therefore added before their parents.
        context._mainContext.getMappings().addClass(entity);
	
        if (_log.isDebugEnabled()) {
            _log.debug("createEntity: DONE " + tableName + " entity: " + entity);
        }

	    return entity;
	}
	
	/**
	 * Finds the table in the mappings, or creates it with a column for
	 * each simple column of the row element.
	 */
	protected Table createTable(DatabaseIoRuntimeContext context,
								String tableName,
								RuntimeElemNode rowElem)
	{
    	// TODO
    	// handle alias

		Mappings mappings = context._mainContext.getMappings();

        // An existing table is returned as it is, so a table first built for one row element keeps
        // that element's columns even when reused for another.
        Table table = mappings.getTable(null, null, tableName);
        if (table != null) {
            return table;
        }

        // A new table is registered with no schema or catalog; createEntity sets the schema
        // afterwards.
        table = mappings.addTable(null, null, tableName, null, false); 

        // TODO
        // Let this be configurable
		table.setQuoted(true);
			
        // Set up all the elements (columns) in the element
        int len = rowElem.getChildCount();
        for (int i = 0; i < len; ++i) {

            RuntimeElemNode elemNode = (RuntimeElemNode)rowElem.getChildAt(i);

            // Check for simple column
            if (isSimpleColumn(elemNode)) {
                SimpleValue value = new SimpleValue(table);

                Type hibType = HibernateTypes.typeToHibernateType(elemNode.getDataType(),
                			elemNode.getDataFormat());
                // A missing Hibernate type signals a malformed schema and is reported as
                // impossible rather than skipped.
                if (hibType == null) {
                    // Should not happen if the schema was properly built
                    Util.impossible("No Hibernate type found for type: " + 
                    	Types.typeToString(elemNode.getDataType()) + ": " + elemNode.getDataType());
                }
                value.setTypeName(hibType.getName());

            	String unfixedName = DatabaseNameFixer.elemToDbTableColumn(elemNode.getName());
                Column column = new Column();

                column.setValue(value);
                column.setLength(elemNode.getMaxSize());
                column.setNullable(elemNode.isNullable());
                // The type index is the child's position in the row element, counting non-simple
                // children too, so the indexes can have gaps.
                column.setTypeIndex(i);

                // Hibernate will fix the column name, we need to do same thing                
                column.setName(
                	'`' + mappings.getNamingStrategy().columnName(unfixedName) + '`');
                    
                // Associate the column with the table
                table.addColumn(column);

                mappings.addColumnBinding(unfixedName, column, table);
    
                value.addColumn(column);

                if (_log.isDebugEnabled()) {
                    _log.debug("createTable: add column: " + column + " value: " + value);
                }
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("createTable: created: " + table);
        }
        
        return table;
	}

    protected Property addProp(Column column, 
                              Value value, 
                              RuntimeElemNode elemNode,
                              RootClass entity,
                              PrimaryKeyInfo pkInfo)
    {
        Property prop = new Property();
        prop.setValue(value);
        String unfixedName = DatabaseNameFixer.elemToDbTableColumn(elemNode.getName());
        prop.setName(unfixedName);
        prop.setNodeName(unfixedName);

        if (_log.isDebugEnabled()) {
            _log.debug("addProp: value: " + value + " elem: " + elemNode +
                       " prop: " + prop);
        }
  
        if (value instanceof SimpleValue) {
            if (!pkInfo.bindProperty(column, prop, (SimpleValue)value, elemNode)) {
                entity.addProperty(prop);
            }
        }     
        else {
            // TODO 
            // HANDLE primary keys
            entity.addProperty(prop);
        }

        return prop;
    }

    protected DatabaseRepRuntimeImpl getSingleTableRep(DatabaseIoRuntimeContext context,
                                                   String tableName, 
                                                   RuntimeElemNode rowElem)
    {
    	// For a struct's root element the struct itself is used; for a nested element, the struct
    	// it inherits from.
    	if (rowElem instanceof ElemNode) {
            // This could be the root or a nested element inside a row
            // or join
    		StructNode singleStruct;
    		
    		// Is this the root elem of the struct?
            if (rowElem == rowElem.getStructNode().getRootElem()) {
    			singleStruct = rowElem.getStructNode();
    		}
    		else {
    			// This is a nested element - e.g., inside a join col
    			singleStruct = rowElem.getInheritsFrom();
    	    }
		
            if (singleStruct == null ||
                singleStruct.isDeleted()) {

                StatusItemInternal re = context._results.addItem(IStatus.ERROR, 1113);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                re.addNode(109, rowElem);
                return null;
            }
            
            DatabaseRepNode dbRep = (DatabaseRepNode)
            								singleStruct.getRepByType(174);
            if (dbRep == null) {
                StatusItemInternal re = context._results.addItem(IStatus.ERROR, 1114);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                re.addNode(singleStruct);
                return null;
            }
            return (DatabaseRepRuntimeImpl)dbRep.getRepRuntime();
    	}
    	else {
            // This is an element inside the row element, get the parent element
	    	// to determine the struct
	        RepRuntime repRuntime = rowElem.getRepRuntime();
            // A child without its own rep uses its parent's rep, which must be a single-table
            // database rep.
            if (repRuntime == null) {
                RuntimeElemNode parentElem = (RuntimeElemNode)rowElem.getParentBaseNode();
                repRuntime = parentElem.getRepRuntime();
            }
         
            if (!(repRuntime instanceof DatabaseRepRuntimeImpl)) {
                Util.impossible();
            }
            DatabaseRepRuntimeImpl dbRepRuntime = 
            			(DatabaseRepRuntimeImpl)repRuntime;
            if (!dbRepRuntime.isSingleTableRep()) {
                // Should not happen
	            Util.impossible();
            }
            return dbRepRuntime;
        }
    }
    
	protected List findPrimaryKey(DatabaseIoRuntimeContext context,
		String tableName, RuntimeElemNode rowElem)
	{
        List primaryKey = getPrimaryKey();
        
        // A rep with no primary key of its own, as multi-table reps have, takes it from the
        // single-table rep of the table.
        if ((primaryKey == null) || (primaryKey.size() == 0)) {
            DatabaseRepRuntimeImpl dbRep = getSingleTableRep(context, tableName, rowElem);
            
            if (dbRep == null) {
                return null;
            }
            
            primaryKey = dbRep.getPrimaryKey();
            // An empty list from the single-table rep is returned as is, and then counted as
            // having no key columns.
            if (primaryKey == null) {
                StatusItemInternal re = context._results.addItem(IStatus.ERROR, 1112);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                return null;
            }
        }
        
        return primaryKey;
	}
    
	protected static class JoinInfo
	{
		String _parent;
		String _property;
		String _type;
		
		JoinInfo(String parent, String property, int type)
		{
			_parent = parent;
			_property = property;
			
			// Join types 1, 2 and 3 map to the HQL keywords inner, left outer and right outer.
			switch (type) {
			case 1:
				_type = "inner";
				break;
				
			case 2:
				_type = "left outer";
				break;
				
			case 3:
				_type = "right outer";
				break;
		
			default:
				break;
			}
		}
		
		public String toString()
		{
			// A type outside 1 to 3 leaves _type null, which prints as "null join".
			return _type + " join " + DatabaseNameFixer.dbTableColumnToHibernateEntity(_parent) + "_." + 
						_property + " as " + _property + "_";
		}
	}
	
    /**
	 * Creates the join between the parent and child classes where the
     * parent contains a collection (Set) of the joined child objects.
     */
    protected Value joinOneToMany(DatabaseIoRuntimeContext context,
        PersistentClass entity,
        PersistentClass targetEntity,
        Table table,
        Table targetTable,
        ExprHolderNode exprHolder,
        ExprNode ioExprNode,
        DatabaseJoinNode dbJoinNode)
    {
    	if (_log.isDebugEnabled()) {
    		_log.debug("joinOneToMany: parent: " + entity + " child: " + targetEntity);
    	}
         
        org.hibernate.mapping.Set set = new org.hibernate.mapping.Set(entity);

        String unfixedName = DatabaseNameFixer.elemToDbTableColumn(exprHolder.getName());
        set.setRole(unfixedName);
        set.setNodeName(unfixedName);
        // The set is fetched eagerly through a join, never lazily.
        set.setFetchMode(FetchMode.JOIN);
        set.setLazy(false);

        // This is the table that will be selected to retrieve the entity
        // objects via a join
        set.setCollectionTable(targetTable);
                     
        // The collection is registered with the mappings before its element and key are filled in.
        context._mainContext.getMappings().addCollection(set);
        
                    
        OneToMany oneToMany = new OneToMany(set.getOwner());
        set.setElement(oneToMany);
        oneToMany.setReferencedEntityName(targetEntity.getEntityName());
        oneToMany.setAssociatedClass(targetEntity);

        // Argument 0 of the join expression holds the parent columns and argument 1 the child
        // columns; both are read as expression nodes whose arguments are column references.
        ExprNode parentColExpr = (ExprNode)ioExprNode.getArgValue(0, null);
        ExprNode childColExpr = (ExprNode)ioExprNode.getArgValue(1, null);
        
         // get the number of columns involved in the join
        int childCount = parentColExpr.getArgCount(null);
                
        KeyValue keyValue;
        // if the parent column(s) are not the primary key, we need to reference the
        // associated property
        
        if ((childCount == 0) || areColumnsPrimaryKey(getColumnList(parentColExpr, table), table)) {
            // The parent col is the primary key
            keyValue = entity.getIdentifier();
            if (_log.isDebugEnabled()) {
                _log.debug("joinOneToMany: parent param is primary key: " + keyValue);
            }
        } 
        else {
            // A single non-key parent column is used directly as the referenced property, so it
            // must already exist on the parent entity as a simple column property.
            if (childCount == 1) {    
                // The parent col is not the primary key                
                String firstCol = 
                	getColumnForParam(parentColExpr, 0, table).getName();
                                    
                set.setReferencedPropertyName(firstCol);
                keyValue = (KeyValue)entity.getReferencedProperty(firstCol).getValue();
                if (_log.isDebugEnabled()) {
                    _log.debug("joinOneToMany: parent param is single non-primary key: " + keyValue);
                }
            }
            else {
                // multi-column 
                
                // Create a new property in the target entity which
                // combines its column parameters
                String propsName = 
                	     DatabaseNameFixer.entityNameFromTableName(
                	    	DatabaseNameFixer.tableNameFromTable(table, context._database.getDatabaseType())
                        ) + '_' + DatabaseNameFixer.elemToDbTableColumn(exprHolder.getName());
                
                if (_log.isDebugEnabled()) {
                    _log.debug("joinOneToMany: multi-column - creating: " + propsName +
                                " in: " + targetEntity);
                }

                // The properties are in the child, which has the correct
                // table containing the properties                                    
                addProperties(propsName, targetEntity, 
                              targetTable, childColExpr);

                // The properties are mirrored in the parent
                addProperties(propsName, entity, 
                              table, parentColExpr);

                // The referenced columns
                set.setReferencedPropertyName(propsName);
                keyValue = 
                	(KeyValue)entity.getReferencedProperty(propsName).getValue();
                if (_log.isDebugEnabled()) {
                    _log.debug("joinOneToMany: parent param is multi-column non-primary key: " + keyValue);
                }
            }
        }
        
        // The collection key depends on the parent key value and lives in the target table; its
        // columns are the child column parameters added just below.
        SimpleValue key = new DependantValue(targetTable, keyValue);
        
        set.setKey(key);

        // The key columns are the child column parameters
        addColumnsToValue(childColExpr, key, targetTable);
                
        if (_log.isDebugEnabled()) {
            _log.debug("joinOneToMany: " + set);
        }

        return set;
    }

    protected SimpleValue joinManyToOne(DatabaseIoRuntimeContext context,
        Table table, 
        Table targetTable,
        PersistentClass targetEntity,
        ExprHolderNode exprHolder,
        ExprNode ioExprNode,
        DatabaseJoinNode dbJoinNode)

    {

        ManyToOne manyToOne = new ManyToOne(table);
        manyToOne.setReferencedEntityName(targetEntity.getEntityName());

        // Always eager load
        manyToOne.setFetchMode(FetchMode.JOIN);
        manyToOne.setLazy(false);

        // The parent column parameters are the columns of the many to one
        ExprNode parentColExpr = (ExprNode)ioExprNode.getArgValue(0, null);
        addColumnsToValue(parentColExpr, manyToOne, table);
        
        ExprNode childColExpr = (ExprNode)ioExprNode.getArgValue(1, null);
        int childCount = childColExpr.getArgCount(null);
        // No child columns, or child columns that are exactly the target's primary key, leave the
        // many-to-one pointing at the target identifier, so no referenced property is set.
        if ((childCount == 0) ||
            areColumnsPrimaryKey(getColumnList(childColExpr, targetTable),
                                 targetTable)) {

            // The column(s) in the child(target) are the identity columns
            if (_log.isDebugEnabled()) {
                _log.debug("joinManyToOne: child param is primary key: " + manyToOne);
            }

        }
        else {
            String targetPropertyName;
            if (childCount == 1) {
                // Single column in the child(target)
                targetPropertyName = 
                    getColumnForParam(childColExpr, 0, targetTable).getName();
            }
            else {
                // Multiple columns in the child(target)

                // Create a new property in the target entity which
                // combines its column parameters
                targetPropertyName = 
            	     DatabaseNameFixer.entityNameFromTableName(
            	    	DatabaseNameFixer.tableNameFromTable(table, context._database.getDatabaseType())
                    ) + '_' + DatabaseNameFixer.elemToDbTableColumn(exprHolder.getName());
                
                if (_log.isDebugEnabled()) {
                    _log.debug("joinManytoOne: multi-column - creating: " + targetPropertyName +
                                " in: " + targetEntity);
                }

                // The properties are in the child, which has the correct
                // table containing the properties                                    
                addProperties(targetPropertyName, targetEntity, 
                              targetTable, childColExpr);
            }

            manyToOne.setReferencedPropertyName(targetPropertyName);

            // The referenced property must be marked as an alternate unique key and backed by a
            // unique key on the target table, otherwise the many-to-one cannot resolve a single
            // target row.
            Property targetProp = targetEntity.getProperty(targetPropertyName);
            ((SimpleValue)targetProp.getValue()).setAlternateUniqueKey(true);

            List keyColumns = new ArrayList();
            
            // The unique key columns are taken in parameter order, matching the order the
            // referenced property was built in.
            for (int j = 0; j < childCount; j++) {
                // Get the destination column
                Column joinCol = getColumnForParam(childColExpr, j, targetTable);
                
                keyColumns.add(joinCol);
            }

            targetTable.createUniqueKey(keyColumns);
            if (_log.isDebugEnabled()) {
                _log.debug("joinManyToOne: multiple columns: " + keyColumns +
                            " value: " + manyToOne);
            }
        }

        return manyToOne;
    }
        
    /**
     * Creates a component property in the target entity holding one
     * read-only String property for each column given in the expression
     * node. This is used for joins on more than one column.
     * 
     *  @param propsName Name of the defined property object
     *  @param targetEntity Entity to attach this new component to
     *  @param targetTable The table containing the columns
     *  @param childColExpr The expression node which holds the list of columns
     */
    protected Component addProperties(
        String propsName,
        PersistentClass targetEntity,
        Table targetTable,
        ExprNode childColExpr)
    {

        if (_log.isDebugEnabled()) {
            _log.debug("addProperties: multi-column - " + propsName +
                        " entity: " + targetEntity);
        }

        // The component is not embedded and is dynamic, so its parts are exposed as a map under
        // propsName rather than as fields of a class.
        Component props = new Component(targetEntity);
        props.setEmbedded(false);
        
        props.setNodeName(propsName);
        props.setRoleName(targetEntity.getEntityName() + "." + propsName);
        props.setDynamic(true);
        

        Property prop = new Property();
        prop.setNodeName(propsName);
        prop.setName(propsName);
        prop.setValue(props);
        // The combined property only mirrors columns owned by other properties, so it is made
        // read-only to avoid writing the same columns twice.
        prop.setUpdateable(false);
        prop.setInsertable(false);
        
        targetEntity.addProperty(prop);
        
        List cols = getColumnList(childColExpr, targetTable);
        
        // Set the names of the properties equal to the source column name.
        int len = cols.size();
        for (int i = 0; i < len; ++i) {
            Column col = (Column)cols.get(i);
            SimpleValue value = new SimpleValue();
            // Every column in the combined property is typed as String, whatever the column's own
            // type.
            value.setTypeName(Hibernate.STRING.getName());
            value.setTable(targetTable);
            value.addColumn(col);
                         
            prop = new Property();
            prop.setValue(value);
            prop.setName(col.getName());
            prop.setNodeName(col.getName());
            
            // Each part is read-only for the same reason as the enclosing component.
            prop.setUpdateable(false);
            prop.setInsertable(false);

            props.addProperty(prop);

            if (_log.isDebugEnabled()) {
                _log.debug("addProperties: multi-column - added: " + prop);
            }
        }

         return props;
    }

    protected Column getColumnForParam(ExprNode colExpr,
        int i, 
        Table targetTable)
    {
        // Each argument must be a reference to an element; an unresolved reference or a column
        // name absent from the table raises a RuntimeException rather than reporting a status
        // item.
        ExprRefCommonNode exprRef = 
            (ExprRefCommonNode)colExpr.getArgValue(i, null);
        ExprHolderNode exprHolderChild = exprRef.getReferencedNode();
      
        if (exprHolderChild == null) {
            throw new RuntimeException(NLS.bind(Messages.DatabaseRepRuntimeImpl_0, exprRef.toString(), targetTable.getName()));
        }
       
        Column lookCol = new Column();
        // The backtick quoting must match how createTable named the columns, or the lookup returns
        // null.
        lookCol.setName('`' + DatabaseNameFixer.elemToDbTableColumn(exprHolderChild.getName()) + '`');

        Column retCol = targetTable.getColumn(lookCol);
        if (retCol == null) {
            throw new RuntimeException(NLS.bind(Messages.DatabaseRepRuntimeImpl_0, lookCol.getName(), targetTable.getName()));
        }
        
        return retCol;
    }
    
    protected void addColumnsToValue(ExprNode colExpr, SimpleValue value, Table table)
    {
        int childCount = colExpr.getArgCount(null);
        for (int j = 0; j < childCount; j++) {
            value.addColumn(getColumnForParam(colExpr, j, table));
        }
    }
    
    /**
     * Get the column list for the expression node.
     */
    protected List getColumnList(ExprNode colExpr, Table table)
    {
        List list = new ArrayList();
        int childCount = colExpr.getArgCount(null);
        for (int j = 0; j < childCount; j++) {
            list.add(getColumnForParam(colExpr, j, table));
        }
        
        return list;
    }
    
    protected boolean areColumnsPrimaryKey(List columnList, Table targetTable)
    {
        PrimaryKey pk = targetTable.getPrimaryKey();
        
        // Without a primary key on the table, no column list can be treated as the key, so the
        // join falls back to a referenced property.
        if (pk == null) {
            // there is none
            return false;
        }
        
        // A differing column count rules out a match before the order-sensitive comparison below.
        if (pk.getColumnSpan() != columnList.size()) {
            // No match
            return false;
        }

        // Compare the 2 lists
        
        Iterator cols = pk.getColumnIterator();
        if (cols != null) {
         
            for (int i = 0; cols.hasNext(); i++) {                
                // Columns are compared by identity, in primary key order; the lists must hold the
                // very Column objects found in the table, so a column looked up freshly by name
                // from another table never matches.
                if (columnList.get(i) != (Column)cols.next()) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    public DatabaseNode getDatabase()
    {
        return _database;
    }
    
    public void setDatabase(DatabaseNode database)
    {
        _database = database;
    }
    
    /** Retrieve the primary key list, or null if no primary key */
    public List	getPrimaryKey()
	{
        return _primaryKey;
	}

    public void	setPrimaryKey(List primaryKey)
	{
        _primaryKey = primaryKey;
	}

    public String getGenerationStrategy()
	{
        return _generationStrategy;
	}
    
    public boolean isHasGenerationStrategy()
    {
    	String gs = getGenerationStrategy();
    	if (StringUtils.isEmpty(gs) || gs.equals(""))
    		return false;
    	return true;
    }

    public void setGenerationStrategy(String generationStrategy)
	{
        _generationStrategy = generationStrategy;
	}
    
    public String getGenerationSequence()
	{
        return _generationSequence;
	}
    
    public void setGenerationSequence(String generationSequence)
	{
        _generationSequence = generationSequence;
	}
    
    public String getGenerationColumn()
	{
        return _generationColumn;
	}
    
    public void setGenerationColumn(String generationColumn)
	{
        _generationColumn = generationColumn;
	}

    public String getTable()
    {
        return _table;
    }
    
    public void setTable(String table)
    {
        _table = table;
    }
    
    /** Get the composite primary key set or null if not using. */
    public Set getCompositePrimaryKeySet()
    {
        return _compositePrimaryKeySet;
    }
    
    // Versions
    // 1 - initial
    
    public void doExport(ImportExportContext context)
         throws IOException
    {
    	int version = CURRENT_VERSION;
    	
    	context.exportVersion(NodeTypeNumbers.REP_RUNTIME_DATABASE, version);

        context.exportPropByRef(getDatabase(), "database");
        context.exportPropString(getTable(), "table");
    	context.exportPropString(getGenerationStrategy(), "generationStrategy");
    	context.exportPropString(getGenerationSequence(), "generationSequence");
    	context.exportPropString(getGenerationColumn(), "generationColumn");
        context.exportPropBoolean(isSingleTableRep(), "singleTableRep");
    	context.exportList(getPrimaryKey(), "primaryKey");

        super.doExport(context);
    }
    
	private static final int CURRENT_VERSION = 1;
    private int _version;

    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
    	String genStrategy;
    	
    	_version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_DATABASE, CURRENT_VERSION);
            
        setDatabase((DatabaseNode)context.importPropByRef("database", 240));
        setTable(context.importPropString("table"));
        genStrategy = context.importPropString("generationStrategy");

        // An imported "assigned" strategy is treated as no strategy
        if (genStrategy != null && genStrategy.equals("assigned")) {
	      genStrategy = "";
        }
	    setGenerationStrategy(genStrategy);
    	setGenerationSequence(context.importPropString("generationSequence"));
    	setGenerationColumn(context.importPropString("generationColumn"));
        setSingleTableRep(context.importPropBoolean("singleTableRep"));
        super.doImportProperties(context);
    }
    
    public void doImportObjects(ImportExportContext context)
        throws IOException
    {
    	// The primary key list is read in the object phase, after the properties.
    	setPrimaryKey(context.importList("primaryKey"));
    	super.doImportObjects(context);
    }
    
    public String toString()
    {
    	return super.toString() + " Database: " +
    					StringUtils.defaultStringNone(_database) +
    					" table: " + StringUtils.defaultStringNone(_table);
    }
}
