/*
 * Generates the source text of a nested static Row class for a mapped class, writing it line by
 * line through wl into the given PrintWriter. render drives the sequence: field declarations for
 * the class and each superclass, two nested classes from ClassRowTblRenderer, init overloads that
 * read from a RowTable, from a record of the generated class or from a scalar value, then assign,
 * copy and equals, and for nested-table types the java.sql.SQLData methods. Each group of members
 * comes from a do... method for the class itself plus a process... method that recurses up
 * getSuperClassMapping. Component and composite-key fields are flattened by recursion that carries
 * a column-name prefix. The emitted lines use local names such as rt_, rec_, i1 and seq that the
 * generated method header declares, so the field helpers only make sense when called inside those
 * bodies.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.datatype.DataTypeMapper;
import ru.fentetec.platform.compiler.orm.metamodel.MetaTableColumnInfo;
import ru.fentetec.platform.compiler.orm.metamodel.MetaTableInfo;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Рендерер создания класса Java для строки таблицы Row
 *
 */
public class ClassRowRenderer extends BasicRenderer {
    
    /**
     * Shared by all instances and used here only for debug messages when the table info for a
     * nested type is missing.
     */
    private static ILogger logger = Logger.getLogger("ru.fentetec.platform.compiler.orm");
    
    /**
     * Имя сервиса для которого будет генерироваться класс строки таблицы
     */
    private String serviceName;
    /**
     * Passed unchanged to each ClassRowTblRenderer created in render; this class does not read it
     * itself.
     */
    private Map<String,Collection<String>> services;
    
    /**
     * Конструктор
     * @param outerServiceName имя сервиса
     * @param services сервисы
     */
    public ClassRowRenderer(String outerServiceName, Map<String,Collection<String>> services) {
        // Qualified name of the generated Row, e.g. outer name Orders gives Orders$Row; it is
        // handed to the nested table renderers.
        serviceName = outerServiceName+"$"+"Row";
        this.services = services;
    }
    
    @Override
    public void render (String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String,ClassMapping> class2classmap, PrintWriter writer) throws Exception {
        
        setSubClassLevel(1);
        
        wl(writer,0);
        wl(writer,0,"/** @author Core ORM CodeGenerator */");

        // SQLData is added only when the mapping has a nested class, the same condition under
        // which doNestedMethods later emits getSQLTypeName, readSQL and writeSQL; the two checks
        // must stay in step or the generated class will not compile.
        wl(writer,0,"public static class Row implements java.io.Serializable, "+Constants.CORE_TYPE_CLONABLE+"<Row>"+(classMapping.getNestedCls() != null ? ", java.sql.SQLData ":"")+" {");
        wl(writer,1,"private static final long serialVersionUID = 1L;");
        wl(writer,1);

        // Own fields come first with ownClass true so the ID and system columns are declared once;
        // processParents then adds inherited fields with ownClass false.
        doFields(classMapping, savedToClass, writer, class2classmap, null, true, "");
        processParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);

        // Two nested classes are generated, first with the flag false and then true, both sharing
        // the Row service name and the services map.
        doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, writer, new ClassRowTblRenderer(false,serviceName,services));
        doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, writer, new ClassRowTblRenderer(true,serviceName,services));
        
        // The RowTable and record based init overloads are skipped for nested types; doInitMethod3
        // relies on this, since it delegates to init(record) only in its non-nested branch.
        if (!classMapping.isNestedType()) {

            doInitMethod(savedToClass, classMapping, class2classmap, writer);
            doInitMethod2(savedToClass, classMapping, class2classmap, writer);
            
        }
        
        // The scalar init is emitted whenever the meta class's base class is scalar, independent
        // of the nested-type check above.
        if (DataTypeMapper.isScalar(classMapping.getMetaClass().getBaseClassId())) {

            doInitMethod3(savedToClass, classMapping, class2classmap, writer);

        }

        // assign must be emitted because the generated copy method calls assign(this).
        doAssignMethod(savedToClass, classMapping, class2classmap, writer);
        doCopyMethod(savedToClass, classMapping, class2classmap, writer);

        doEqualsMethod(savedToClass, classMapping, class2classmap, writer);

        // For nested types the table key is built as Z#<class id>#TYPE, e.g. id ACCOUNT gives
        // Z#ACCOUNT#TYPE; doNestedMethods rebuilds the same key and the generated getSQLTypeName
        // returns it.
        if( classMapping.getNestedCls() != null ) {
            String table = "Z#"+classMapping.getMetaClass().getId()+"#"+"TYPE";
        	// A known table is marked as coded; a missing one is only logged, and doNestedMethods
        	// still runs, so readSQL and writeSQL get empty bodies.
        	if( getConfigurator().getModel().getTablesInfo().containsKey(table) ) {
	            MetaTableInfo info = getConfigurator().getModel().getTablesInfo().get(table);
	            info.setCoded(true);
        	}
        	else 
        		logger.debug(String.format(("Information about table %s for nested table is absent"),table));
            doNestedMethods(savedToClass, classMapping, class2classmap, writer);   
        }

        // Closes the generated Row class opened above.
        wl(writer,0,"}");
        wl(writer,0);
        
    }

    /**
     * Emits three init(RowTable...) overloads; the shorter ones delegate with seq TRUE and a
     * null-valued index, so every call reaches the three-argument body, which copies ID and then
     * every column at the chosen index through doInitFields and processInitParents.
     */
    public void doInitMethod(String savedToClass, ClassMapping classMapping, Map<String,ClassMapping> class2classmap, PrintWriter writer) {

        wl(writer,1,"/** init method */");
        wl(writer,1,"public void init(RowTable rt_) {");

        wl(writer,2,"init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE"+","+Constants.CORE_TYPE_NULL+".toNumber());");
        wl(writer,1,"}");
        wl(writer,1,"/** init method */");
        wl(writer,1,"public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_"+") {");

        wl(writer,2,"init(rt_, seq_,"+Constants.CORE_TYPE_NULL+".toNumber());");
        wl(writer,1,"}");
        
        
        wl(writer,1,"/** init method */");
        wl(writer,1,"public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_"+", "+Constants.CORE_TYPE_NUMBER+" set_"+") {");

        // In the generated code a null or null-valued seq_ counts as TRUE, so fields flagged seq
        // are copied unless the caller passes an explicit FALSE.
        wl(writer,2,"if (seq_ == null || seq_.isNull_booleanValue()) seq_ = " + Constants.CORE_TYPE_BOOLEAN + ".TRUE;");
        // A null set_ is replaced by a new Number so the null-value check below can run on it
        // without a NullPointerException.
        wl(writer,2,""+Constants.CORE_TYPE_NUMBER+" i1 = set_;");
        wl(writer,2,"if (i1 == null) i1 = new "+Constants.CORE_TYPE_NUMBER+"();");
        wl(writer,2,"boolean seq = seq_.booleanValue();");
        wl(writer,2);

        wl(writer,2,"if (i1.isNull_booleanValue())");
        // With no usable index, as from the shorter overloads, the entry at the last index of the
        // table's ID column is read.
        wl(writer,3,"i1.assign(rt_."+"id".toUpperCase()+".last());");
        // An index with no ID entry leaves this Row untouched instead of failing.
        wl(writer,2,"if (!rt_."+"id".toUpperCase()+".exists(i1).booleanValue())");
        wl(writer,3,"return;");
        
        // ID is copied here because doInitFields writes only the class, state and collection
        // columns and the mapped fields.
        wl(writer,2,"this."+"id".toUpperCase()+".assign(rt_."+"id".toUpperCase()+".get(i1));");
        
        doInitFields(classMapping, savedToClass, writer, class2classmap, null, true, "");
        processInitParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
        
        wl(writer,1,"}");
        wl(writer,0);
    }
    /**
     * Walks the superclass chain, emitting each ancestor's columns with ownClass false so the
     * system columns appear only once; recursion ends at a null mapping.
     */
    public void processInitParents(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap) {

        if (classMapping == null)
            return;

        doInitFields(classMapping, savedToClass, writer, class2classmap, null, false, "");

        processInitParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);

    }
    /**
     * Writes one copy statement per mapped column into the body of the three-argument
     * init(RowTable...) and must only be called there, as the lines refer to rt_, i1 and seq.
     */
    public void doInitFields(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap,
                String parentComponentName, boolean ownClass, String parentComponentNamePrf) {
        
        if (parentComponentName == null && ownClass) {

        	// Each system column falls back to a new empty value when the table has no entry at
        	// i1, so the field is assigned in both cases.
        	wl(writer,2,"this.CLASS_ID.assign(rt_.CLASS_ID.exists(i1).booleanValue()?rt_.CLASS_ID.get(i1):new "+Constants.CORE_TYPE_VARCHAR2+"());");
        	wl(writer,2,"this.STATE_ID.assign(rt_.STATE_ID.exists(i1).booleanValue()?rt_.STATE_ID.get(i1):new "+Constants.CORE_TYPE_VARCHAR2+"());");
        	wl(writer,2,"this.COLLECTION_ID.assign(rt_.COLLECTION_ID.exists(i1).booleanValue()?rt_.COLLECTION_ID.get(i1):new "+Constants.CORE_TYPE_NUMBER+"());");

        }

        Iterator<Field> fields = getAllFields(classMapping, parentComponentName).iterator();
        
        while (fields.hasNext()) {
            
            Field field = fields.next();
            
            // Only fields generated as properties that are neither class-object fields nor mapped
            // attributes get a statement; doFields applies the same test plus a system-attribute
            // check.
            if (!(field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute())) 
                continue;
            
            // The column name is built from the field and the accumulated component prefix, then
            // escaped, so it matches the field name declared by doFields.
            String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));

            ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);

            // Components and composite keys are flattened: recursion passes the component's column
            // name and extends the prefix with its tree name and a # separator.
            if (component != null) { 

                doInitFields(component, savedToClass, writer, class2classmap, fieldName, ownClass, field.getColNameForTree(fieldName) + "#");
                
            } else {
                
                if (field.isSimpleType()) {
                    
                    String type = DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(field, class2classmap));
                    
                    // Fields with a non-empty seq meta value are wrapped in if (seq) and indented
                    // one level deeper, so the caller's seq_ flag can skip them.
                    boolean isSeq = field.getMetaAsString("seq").length() > 0;


                    if (isSeq)
                        wl(writer,2,"if (seq)");
                    
                    wl(writer,isSeq ? 3:2,"this."+fieldName+".assign(rt_."+fieldName+".exists(i1).booleanValue()?rt_."+fieldName+".get(i1):new "+type+"());");

                }
                else  {

                    boolean isSeq = field.getMetaAsString("seq").length() > 0;

                    if (isSeq)
                        wl(writer,2,"if (seq)");
                    
                    // Non-core components and nested fields hold their own type, every other
                    // reference holds the type's Ref wrapper; the fallback instance follows the
                    // same choice as the declaration in doFields.
                    if ((field.isComponent() || field.isNested()) && (!field.isCoreObject()))

                        wl(writer,isSeq ? 3:2,"this."+fieldName+".assign(rt_."+fieldName+".exists(i1).booleanValue()?rt_."+fieldName+".get(i1):"+
                                                        "new "+getTrueTypeName(field, class2classmap)+"());");
                     else           
                         wl(writer,isSeq ? 3:2,"this."+fieldName+".assign(rt_."+fieldName+".exists(i1).booleanValue()?rt_."+fieldName+".get(i1):"+
                                         "new "+getTrueTypeName(field, class2classmap)+"."+"Ref"+"());");

                }

            }
            
        }

    }

    /**
     * Declares the inherited fields of each superclass in turn with ownClass false, stopping at a
     * null mapping.
     */
    public void processParents(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap) {

        if (classMapping == null)
            return;

        doFields(classMapping, savedToClass, writer, class2classmap, null, false, "");

        processParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);

    }
    /**
     * Declares the Row's public fields, each initialized to a new empty instance so the generated
     * assign, init and equals can call methods on them directly.
     */
    public void doFields(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap,
                        String parentComponentName, boolean ownClass, String parentComponentNamePrf) {

        String fieldScope = "public";
        
        // The ID and system columns are declared only for the class itself, outside component
        // recursion, and never for nested types.
        if (parentComponentName == null && ownClass && !classMapping.isNestedType()) {
            
            // ID is CORE_TYPE_VARCHAR2 for string ids, CORE_TYPE_NUMBER otherwise, or the
            // <class>ExtId type for composite ids, e.g. savedToClass Order gives OrderExtId.
            if (!classMapping.isWithCompositeId())
                wl(writer,1,fieldScope+" "+(classMapping.isStringId() ? Constants.CORE_TYPE_VARCHAR2 : Constants.CORE_TYPE_NUMBER)+" "+"id".toUpperCase()+" = new "+(classMapping.isStringId() ? Constants.CORE_TYPE_VARCHAR2 : Constants.CORE_TYPE_NUMBER)+"();");
            else
                wl(writer,1,fieldScope+" "+savedToClass+"ExtId"+" "+"id".toUpperCase()+" = new "+savedToClass+"ExtId"+"();");
            wl(writer,1,fieldScope+" "+Constants.CORE_TYPE_VARCHAR2+" "+"CLASS_ID = new "+Constants.CORE_TYPE_VARCHAR2+"();");
            wl(writer,1,fieldScope+" "+Constants.CORE_TYPE_VARCHAR2+" "+"STATE_ID = new "+Constants.CORE_TYPE_VARCHAR2+"();");
            wl(writer,1,fieldScope+" "+Constants.CORE_TYPE_NUMBER+" "+"COLLECTION_ID = new "+Constants.CORE_TYPE_NUMBER+"();");
            
        }

        // Fields are visited in getAllFields order, which also sets the declaration order in the
        // generated class.
        getAllFields(classMapping, parentComponentName).forEach(field -> {

            String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));

            // Besides the property filter used by the other helpers, names matched by
            // Field.isSystemAttribute are dropped here.
            if (!(field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute() && !Field.isSystemAttribute(fieldName)))
                return;

            ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);

            if (component != null)
                doFields(component, savedToClass, writer, class2classmap, fieldName, ownClass, field.getColNameForTree(fieldName) + "#");
            else {

                if (field.isSimpleType()) {

                    // Simple types go through convertSimpleMetaType2RTTypeRow, while doInitFields
                    // uses convertSimpleMetaType2RTType for its fallback instances.
                    String type = DataTypeMapper.convertSimpleMetaType2RTTypeRow(getTrueTypeName(field, class2classmap));

                    wl(writer, 1, fieldScope + " " + type + " " + fieldName + " = new " + type + "();");

                } else {

                    if ((field.isComponent() || field.isNested()) && (!field.isCoreObject()))

                        wl(writer, 1, fieldScope + " " + getTrueTypeName(field, class2classmap) + " " + fieldName + " = new " + getTrueTypeName(field, class2classmap) + "();");
                    else
                        wl(writer, 1, fieldScope + " " + getTrueTypeName(field, class2classmap) + "." + "Ref" + " " + fieldName + " = new " + getTrueTypeName(field, class2classmap) + "." + "Ref" + "();");
                }

            }

        });
        
        // Blank line separating this block of declarations from what follows.
        wl(writer,1);

    }

    /**
     * The generated copy builds a new Row and fills it through assign(this), so what it copies is
     * decided by the generated assign.
     */
    public void doCopyMethod(String savedToClass, ClassMapping classMapping, Map<String,ClassMapping> class2classmap, PrintWriter writer) {
        
        wl(writer,1,"@Override");
        wl(writer,1,"public Row copy() {");
        wl(writer,2,"Row rt  = new Row();");
        wl(writer,2,"rt.assign(this);");
        wl(writer,2,"return rt;");
        wl(writer,1,"}");
        wl(writer,1);
    }

    /**
     * Emits the three java.sql.SQLData methods; readSQL and writeSQL walk the same table's columns
     * in the same order, since SQLInput and SQLOutput handle attributes sequentially.
     */
    public void doNestedMethods(String savedToClass, ClassMapping classMapping, Map<String,ClassMapping> class2classmap, PrintWriter writer) {

        String table = "Z#"+classMapping.getMetaClass().getId()+"#"+"TYPE";

        wl(writer,1,"@Override");
        wl(writer,1,"public java.lang.String getSQLTypeName() throws java.sql.SQLException {");
        wl(writer,2,"return \""+table+"\";");
        wl(writer,1,"}");
        wl(writer,1);

        wl(writer,1,"@Override");
        wl(writer,1,"public void readSQL(java.sql.SQLInput stream, java.lang.String typeName ) throws java.sql.SQLException {");
        doReadSQL(classMapping, savedToClass, writer, class2classmap, table);
        wl(writer,1,"}");
        wl(writer,1);

        wl(writer,1,"@Override");
        wl(writer,1,"public void writeSQL(java.sql.SQLOutput stream) throws java.sql.SQLException {");
        doWriteSQL(classMapping, savedToClass, writer, class2classmap, table);
        wl(writer,1,"}");
        wl(writer,1);

    }
    /**
     * Emits one read statement per column of the nested type's table, choosing the stream helper
     * by column name or by the mapped field's type.
     */
    public void doReadSQL(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap, String table) {

        MetaTableInfo info = getConfigurator().getModel().getTablesInfo().get(table);

        if (info == null) {
        	logger.debug(String.format(("Information about table %s for nested table is absent"),table));
        	return;
        }

        for (MetaTableColumnInfo col : info.getColumns()) {

            // Columns without a name are skipped; the four system columns are matched by name
            // before any field lookup.
            if (col.getName() == null) continue;
            if (col.getName().equals("CLASS_ID")) {

                wl(writer,2,"this.CLASS_ID.assign("+Constants.CORE_TYPE_STMNT_TLS+".getVarchar2(stream));");
                continue;

            } else if (col.getName().equals("STATE_ID")) {

                wl(writer,2,"this.STATE_ID.assign("+Constants.CORE_TYPE_STMNT_TLS+".getVarchar2(stream));");
                continue;

            } else if (col.getName().equals("COLLECTION_ID")) {

                wl(writer,2,"this.COLLECTION_ID.assign("+Constants.CORE_TYPE_STMNT_TLS+".getNumber(stream,true));");
                continue;

            } else if (col.getName().equals("id".toUpperCase())) {

                // ID is read as Varchar2 for string-id mappings and as Number otherwise; getNumber
                // gets true here and for Long fields, and false only for BigDecimal fields.
                wl(writer,2,"this."+"id".toUpperCase()+".assign("+Constants.CORE_TYPE_STMNT_TLS+(classMapping.isStringId() ? ".getVarchar2(stream));" : ".getNumber(stream,true));"));
                continue;
            }

            String fieldName = StringLibrary.escapeColumnName(col.getName());
            // The field is found by matching the escaped column name against the flattened field
            // names, so a column inside a component resolves to that component's field.
            Field fld = getField(classMapping, savedToClass, writer, class2classmap, "", true, fieldName, "");

            // Unmatched columns and nested fields produce no read statement.
            if (fld == null || fld.isNested())
                continue;
            
            String type = getTrueTypeName(fld, class2classmap);
             
            // Simple types are dispatched on the Java type name from getTrueTypeName; Boolean
            // values are read with getVarchar2, the same helper as String.
            if (fld.isSimpleType() && type.equals("java.lang.Long")) {

                wl(writer,2,"this."+fieldName+".assign("+Constants.CORE_TYPE_STMNT_TLS+".getNumber(stream,true));");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.math.BigDecimal")) {

                wl(writer,2,"this."+fieldName+".assign("+Constants.CORE_TYPE_STMNT_TLS+".getNumber(stream,false));");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.lang.String")) {

                wl(writer,2,"this."+fieldName+".assign("+Constants.CORE_TYPE_STMNT_TLS+".getVarchar2(stream));");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.lang.Boolean")) {

                wl(writer,2,"this."+fieldName+".assign("+Constants.CORE_TYPE_STMNT_TLS+".getVarchar2(stream));");
                continue;

            } else if (fld.isSimpleType() && (type.equals("java.util.Date") || (type.equals("java.sql.Timestamp")))) {

                wl(writer,2,"this."+fieldName+".assign("+Constants.CORE_TYPE_STMNT_TLS+".getDate(stream));");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.sql.Clob")) {
        
                wl(writer,2,"this."+fieldName+".assign("+Constants.CORE_TYPE_STMNT_TLS+".getClob(stream));");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.sql.Blob")) {
        
                wl(writer,2,"this."+fieldName+".assign("+Constants.CORE_TYPE_STMNT_TLS+".getBlob(stream));");
                continue;

            } else if (!fld.isSimpleType()) {

                // Any non-simple field is a reference and only its id is read, as Varchar2 when
                // the target mapping has a string id and as Number otherwise, including when no
                // mapping is found.
                ClassMapping cls = getClassMappingByField(fld, class2classmap);

                if (cls != null && cls.isStringId()) {
                    
                    wl(writer,2,"this."+fieldName+".setId("+Constants.CORE_TYPE_STMNT_TLS+".getVarchar2(stream));");
                    
                } else {
                
                    wl(writer,2,"this."+fieldName+".setId("+Constants.CORE_TYPE_STMNT_TLS+".getNumber(stream, true));");

                }
                
                continue;

            } else {

                // Reached only for simple types not listed above, which are read as Varchar2.
                wl(writer,2,"this."+fieldName+".assign("+Constants.CORE_TYPE_STMNT_TLS+".getVarchar2(stream));");

            }

        }

    }
    /**
     * Mirrors doReadSQL column for column, with the matching setter helpers and the same type
     * dispatch.
     */
    public void doWriteSQL(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap, String table) {

        MetaTableInfo info = getConfigurator().getModel().getTablesInfo().get(table);

        if (info == null) {
        	logger.debug(String.format(("Information about table %s for nested table is absent"),table));
            return;
        }

        for (MetaTableColumnInfo col : info.getColumns()) {

            if (col.getName() == null) continue;
            if (col.getName().equals("CLASS_ID")) {

                // System columns are written from the field named by the column name itself.
                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setVarchar2(stream,this."+col.getName()+");");
                continue;

            } else if (col.getName().equals("STATE_ID")) {

                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setVarchar2(stream,this."+col.getName()+");");
                continue;

            } else if (col.getName().equals("COLLECTION_ID")) {

                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setNumber(stream,this."+col.getName()+");");
                continue;

            } else if (col.getName().equals("id".toUpperCase())) {

                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+(classMapping.isStringId() ? 
                                ".setVarchar2" : ".setNumber")+"(stream,this."+col.getName()+");");
                continue;
            }

            String fieldName = StringLibrary.escapeColumnName(col.getName());
            Field fld = getField(classMapping, savedToClass, writer, class2classmap, "", true, fieldName, "");

            // Unmatched columns and, below, nested fields are skipped just as in doReadSQL.
            if (fld == null)
                continue;

            String type = getTrueTypeName(fld, class2classmap);

            if (fld.isNested())
                continue;

            // Long and BigDecimal both use setNumber; on the read side they differ only by the
            // flag passed to getNumber.
            if (fld.isSimpleType() && type.equals("java.lang.Long")) {

                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setNumber(stream,this."+fieldName+");");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.math.BigDecimal")) {
                    
                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setNumber(stream,this."+fieldName+");");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.lang.String")) {

                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setVarchar2(stream,this."+fieldName+");");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.lang.Boolean")) {

                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setVarchar2(stream,this."+fieldName+");");
                continue;

            } else if (fld.isSimpleType() && (type.equals("java.util.Date") || (type.equals("java.sql.Timestamp")))) {

                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setDate(stream,this."+fieldName+");");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.sql.Clob")) {
        
                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setClob(stream,this."+fieldName+");");
                continue;

            } else if (fld.isSimpleType() && type.equals("java.sql.Blob")) {
        
                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setBlob(stream,this."+fieldName+");");
                continue;

            } else if (!fld.isSimpleType()) {
                
                // References write only getId(), matching setId on the read side.
                ClassMapping cls = getClassMappingByField(fld, class2classmap);

                if (cls != null && cls.isStringId()) {
                    
                    wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setVarchar2(stream,this."+fieldName+".getId());");
                    
                } else {
                
                    wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setNumber(stream,this."+fieldName+".getId());");                

                }

                continue;

            } else {

                wl(writer,2,Constants.CORE_TYPE_STMNT_TLS+".setVarchar2(stream,this."+fieldName+");");                

            }

        }

    }

    /**
     * Depth-first search for the field whose flattened, escaped column name equals columnName; the
     * first match wins and null means no field has that column.
     */
    private Field getField (
            ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap,
            String parentComponentName, boolean ownClass, String columnName, String parentComponentNamePrf
    ) {

        Iterator<Field> fields = getAllFields(classMapping, parentComponentName).iterator();

        while (fields.hasNext()) {

            Field field = fields.next();
            
            String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));

            if (!(field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute()))
                continue;
            
            ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);
            
            if (component != null) {
                
                // On each descent the getter path gets a dot and the field's getter signature, and
                // the prefix gets the tree name and #, matching how the declarations were named.
                Field fld = getField(component, savedToClass, writer, class2classmap, (parentComponentName != null ? parentComponentName+"." : "") + field.getGetterSignature(), ownClass, columnName, field.getColNameForTree(fieldName) + "#");

                if (fld != null)
                    return fld;

            } else {

                if (fieldName.equals(columnName))
                    return field;

            }

        }

        return null;

    }

    /**
     * Emits assign(Row), which delegates with seq TRUE, and init(Row, seq), which copies ID, the
     * system columns and every mapped field from the other Row.
     */
    public void doAssignMethod(String savedToClass, ClassMapping classMapping, Map<String,ClassMapping> class2classmap, PrintWriter writer) {

        wl(writer,1,"/** init method */");
        wl(writer,1,"public void assign(Row rt_) {");

        wl(writer,2,"init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE);");
        wl(writer,1,"}");
        wl(writer,1,"/** init method */");
        wl(writer,1,"public void init(Row rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");

        wl(writer,2,"if (seq_ == null || seq_.isNull_booleanValue()) seq_ = " + Constants.CORE_TYPE_BOOLEAN + ".TRUE;");
        wl(writer,2,"boolean seq = seq_.booleanValue();");
        wl(writer,2);

        doAssignFields(classMapping, savedToClass, writer, class2classmap, null, true, "");
        processAssignParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
        
        wl(writer,1,"}");
        wl(writer,1);

    }
    public void processAssignParents(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap) {

        if (classMapping == null)
            return;

        doAssignFields(classMapping, savedToClass, writer, class2classmap, null, false, "");

        processAssignParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);

    }
    public void doAssignFields(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap,
                                String parentComponentName, boolean ownClass, String parentComponentNamePrf) {
    
        // Same guard as doFields, so the ID and system columns are copied exactly when they were
        // declared.
        if (parentComponentName == null && ownClass && !classMapping.isNestedType()) {

            wl(writer,2,"this."+"id".toUpperCase()+".assign(rt_."+"id".toUpperCase()+");");
        	wl(writer,2,"this.CLASS_ID.assign(rt_.CLASS_ID);");
        	wl(writer,2,"this.STATE_ID.assign(rt_.STATE_ID);");
        	wl(writer,2,"this.COLLECTION_ID.assign(rt_.COLLECTION_ID);");

        }

        // Walks getFields here, whereas the declaration and init helpers walk getAllFields.
        classMapping.getFields().forEach(field -> {

            String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));

            if (!(field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute()))
                return;

            ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);

            if (component != null) {

                doAssignFields(component, savedToClass, writer, class2classmap, fieldName, ownClass, field.getColNameForTree(fieldName) + "#");

            } else {

                // Fields flagged seq are guarded by if (seq) in the same way as in doInitFields.
                boolean isSeq = field.getMetaAsString("seq").length() > 0;

                if (isSeq)
                    wl(writer, 2, "if (seq)");

                wl(writer, isSeq ? 3 : 2, "this." + fieldName + ".assign(rt_." + fieldName + ");");

            }

        });

    }

    /**
     * Emits init overloads that fill the Row from a record of the generated class savedToClass,
     * reading each value through its getter; seq_ defaults to TRUE as in the other init methods.
     */
    public void doInitMethod2 (String savedToClass, ClassMapping classMapping, Map<String,ClassMapping> class2classmap, PrintWriter writer) {

        wl(writer,1,"/** init method */");
        wl(writer,1,"public void init("+savedToClass+" rec_) {");

        wl(writer,2,"init(rec_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE);");
        wl(writer,1,"}");
        wl(writer,1,"/** init method */");
        wl(writer,1,"public void init("+savedToClass+" rec_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");

        wl(writer,2,"if (seq_ == null || seq_.isNull_booleanValue()) seq_ = " + Constants.CORE_TYPE_BOOLEAN + ".TRUE;");
        wl(writer,2,"boolean seq = seq_.booleanValue();");
        wl(writer,2);
        
        // ID is copied from getId only when the class is neither a component nor a nested type.
        if (!classMapping.isComponent() && !classMapping.isNestedType())

            wl(writer,2,"this."+"id".toUpperCase()+".assign(rec_.getId());");

        doInitFields2(classMapping, savedToClass, writer, class2classmap, null, true, "");
        processInitParents2(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
        
        wl(writer,1,"}");
        wl(writer,1);

    }    
    public void processInitParents2(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap) {

        if (classMapping == null)
            return;

        doInitFields2(classMapping, savedToClass, writer, class2classmap, null, false, "");
        processInitParents2(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);

    }
    /**
     * Writes the getter-based copy statements into the init(record) body; the lines refer to rec_
     * and seq, so it must only be called there.
     */
    public void doInitFields2 (ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String,ClassMapping> class2classmap, String parentComponentName, boolean ownClass, String parentComponentNamePrf) {
        
        // Kernel classes also skip the class, state and collection ids, matching equals, which
        // does not compare them for kernel classes.
        if (parentComponentName == null && ownClass && !classMapping.isKernel() && !classMapping.isComponent() && !classMapping.isNestedType()) {

            wl(writer,2,"this.CLASS_ID.assign(rec_.getClassId());");
            wl(writer,2,"this.STATE_ID.assign(rec_.getStateId());");
            wl(writer,2,"this.COLLECTION_ID.assign(rec_.getCollectionId());");

        }

        getAllFields(classMapping, parentComponentName).forEach(field -> {

            String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));

            if (!(field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute()))
                return;
            
            ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);

            // For a composite id the fields are read as if top-level, with the getter path reset
            // to null and the prefix to empty; other components extend the getter path with a dot
            // and the prefix with the tree name and #.
            if (component != null)

                doInitFields2(component, savedToClass, writer, class2classmap, component.isCompositeId() ? null : (parentComponentName != null ? parentComponentName+"." : "") + field.getGetterSignature(), ownClass, component.isCompositeId() ? "" : field.getColNameForTree(fieldName) + "#");

            else {

                boolean isSeq = field.getMetaAsString("seq").length() > 0;
                
                if (isSeq)
                    wl(writer,2,"if (seq)");
                
                // Boolean fields pass through bool_char of the runtime library type before
                // assignment; all others are assigned straight from the getter chain.
                if (field.isSimpleType() && getTrueTypeName(field, class2classmap).equalsIgnoreCase("java.lang.Boolean"))
                    wl(writer,isSeq ? 3:2,"this."+fieldName+".assign("+Constants.CORE_TYPE_RTL+".bool_char(rec_."+(parentComponentName != null ? parentComponentName+"." : "") + field.getGetterSignature()+"));");                
                else                    
                    wl(writer,isSeq ? 3:2,"this."+fieldName+".assign(rec_."+(parentComponentName != null ? parentComponentName+"." : "") + field.getGetterSignature() + ");");

            }

        });

    }    

    /**
     * Emits init taking the runtime type of the class's value field; nothing is written when the
     * class has no field named value.
     */
    public void doInitMethod3 (String savedToClass, ClassMapping classMapping, Map<String,ClassMapping> class2classmap, PrintWriter writer) {

        Field f = classMapping.getFieldByName("value");

        if (f != null) {

            wl(writer,1,"/** init method */");
            wl(writer,1,"public void init("+DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(f, class2classmap))+" rec_) {");

            // Nested types assign straight to C_VALUE; others wrap the value in a new record and
            // call init(record), which exists because doInitMethod2 runs for every non-nested
            // class.
            if (classMapping.isNestedType()) {

                if (f.isSimpleType() && getTrueTypeName(f, class2classmap).equalsIgnoreCase("java.lang.Boolean")) {

                    wl(writer,2,"this.C_VALUE.assign("+Constants.CORE_TYPE_RTL+".bool_char(rec_));");                                    
                    // The Boolean conversion needs the runtime core package in the generated file,
                    // so the import is recorded on the mapping.
                    classMapping.addImport("ru.fentetec.platform.business.runtime.core.*");

                }
                else                    
                    wl(writer,2,"this.C_VALUE.assign(rec_);");                                    

            }
            else {

                wl(writer,2,savedToClass+" row_ = new "+savedToClass+"();");
                wl(writer,2,"row_.setValue(rec_);");
                wl(writer,2,"init(row_);");
                
            }
            
            wl(writer,1,"}");
            wl(writer,1);
        }

    }

    /**
     * Emits equals that requires the exact same runtime class, then compares ID and system columns
     * where declared and each mapped field through its own equals, returning false at the first
     * difference.
     */
    private void doEqualsMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer, 1, "/** equals method */");
        wl(writer, 1, "public boolean equals(java.lang.Object obj) {");
        wl(writer, 2, "if (this == obj) return true;");
        wl(writer, 2, "if (obj == null) return false;");
        wl(writer, 2, "if (getClass() != obj.getClass())");
        wl(writer, 3, "return false;");

        wl(writer, 2);
        wl(writer, 2, "Row other = (Row) obj;");

        // ID is compared only when the class is neither a component nor a nested type; the system
        // columns also require a non-kernel class.
        if (!classMapping.isComponent() && !classMapping.isNestedType()) {
            doEqualsField(writer, "id".toUpperCase());

            if (!classMapping.isKernel()) {
                doEqualsField(writer, "CLASS_ID");
                doEqualsField(writer, "STATE_ID");
                doEqualsField(writer, "COLLECTION_ID");
            }

        }

        doEqualsFields(classMapping, savedToClass, writer, class2classmap, "");
        processEqualsParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);

        wl(writer, 2);
        wl(writer, 2, "return true;");
        wl(writer, 1, "}");
        wl(writer, 0);
    }
    /**
     * Adds the comparisons for each superclass in turn, stopping at a null mapping.
     */
    private void processEqualsParents(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap) {
        if (classMapping == null)
            return;
        doEqualsFields(classMapping, savedToClass, writer, class2classmap, "");
        processEqualsParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
    }
    /**
     * Uses getFields with the same property filter as the other helpers, descending into
     * components with the extended prefix so names match the flattened declarations.
     */
    private void doEqualsFields(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap, String parentComponentNamePrf) {
        Iterator<Field> fields = classMapping.getFields().iterator();

        while (fields.hasNext()) {

            Field field = fields.next();
            String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));

            if (!(field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute()))
                continue;

            ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);

            if (component != null) {

                doEqualsFields(component, savedToClass, writer, class2classmap, field.getColNameForTree(fieldName) + "#");

            } else {

                doEqualsField(writer, fieldName);

            }

        }
    }
    /**
     * Emits fieldName.equals(other.fieldName), which relies on the field being initialized, as
     * doFields does for each field it declares.
     */
    private void doEqualsField(PrintWriter writer, String fieldName) {
        wl(writer, 2, "if (!" + fieldName + ".equals(other." + fieldName + "))");
        wl(writer, 3, "return false;");
    }
}
