/*
 * Generates the Java source of a static nested class named RowTable, a column-wise store that
 * keeps one keyed table per mapped column and exchanges whole rows with the entity class. The
 * render method first declares the tables (ID, CLASS_ID, STATE_ID, COLLECTION_ID and each mapped
 * column) and then emits the methods that read those tables: init overloads, assign, copy, load,
 * save, the constructors and clear. Each emitter walks the same column set in two directions: the
 * process* methods climb the superclass chain until the mapping is null, and the do*Fields methods
 * descend into component and composite-key mappings. Every walk applies the same property filter,
 * so each generated method touches exactly the columns that doFields declared. All output goes
 * through the inherited wl helper, whose first number is the indent depth.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.datatype.DataTypeMapper;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassTable;
import ru.fentetec.platform.compiler.orm.util.QuoteUtils;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

@SuppressWarnings("nls")
public class ClassRowTableRenderer extends BasicRenderer {
	/**
	 * The emit order matters only for readability of the output, but the field declarations must
	 * come from doFields with the same filters that clear uses, because the generated constructor
	 * calls clear() to create every declared table.
	 */
	@Override
	public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) throws Exception {
		// static nested class
		setSubClassLevel(1);
		wl(writer,0);
		wl(writer,0, "/** @author Core ORM CodeGenerator */");
		// The copy() that the core clonable interface needs is written by doCopyMethod below.
		wl(writer,0, "public static class " + "RowTable" + " implements java.io.Serializable, "+ Constants.CORE_TYPE_CLONABLE+"<RowTable> {");
		wl(writer,0);
		wl(writer,1, "private static final long serialVersionUID = 1L;");
		wl(writer,1);
		
		// ownClass is true here, so the four system columns are declared once, for this class
		// only; processParents passes false so ancestors add only their own mapped columns.
		doFields(classMapping, savedToClass, writer, class2classmap, null, true, false, "");
		processParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap, false);

		wl(writer, 0);
		doInitMethod(savedToClass, classMapping, class2classmap, writer);
		doInitMethod2(savedToClass, classMapping, class2classmap, writer);
		doClassTableInitMethod(savedToClass, classMapping, class2classmap, writer);
		doAssignMethod(savedToClass, classMapping, class2classmap, writer);
		doCopyMethod(savedToClass, classMapping, class2classmap, writer);
		doLoadMethod(savedToClass, classMapping, class2classmap, writer);
		// Component mappings get load but no save overloads.
		if (!classMapping.isComponent()) {
			doSaveMethod(savedToClass, classMapping, class2classmap, writer);
		}
		
		wl(writer, 0);
		doConstructorMethod(savedToClass, classMapping, class2classmap, writer);
		wl(writer, 0);
		doClearMethod(savedToClass, classMapping, class2classmap, writer);
		
		wl(writer, 0, "}");
		
	}

	/**
	 * Recurses up the superclass chain and stops at the first null mapping. doClear selects
	 * declarations (false) or fresh-table assignments (true) for each ancestor's columns.
	 */
	public void processParents(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap, boolean doClear) {
		if (classMapping == null) {
			return;
		}
		doFields(classMapping, savedToClass, writer, class2classmap, null, false, doClear, "");
		processParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap, doClear);
	}

	/**
	 * The no-arg constructor relies on clear() to give every table a non-null instance. The copy
	 * constructor must call this() first so that assign writes into tables that already exist.
	 */
	public void doConstructorMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "/** constructor method */");
		wl(writer, 1, "public " + "RowTable" + "() {");
		wl(writer, 2, "clear();");
		wl(writer, 1, "}");
		wl(writer, 1);
		
		wl(writer, 1, "/** constructor method */");
		wl(writer, 1, "public " + "RowTable" + "(" + "RowTable" + " other) {");
		wl(writer, 2, "this();");
		wl(writer, 2, "assign(other);");
		wl(writer, 1, "}");
		wl(writer, 1);
	}
	
	/**
	 * Reuses doFields with doClear true, so each declaration such as "public T NAME;" becomes
	 * "NAME = new T();". Because the filter and the recursion are the same as in render, the two
	 * stay in step.
	 */
	public void doClearMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "/** clear method */");
		wl(writer, 1, "public void clear() {");
		wl(writer, 1);
		// ownClass is true here, which makes doFields also reset ID, CLASS_ID, STATE_ID and
		// COLLECTION_ID.
		doFields(classMapping, savedToClass, writer, class2classmap, null, true, true, "");
		processParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap, true);
		wl(writer, 1, "}");
		wl(writer, 1);
	}
	
	/**
	 * Emits three init overloads that copy one Row into this table set; the shorter two pass a seq
	 * of TRUE and a null target index to the full version.
	 */
	public void doInitMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(Row rec_) {");
		wl(writer, 2, "init(rec_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL + ".toNumber());");
		wl(writer, 1, "}");
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(Row rec_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
		wl(writer, 2, "init(rec_, seq_," + Constants.CORE_TYPE_NULL + ".toNumber());");
		wl(writer, 1, "}");
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(Row rec_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " set_) {");
		// A null or null-valued seq_ counts as TRUE, so fields marked "seq" are copied unless the
		// caller passes an explicit FALSE.
		wl(writer, 2, "if (seq_ == null || seq_.isNull_booleanValue()) seq_ = " + Constants.CORE_TYPE_BOOLEAN + ".TRUE;");
		wl(writer, 2, Constants.CORE_TYPE_NUMBER + " i1 = set_;");
		wl(writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
		wl(writer, 2, "boolean seq = seq_.booleanValue();");
		wl(writer, 2);
		// The target index falls back to ID.last() and then to ZERO. With a null set_, a repeated
		// init therefore writes at the current last index instead of after it; for example, with
		// rows 1..3 the row goes to index 3.
		wl(writer, 2, "if (i1.isNull_booleanValue())");
		wl(writer, 3, "i1.assign(this." + "id".toUpperCase() + ".last());");
		wl(writer, 2, "if (i1.isNull_booleanValue())");
		wl(writer, 3, "i1.assign(" + Constants.CORE_TYPE_NUMBER + ".ZERO());");
		// ID is written first, then the system columns from doInitFields, then this class's
		// columns, then those of its ancestors.
		wl(writer, 2, "this." + "id".toUpperCase() + ".get(i1,true).assign(rec_." + "id".toUpperCase() + ");");
		doInitFields(classMapping, savedToClass, writer, class2classmap, null, true, "");
		processInitParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
		wl(writer, 1, "}");
		wl(writer, 1);
	}
	
	public void processInitParents(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap) {
		if (classMapping == null) {
			return;
		}
		doInitFields(classMapping, savedToClass, writer, class2classmap, null, false, "");
		processInitParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
	}
	
	/**
	 * parentComponentName is null and ownClass is true only in the top-level call, so the
	 * system-column copies are emitted once. A component field recurses with its escaped column
	 * name and a "#"-terminated tree prefix, so nested columns resolve to their own table names.
	 */
	public void doInitFields(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap, String parentComponentName, boolean ownClass, String parentComponentNamePrf) {
		if (parentComponentName == null && ownClass) {
			wl(writer, 2, "this.CLASS_ID.get(i1,true).assign(rec_.CLASS_ID);");
			wl(writer, 2, "this.STATE_ID.get(i1,true).assign(rec_.STATE_ID);");
			wl(writer, 2, "this.COLLECTION_ID.get(i1,true).assign(rec_.COLLECTION_ID);");
		}
		getAllFields(classMapping, parentComponentName).stream().
			filter(field -> field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute()).
			forEach(field -> {
				final String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));

				ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);
				if (component != null) {
					// The component name is passed as non-null, which blocks the system-column
					// block inside the recursion.
					doInitFields(component, savedToClass, writer, class2classmap, fieldName, ownClass, field.getColNameForTree(fieldName)+"#");
				} else {
					// Any non-empty "seq" meta value marks the field; the generated line is then
					// guarded by if (seq), so init with seq_ FALSE skips it.
					boolean isSeq = field.getMetaAsString("seq").length() > 0;
					if (isSeq) {
						wl(writer, 2, "if (seq)");
					}
					wl(writer, isSeq ? 3 : 2,
							"this." + fieldName + ".get(i1,true).assign(rec_." + fieldName + ");");
				}
		});		
	}


	/**
	 * Same shape as doInitMethod, but the source is an instance of the entity class and values are
	 * read through its getters; ID comes from rec_.getId().
	 */
	public void doInitMethod2(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(" + savedToClass + " rec_) {");
		wl(writer, 2, "init(rec_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL + ".toNumber());");
		wl(writer, 1, "}");
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(" + savedToClass + " rec_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
		wl(writer, 2, "init(rec_, seq_," + Constants.CORE_TYPE_NULL + ".toNumber());");
		wl(writer, 1, "}");
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(" + savedToClass + " rec_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " set_) {");
		wl(writer, 2, "if (seq_ == null || seq_.isNull_booleanValue()) seq_ = " + Constants.CORE_TYPE_BOOLEAN + ".TRUE;");
		wl(writer, 2, Constants.CORE_TYPE_NUMBER + " i1 = set_;");
		wl(writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
		wl(writer, 2, "boolean seq = seq_.booleanValue();");
		wl(writer, 2);
		wl(writer, 2, "if (i1.isNull_booleanValue())");
		wl(writer, 3, "i1.assign(this." + "id".toUpperCase() + ".last());");
		wl(writer, 2, "if (i1.isNull_booleanValue())");
		wl(writer, 3, "i1.assign(" + Constants.CORE_TYPE_NUMBER + ".ZERO());");
		wl(writer, 2, "this." + "id".toUpperCase() + ".get(i1,true).assign(rec_.getId());");
		doInitFields2(classMapping, savedToClass, writer, class2classmap, null, true, "");
		processInitParents2(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
		wl(writer, 1, "}");
		wl(writer, 1);
	}
	
	public void processInitParents2(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap) {
		if (classMapping == null) {
			return;
		}
		doInitFields2(classMapping, savedToClass, writer, class2classmap, null, false, "");
		processInitParents2(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
	}
	
	public void doInitFields2(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap, String parentComponentName, boolean ownClass, String parentComponentNamePrf) {
		// Kernel and composite-id mappings are expected to lack getClassId, getStateId and
		// getCollectionId, so those three copies are left out for them.
		if (parentComponentName == null && ownClass && !classMapping.isKernel() && !classMapping.isCompositeId()) {
			wl(writer, 2, "this.CLASS_ID.get(i1,true).assign(rec_.getClassId());");
			wl(writer, 2, "this.STATE_ID.get(i1,true).assign(rec_.getStateId());");
			wl(writer, 2, "this.COLLECTION_ID.get(i1,true).assign(rec_.getCollectionId());");
		}
		
		getAllFields(classMapping, parentComponentName).stream()
				.filter(field -> field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute())
				.forEach(field -> {
					final String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));
					ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);
					if (component != null) {
						// A composite id passes a null path and an empty prefix, so its fields are
						// read straight from rec_'s getters. Other components chain the getter
						// path with dots, as in rec_.<parent path>.<getter>. The isCompositeId
						// test in the guard above stops the null path from emitting the system
						// columns a second time.
						doInitFields2(component, savedToClass, writer, class2classmap,
								component.isCompositeId() ? null : (parentComponentName != null ? parentComponentName+"." : "")+field.getGetterSignature(), ownClass,
								component.isCompositeId() ? "" : field.getColNameForTree(fieldName)+"#");
					} else {
						boolean isSeq = field.getMetaAsString("seq").length() > 0;
						if (isSeq) {
							wl(writer, 2, "if (seq)");
						}						
						// Simple Boolean properties go through the RTL bool_char conversion before
						// assignment; every other property is assigned unchanged.
						if (field.isSimpleType() && getTrueTypeName(field, class2classmap).equalsIgnoreCase("java.lang.Boolean")) {
							wl(writer, isSeq ? 3 : 2, "this." + fieldName + ".get(i1,true).assign(" + Constants.CORE_TYPE_RTL + ".bool_char(rec_." +
							                          (parentComponentName != null ? parentComponentName+"." : "")+field.getGetterSignature() + "));");
						} else {
							wl(writer, isSeq ? 3 : 2, "this." + fieldName + ".get(i1,true).assign(rec_." +
									(parentComponentName != null ? parentComponentName+"." : "")+field.getGetterSignature() + ");");
						}
					}
				});
	}
	
	/**
	 * The generated save walks the keys from ID.first() to ID.last() inclusive. For each key it
	 * builds a new entity, fills it from that row, stamps the collection and class id, saves it,
	 * and then re-inits the row from the saved entity so that values set during save flow back. It
	 * returns the number of rows processed; for example, keys 1..3 give three saves and a result
	 * of 3.
	 */
	public void doSaveMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "public " + Constants.CORE_TYPE_NUMBER + " save(" + Constants.CORE_TYPE_NUMBER + " collectionId, " + Constants.CORE_TYPE_VARCHAR2 + " stateId, " + Constants.CORE_TYPE_BOOLEAN + " seq) {");
		wl(writer, 2, Constants.CORE_TYPE_NUMBER + " first = this." + "id".toUpperCase() + ".first();");
		// With an empty ID table, nothing is saved and a null-valued Number is returned rather
		// than zero.
		wl(writer, 2, "if (first.isNull_booleanValue()) return new " + Constants.CORE_TYPE_NUMBER + "();");
		wl(writer, 2, Constants.CORE_TYPE_NUMBER + " last = this." + "id".toUpperCase() + ".last();");
		wl(writer, 2, Constants.CORE_TYPE_VARCHAR2 + " stateId_ = new " + Constants.CORE_TYPE_VARCHAR2 + "(stateId);");
		// When the mapping has "state-id" meta, its value becomes the state used for a null state
		// argument; otherwise the caller's value is passed as it is.
		if (classMapping.getMeta("state-id") != null) {
			wl(writer, 2, "if (stateId_.isNull_booleanValue()) stateId_.assign(\"" + classMapping.getMetaAsString("state-id") + "\");");
		}
		// A collection id equal to 0 is reported through the message package as a NO_STATIC error
		// for this class id.
		wl(writer, 2, "if (collectionId != null && collectionId.eq(0).booleanValue())");
		wl(writer, 3, Constants.CORE_TYPE_CONTEXT + ".getPackage(" + Constants.CORE_TYPE_MESSAGE + ".class).err(-20999, \"CLS\",\"NO_STATIC\",\"" + classMapping.getMeta("class-id") + "\");");

		wl(writer, 2, "int i = 0;");
		// The loop steps through every long between first and last, so each key in that range is
		// visited whether or not it holds a row.
		wl(writer, 2, "for (java.lang.Long k = first.getLongValue();k <= last.getLongValue();k++) {");
		wl(writer, 3, savedToClass + " rec = new " + savedToClass + "();");
		wl(writer, 3, "rec.init(this, seq, new " + Constants.CORE_TYPE_NUMBER + "(k));");
		wl(writer, 3, "rec.setCollectionId(collectionId);");

		if (classMapping.getMeta("class-id") != null) {
			wl(writer, 3, "rec.setClassId(new " + Constants.CORE_TYPE_VARCHAR2 + "(\"" + MetaAttributeHelper.getMetaAsString(classMapping.getMeta("class-id")) + "\"));");
		}
		// The entity's save takes a typed null id (varchar2 for string-id or kernel mappings,
		// number otherwise); composite-id mappings pass a new ExtId instance instead.
		if (!classMapping.isWithCompositeId()) {
			wl(writer, 3,
					"rec.save(" + Constants.CORE_TYPE_NULL + (classMapping.isStringId() || classMapping.isKernel() ? ".toVarchar2()," : ".toNumber(),") +
									Constants.CORE_TYPE_NULL + ".toBoolean(),stateId_,seq);");
		} else {
			wl(writer, 3, "rec.save(new " + savedToClass + "ExtId" + "(), " + Constants.CORE_TYPE_NULL + ".toBoolean(),stateId_,seq);");
		}
		// The same key k is reused, so the saved entity overwrites the row it was built from.
		wl(writer, 3, "this.init(rec, seq, new " + Constants.CORE_TYPE_NUMBER + "(k));");
		wl(writer, 3, "i++;");
		wl(writer, 2, "}");
		wl(writer, 2, "return new " + Constants.CORE_TYPE_NUMBER + "(i);");
		wl(writer, 1, "}");
		wl(writer, 1);
		// These convenience overloads default seq to TRUE and the state or collection to
		// null-valued instances; the no-arg form throws away the count.
		wl(writer, 1, "public " + Constants.CORE_TYPE_NUMBER + " save(" + Constants.CORE_TYPE_NUMBER + " collectionId, " + Constants.CORE_TYPE_VARCHAR2 + " stateId) {");
		wl(writer, 2, "return save(collectionId, stateId, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE);");
		wl(writer, 1, "}");
		wl(writer, 1);
		wl(writer, 1, "public " + Constants.CORE_TYPE_NUMBER + " save(" + Constants.CORE_TYPE_NUMBER + " collectionId) {");
		wl(writer, 2, "return save(collectionId, new " + Constants.CORE_TYPE_VARCHAR2 + "(), " + Constants.CORE_TYPE_BOOLEAN + ".TRUE);");
		wl(writer, 1, "}");	
		wl(writer, 1);	
		wl(writer, 1, "public void save() {");
		wl(writer, 2, "save(new " + Constants.CORE_TYPE_NUMBER + "(), new " + Constants.CORE_TYPE_VARCHAR2 + "(), " + Constants.CORE_TYPE_BOOLEAN + ".TRUE);");
		wl(writer, 1, "}");	
		wl(writer,1,"");	

	}
	
	/**
	 * The new instance's constructor has already cleared every table, so assign only has to copy
	 * columns across.
	 */
	public void doCopyMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "@Override");
		wl(writer, 1, "public RowTable copy() {");
		wl(writer, 2,"RowTable rt  = new RowTable();");
		wl(writer, 2,"rt.assign(this);");
		wl(writer, 2,"return rt;");
		wl(writer, 1, "}");	
		wl(writer,1);	
	}
	
	/**
	 * The generated load takes one of three shapes, chosen at generation time: without table
	 * metadata it reports NO_INSTANCES and returns null; if the table has no COLLECTION_ID column
	 * it always returns ZERO; otherwise it queries the collection's rows and appends each one.
	 */
	public void doLoadMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "public " + Constants.CORE_TYPE_NUMBER + " load(" + Constants.CORE_TYPE_NUMBER + " collectionId) {");
		MetaClassTable tbl = classMapping.getMetaClass().getTable();
		if (tbl == null) {
			wl(writer, 2, Constants.CORE_TYPE_PACKAGES_FULL+".message().err(-20999,\"CLS\",\"NO_INSTANCES\",\""+classMapping.getMetaClass().getId()+"\");");
			wl(writer, 2, "return null;");
		} else if (!tbl.getCols().containsKey("COLLECTION_ID")) {
			wl(writer, 2, "return  " + Constants.CORE_TYPE_NUMBER + ".ZERO();");
		} else {
			// Added to the mapping's imports so the generated call to createExtendedSQLQuery
			// compiles without a qualifier.
			classMapping.getImports().add("static "+Constants.TYPE_QUERY_HELPER+"."+"createExtendedSQLQuery");
			// A null, null-valued or zero collection id returns ZERO without running the query.
			wl(writer,2,"if (collectionId == null || collectionId.isNull_booleanValue() || collectionId.eq(0l).booleanValue())");
			wl(writer,3,"return  " + Constants.CORE_TYPE_NUMBER + ".ZERO();");
			wl(writer,2,Constants.TYPE_SCROLLABLE_RESULTS+" list = null;");
			wl(writer,2,Constants.CORE_TYPE_NUMBER+" i = new "+Constants.CORE_TYPE_NUMBER+"(0l);");
			wl(writer,2,"try {");
			
			// Selects rowid for row-id mappings and id otherwise, from the ACTUAL-archive table
			// name escaped by QuoteUtils, filtered by the pColId parameter.
			wl(writer,3,"list = "+Constants.TYPE_QUERY_HELPER+".scroll("
					+(classMapping.isRowId() ? "createExtendedSQLQuery(\"select  a1.rowid\\nfrom ": 
						"createExtendedSQLQuery(\"select  a1.id\\nfrom ")+QuoteUtils.escape(classMapping.getTableName(ArchiveCondition.ACTUAL))+" a1 where collection_Id = :pColId\")");
			wl(writer,4,".addSynchronizedEntityClasses("+classMapping.getCanonicalName()+".Ref.get$$EntityClasses())");
			wl(writer,4,".setLong(\"pColId\", collectionId.getLongValue())");
			wl(writer,4,".setFetchSize(10));");
			wl(writer,3,"while (list.next()) {");
			// Row-id and string-id keys are read as String and wrapped in varchar2; other keys are
			// read as BigDecimal and wrapped in Number. The Ref then resolves the instance that
			// init copies.
			wl(writer,4,savedToClass+".Ref ref = new "+classMapping.getCanonicalName()+".Ref(new "+
					(classMapping.isRowId() || classMapping.isStringId() ?
							Constants.CORE_TYPE_VARCHAR2+"((java.lang.String)list.get()[0]));" :
								Constants.CORE_TYPE_NUMBER+"((java.math.BigDecimal)list.get()[0]));"));
			// i starts at 0 and is never null-valued, so init uses it directly as the target
			// index; the first loaded row goes to index 0 and i ends as the row count.
			wl(writer,4,"this.init(ref.get$Instance(),"+Constants.CORE_TYPE_BOOLEAN+".TRUE, i);");
			wl(writer,4,"i.assign(i.add(1l));");
			wl(writer,3,"}");
			// The finally block closes the scrollable results whether the loop finishes or throws.
			wl(writer,2,"} finally {");
			wl(writer,3,"if (list != null) {");
			wl(writer,4,"list.close();");	
			wl(writer,4,"list = null;");	
			wl(writer,3,"}");					
			wl(writer,2,"}");
			wl(writer,2,"return i;");
		}
        wl(writer, 1, "}");
		wl(writer, 1);
		wl(writer,1);	

	}

	/**
	 * A null argument is replaced by a freshly constructed, and so cleared, RowTable, so
	 * assign(null) copies from empty tables.
	 */
	public void doAssignMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "/** assign method */");
		wl(writer, 1, "public void assign(" + "RowTable" + " other) {");
		wl(writer, 2, "RowTable obj = other;");
		wl(writer, 2, "if (obj == null) obj = new " + "RowTable" + "();");
		doAssignFields(classMapping, savedToClass, writer, class2classmap, null, true, "");
		processAssignParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
		wl(writer, 1, "}");
		wl(writer, 1);
	}

	public void processAssignParents(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap) {
		if (classMapping == null) {
			return;
		}
		doAssignFields(classMapping, savedToClass, writer, class2classmap, null, false, "");
		processAssignParents(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
	}
	
	/**
	 * Uses the same guard and recursion as doInitFields: the four system columns are copied once
	 * at the top level, then each column table is assigned table-to-table, with components
	 * expanded into their prefixed columns.
	 */
	public void doAssignFields(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap, String parentComponentName, boolean ownClass, String parentComponentNamePrf) {
    	if (parentComponentName == null && ownClass) {
			wl(writer, 2, "this." + "id".toUpperCase() + ".assign(obj." + "id".toUpperCase() + ");");
			wl(writer, 2, "this.CLASS_ID.assign(obj.CLASS_ID);");
			wl(writer, 2, "this.STATE_ID.assign(obj.STATE_ID);");
			wl(writer, 2, "this.COLLECTION_ID.assign(obj.COLLECTION_ID);");
    	}

		getAllFields(classMapping, parentComponentName).stream().
			filter(field -> field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute()).
			forEach(field -> {
				final String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));
				ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);
				if (component != null) {
					doAssignFields(component, savedToClass, writer, class2classmap, fieldName, ownClass, field.getColNameForTree(fieldName)+"#");
				} else {
					wl(writer, 2, "this." + fieldName + ".assign(obj." + fieldName + ");");
				}
		});
    }	
    
	

	/**
	 * Serves both declaration (doClear false, "public Type NAME;") and reset (doClear true, " NAME
	 * = new Type();"), so the two can never disagree on types.
	 */
	public void doFields(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap, String parentComponentName, boolean ownClass, boolean doClear, String parentComponentNamePrf) {
		String fieldScope = "public";
		// The ID table type is chosen here: an ExtId.Table for composite ids, a string table for
		// string ids, and a number table otherwise.
		if (parentComponentName == null && ownClass) {
			if (!classMapping.isWithCompositeId()) {
				wl(writer, 2, "" + (!doClear ? fieldScope + " " + (classMapping.isStringId() ? Constants.CORE_TYPE_STRINGTABLE : Constants.CORE_TYPE_NUMBERTABLE) : "") + " "
						+ "id".toUpperCase() + (!doClear ? "" : " = new " + (classMapping.isStringId() ? Constants.CORE_TYPE_STRINGTABLE : Constants.CORE_TYPE_NUMBERTABLE) + "()") + ";");
			} else {
				if (!doClear){
					wl(writer, 2, fieldScope + " " + savedToClass + "ExtId" + ".Table " + "id".toUpperCase() + ";");
				} else {
					wl(writer, 2, "id".toUpperCase() + " = new " + savedToClass + "ExtId" + ".Table();");
				}
			}
			wl(writer, 2, "" + (!doClear ? fieldScope + " " + Constants.CORE_TYPE_STRINGTABLE : "") + " "
					+ "CLASS_ID" + (!doClear ? "" : " = new " + Constants.CORE_TYPE_STRINGTABLE + "()") + ";");
			wl(writer, 2, "" + (!doClear ? fieldScope + " " + Constants.CORE_TYPE_STRINGTABLE : "") + " "
					+ "STATE_ID" + (!doClear ? "" : " = new " + Constants.CORE_TYPE_STRINGTABLE + "()") + ";");
			wl(writer, 2, "" + (!doClear ? fieldScope + " " + Constants.CORE_TYPE_NUMBERTABLE : "") + " "
					+ "COLLECTION_ID" + (!doClear ? "" : " = new " + Constants.CORE_TYPE_NUMBERTABLE + "()") + ";");
		}
		getAllFields(classMapping, parentComponentName).forEach(field -> {
			final String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(), parentComponentNamePrf));
			// The escaped name is computed before the filter because isSystemAttribute needs it;
			// this keeps the columns declared in the block above from being declared twice.
			if (field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field, false) && !field.isMappedAttribute() && !Field.isSystemAttribute(fieldName)) {
				ClassMapping component = getMappingForComponentOrCompositeKey(classMapping, field);
				if (component != null) {
					doFields(component, savedToClass, writer, class2classmap, fieldName, ownClass, doClear, field.getColNameForTree(fieldName)+"#");
                } else if (field.isSimpleType()) {
            		String type = DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(field, class2classmap));
            		type = DataTypeMapper.convertRTType2RTTableType(type);	
                	wl(writer, 2, "" + (!doClear ? fieldScope + " " + type : "")  + " " + fieldName + (!doClear ? "" : " = new " + type + "()") + ";");
    			} else if (field.isComponent() && !field.isCoreObject()) {
                	wl(writer, 2, "" + (!doClear ? fieldScope + " " + getTrueTypeName(field, class2classmap)+".Table" : "")  + " " + fieldName + (!doClear ? "" : " = new " + getTrueTypeName(field, class2classmap) + ".Table()") + ";");
    			} else if (field.isNested()){
                	wl(writer, 2, "" + (!doClear ? fieldScope + " " + field.getMetaAsString("nested_arr")+".Table" : "")  + " " + fieldName + (!doClear ? "" : " = new " + field.getMetaAsString("nested_arr") + ".Table()") + ";");
				} else {
                	wl(writer, 2, "" + (!doClear ? fieldScope + " " + getTrueTypeName(field, class2classmap)+"."+"Ref.Table" : "")  + " " + fieldName + (!doClear ? "" : " = new " + getTrueTypeName(field, class2classmap) + "."+"Ref.Table()") + ";");
				} 
			}
		});
	}	

	/**
	 * Emits init overloads that copy a key range of another class's Table into this store; the
	 * shorter forms pass null-valued numbers for first, last and target index.
	 */
	public void doClassTableInitMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(" + savedToClass + ".Table" + " rt_) {");
		wl(writer, 2, "init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
		wl(writer, 1, "}");
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(" + savedToClass + ".Table" + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
		wl(writer, 2, "init(rt_, seq_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
		wl(writer, 1, "}");
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(" + savedToClass + ".Table" + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_) {");
		wl(writer, 2, "init(rt_, seq_, first_," + Constants.CORE_TYPE_NULL + ".toNumber()," + Constants.CORE_TYPE_NULL + ".toNumber());");
		wl(writer, 1, "}");
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(" + savedToClass + ".Table" + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_) {");
		wl(writer, 2, "init(rt_, seq_, first_, last_," + Constants.CORE_TYPE_NULL + ".toNumber());");
		wl(writer, 1, "}");
		wl(writer, 1, "/** init method */");
		wl(writer, 1, "public void init(" + savedToClass + ".Table" + " rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " first_, " + Constants.CORE_TYPE_NUMBER + " last_, " + Constants.CORE_TYPE_NUMBER + " set_) {");
		wl(writer, 2, Constants.CORE_TYPE_NUMBER + " i1 = set_;");
		wl(writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
		wl(writer, 2, Constants.CORE_TYPE_NUMBER + " k1 = first_;");
		wl(writer, 2, "if (k1 == null) k1 = new " + Constants.CORE_TYPE_NUMBER + "();");
		wl(writer, 2, Constants.CORE_TYPE_NUMBER + " k2 = last_;");
		wl(writer, 2, "if (k2 == null) k2 = new " + Constants.CORE_TYPE_NUMBER + "();");
		wl(writer, 2);
		// The start index falls back to ID.last() and then to ZERO, and it is incremented before
		// each write, so copied rows are appended. For example, with this.ID.last()=2 and source
		// keys 1..3, the rows land at indexes 3, 4 and 5; into an empty store they land at 1, 2
		// and 3.
		wl(writer, 2, "if (i1.isNull_booleanValue())");
		wl(writer, 3, "i1.assign(this." + "id".toUpperCase() + ".last());");
		wl(writer, 2, "if (i1.isNull_booleanValue())");
		wl(writer, 3, "i1.assign(" + Constants.CORE_TYPE_NUMBER + ".ZERO());");
		// The null check on rt_ comes after the index defaults, but nothing is written when rt_ is
		// null.
		wl(writer, 2, "if (rt_ == null) return;");
		wl(writer, 2, "if (k1.isNull_booleanValue())");
		wl(writer, 3, "k1.assign(rt_.first());");
		wl(writer, 2, "if (k2.isNull_booleanValue())");
		wl(writer, 3, "k2.assign(rt_.last());");
		// The range defaults to rt_.first()..rt_.last(); if either end key is absent, nothing is
		// copied.
		wl(writer, 2, "if (!rt_.exists(k1).booleanValue())");
		wl(writer, 3, "return;");
		wl(writer, 2, "if (!rt_.exists(k2).booleanValue())");
		wl(writer, 3, "return;");
		// Each element is fetched with get(k, true) and handed to the three-argument init, with i1
		// as the explicit target index.
		wl(writer, 2, "for (java.lang.Long k = k1.getLongValue();k <= k2.getLongValue();k++) {");
		wl(writer, 3, "i1.assign(i1.add(1l));");
		wl(writer, 3, "this.init(rt_.get(new " + Constants.CORE_TYPE_NUMBER + "(k), true), seq_, i1);");
		wl(writer, 2, "}");
		wl(writer, 1, "}");
		wl(writer, 1);
	}
	


}
