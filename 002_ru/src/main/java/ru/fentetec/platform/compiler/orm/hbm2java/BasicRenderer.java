/*
 * Generates Java source for ORM-mapped classes. Subclasses call doGetter, doSetter and
 * doTableNameMethods, which print accessor and table-name methods line by line through wl.
 * Indentation comes from the shared tabs table plus the instance's subClassLevel. The Configurator
 * held by each renderer supplies the id member name, the version columns, the field replacements
 * and the metamodel, and doChildClass copies it into a nested renderer before that renderer writes
 * to the same writer. Helper methods classify fields and find a field's ClassMapping by fully
 * qualified name, falling back to a depth-first walk through subclasses. archiveCondition picks
 * which table and superclass names the table-name methods emit.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.datatype.DataTypeMapper;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClass;
import ru.fentetec.platform.compiler.orm.util.QuoteUtils;

/**
 * Abstract base. The render method called in doChildClass is inherited from AbstractRenderer,
 * while this class supplies field classification, lookup helpers and emission routines shared by
 * concrete renderers.
 */
public abstract class BasicRenderer extends AbstractRenderer {
    /**
     * Holds the naming settings and the model used by almost every emitted line. It can be
     * replaced through setConfigurator, and doChildClass copies it into child renderers so their
     * output uses the same id name and version columns.
     */
    Configurator configurator;
    /**
     * Extra indent depth added to every wl call. A nested renderer raises it to shift all of its
     * output inward. It starts at 0.
     */
    int subClassLevel;
    
    /**
     * Indent strings by depth, where index n holds n groups of four spaces. The static block fills
     * it once for every instance, so only depths 0 through 10 exist.
     */
    private static final List<String> tabs = new ArrayList<String>();
    /**
     * Selects the table name and superclass variant used by doTableNameMethods. It is ACTUAL
     * unless setArchiveCondition changes it.
     */
    private ArchiveCondition archiveCondition = ArchiveCondition.ACTUAL;

    public BasicRenderer() {
        // Each renderer starts with its own new Configurator. Callers that need shared settings
        // must replace it through setConfigurator, as doChildClass does.
        configurator = new Configurator();
        subClassLevel = 0;
    }

    static {
        // Index 0 holds the empty string, so depth zero adds no indent.
        tabs.add("");
        StringBuilder tab;
        // Builds depths 1 to 10. For i = 3 the inner loop appends four spaces three times, giving
        // a 12-space string. A wl call whose outline plus subClassLevel goes above 10 makes
        // tabs.get throw IndexOutOfBoundsException.
        for (int i = 1; i <= 10; i++) {
            tab = new StringBuilder();
            for (int k = 1; k <= i; k++) {
                tab.append("    ");
            }
            tabs.add(tab.toString());
        }
    }

    protected ArchiveCondition getArchiveCondition() {
        return archiveCondition;
    }

    protected void setArchiveCondition(ArchiveCondition archiveCondition) {
        this.archiveCondition = archiveCondition;
    }

    /**
     * Joins the identifier mapping's fields into a parameter list, each entry being the converted
     * runtime type name, a space and the escaped field name. Two fields a and b give "T1 a, T2 b",
     * where T1 and T2 are their converted types. A mapping with no fields gives an empty string.
     */
    public static String getParamsIdentifier(Map<String, ClassMapping> class2classmap, ClassMapping identifierMapping) {
        String paramFields = identifierMapping.getFields().stream().map(fld -> DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(fld, class2classmap)) + " " + fld.getEscapedName()).collect(Collectors.joining(", "));
        return paramFields;
    }

    /**
     * Returns the first field that is a composite key, is named exactly identifier, and has a type
     * registered in the static ClassMapping components map. If no field meets all three tests, the
     * result is an empty Optional.
     */
    public static Optional<Field> getIdentifierField(ClassMapping classMapping) {
        return classMapping.getFields().stream().filter(field -> field.isCompositeKey() && "identifier".equals(field.getName()) && ClassMapping.getComponents().containsKey(field.getType())).findFirst();
    }

    /**
     * Sets the extra depth applied by wl. Outline plus this level must stay within the 0 to 10
     * range of tabs.
     */
    protected void setSubClassLevel(int level) {
        subClassLevel = level;
    }

    @Override
    public Configurator getConfigurator() {
        return configurator;
    }

    @Override
    public void setConfigurator(Configurator configurator) {
        this.configurator = configurator;
    }

    /**
     * Decides whether a field belongs to the object system rather than to user data. Tests run in
     * order and the first match wins. Components and composite keys always give false. The id
     * fields and version columns give true even for kernel classes. When checkKernel is set, a
     * kernel class then stops with false, so stateId, collectionId, classId and key$ count only
     * for non-kernel classes or when checkKernel is false.
     */
    protected boolean isClassObjectField(ClassMapping classMapping, Field field, boolean checkKernel) {
        if (classMapping.isComponent())
            return false;
        if (field.isCompositeKey())
            return false;
        // && binds tighter than ||. Any field named id in any letter case matches, but identifier
        // matches only when the field is also a primary key.
        if (field.getName().equalsIgnoreCase("id") || field.isPrimaryKey() && field.getName().equals("identifier"))
            return true;
        // If getIdName() returns null, equalsIgnoreCase returns false and this test simply does
        // not match.
        if (field.getName().equalsIgnoreCase(configurator.getIdName()))
            return true;
        if (isVersionField(field))
            return true;
        // Comes after the id and version tests, so kernel classes still report those fields as
        // system fields.
        if (checkKernel) {
            if (classMapping.isKernel())
                return false;
        }
        if (field.getName().equals("stateId"))
            return true;
        if (field.getName().equals("collectionId"))
            return true;
        if (field.getName().equals("classId"))
            return true;
        return this.isKeyField(field);
    }

    /**
     * This default overload applies the kernel cutoff.
     */
    protected boolean isClassObjectField(ClassMapping classMapping, Field field) {
        return isClassObjectField(classMapping, field, true);
    }

    /**
     * A field is a version field when its column matches either the version-user column or the
     * version sequence column.
     */
    protected boolean isVersionField(Field field) {
        return isVersionUserField(field) || isVersionSnField(field);
    }

    protected boolean isVersionUserField(Field field) {
        // Each test first checks that the configurator entry exists, so a model without that kind
        // of versioning never matches. The match is a case-sensitive equals against the field's
        // column name.
        return configurator.getVersionUser() != null && field.getColName(false, "").equals(configurator.getVersionUser().getColumn());
    }

    protected boolean isVersionSnField(Field field) {
        return configurator.getVersion() != null && field.getColName(false, "").equals(configurator.getVersion().getColumn());
    }

    /**
     * Only the exact name key$ matches.
     */
    protected boolean isKeyField(Field field) {
        return field.getName().equals("key$");
    }

    /**
     * Defined by exclusion: a field is a component when it is not a version field, core object,
     * simple type, nested field or composite key.
     */
    protected boolean fieldIsComponent(Field field) {
    	return !isVersionField(field) && !field.isCoreObject() && !field.isSimpleType() && !field.isNested() && !field.isCompositeKey();
    }
    
    /**
     * Composite keys count here even though fieldIsComponent excludes them.
     */
    protected boolean fieldIsComponentOrCompositeKey(Field field) {
    	return field.isCompositeKey() || fieldIsComponent(field);
    }
    
    protected ClassMapping getMappingForComponent(ClassMapping classMapping, Field field) {
        // Returns null unless the field is a component. Otherwise it looks up getAllSubComponents
        // with the key type name, then a pipe, then field name. A field addr of type a.b.Addr uses
        // the key "a.b.Addr|addr". A missing entry also gives null.
        return !field.isComponent() ? null : classMapping.getAllSubComponents().get(field.getClassType().getFullyQualifiedName() + "|" + field.getName());
    }
    
    protected ClassMapping getMappingForComponentOrCompositeKey(ClassMapping classMapping, Field field) {
        // When the component lookup finds nothing and the field is a composite key, it falls back
        // to the static components map keyed by the field type. Otherwise the result can still be
        // null.
        ClassMapping component = getMappingForComponent(classMapping, field);
        if (component == null && field.isCompositeKey())
            component = ClassMapping.getComponents().get(field.getType());
        return component;
    }

    /**
     * Tries a direct lookup by the field type's fully qualified name first. Only on a miss does it
     * fall back to the tree search.
     */
    protected ClassMapping getClassMappingByField(Field field, Map<String, ClassMapping> class2classmap) {
        ClassMapping map = class2classmap.get(field.getClassType().getFullyQualifiedName());
        if (map == null) {
            map = searchInTree(field, class2classmap);
        }
        return map;
    }

    /**
     * Goes through the top-level mappings in the map's iteration order. It checks each canonical
     * name, then searches that mapping's subclasses depth-first before moving on. The first match
     * wins, and null means nothing matched anywhere.
     */
    private ClassMapping searchInTree(Field field, Map<String, ClassMapping> class2classmap) {
        ClassMapping child;
        for (ClassMapping map: class2classmap.values()) {
            if (map.getCanonicalName().equals(field.getClassType().getFullyQualifiedName()))
                return map;
            child = searchInChild(field, map);
            if (child != null)
                return child;
        }
        return null;
    }

    /**
     * Recursive depth-first search through subclasses that returns the first descendant whose
     * canonical name equals the field type's name, or null. The recursion goes as deep as the
     * inheritance hierarchy.
     */
    private ClassMapping searchInChild(Field field, ClassMapping map) {
        ClassMapping child;
        for (ClassMapping childMap: map.getSubclasses()) {
            if (childMap.getCanonicalName().equals(field.getClassType().getFullyQualifiedName()))
                return childMap;
            child = searchInChild(field, childMap);
            if (child != null)
                return child;
        }
        return null;
    }

    /**
     * Copies this renderer's Configurator into the child before rendering, so the nested output
     * uses the same id name, version columns and model. The child writes into the same mainwriter.
     */
    protected void doChildClass(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter mainwriter, BasicRenderer childClass) throws Exception {
        childClass.setConfigurator(getConfigurator());
        childClass.render(savedToPackage, savedToClass, classMapping, class2classmap, mainwriter);
    }

    /**
     * Prints text with no indent and no newline, for continuing a line started elsewhere.
     */
    protected void ws(PrintWriter writer, String text) {
        writer.print(text);
    }

    /**
     * A null text prints a bare newline with no indent. Otherwise the text is prefixed by tabs at
     * outline plus subClassLevel, so outline 2 with subClassLevel 1 gives 12 spaces.
     */
    protected void wl(PrintWriter writer, int outline, String text) {
        if (text == null)
            writer.println();
        else
            writer.println(tabs.get(outline + subClassLevel) + text);
    }

    /**
     * Prints an empty line. The outline argument is not used for it.
     */
    protected void wl(PrintWriter writer, int outline) {
        wl(writer, outline, null);
    }

    /**
     * Walks up the parent ids through the configurator's model and returns true at the first
     * ancestor that has instances or its own table. Reaching a root, or a parent id missing from
     * the model, ends the walk with false. If the matching ancestor is kernel, cls is also marked
     * kernel with a string id, so callers that read isKernel afterwards see the change.
     */
    protected boolean hasParentInstance(ClassMapping cls){
        MetaClass tmpCls = cls.getMetaClass();
        while (tmpCls.getParentId() != null) {
            tmpCls = getConfigurator().getModel().getClasses().get(tmpCls.getParentId());
            if (tmpCls == null)
                break;
            // Boolean.TRUE.equals treats a null isHasInstances as false instead of throwing.
            if (Boolean.TRUE.equals(tmpCls.isHasInstances()) || tmpCls.getTable() != null) {
                // ядровой предок делает класс ядровым со строковым идентификатором
                if (tmpCls.isKernel()) {
                    cls.setKernel(true);
                    cls.setStringId(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Emits three methods into the generated class. A private static get$$TableName returns the
     * table name for archiveCondition. A static get$$TableNames starts from the superclass list,
     * or a new list at the root, and adds this class's table unless the class is abstract. An
     * instance get$TableNames override delegates to it. For concrete Root and Child, Child's list
     * is rootTable followed by childTable.
     */
    void doTableNameMethods(ClassMapping classMapping, PrintWriter writer) {
		// The ArrayList import is needed by the root case, which constructs a new list.
		classMapping.getImports().add("java.util.ArrayList");
		wl(writer, 2, "private static java.lang.String get$$TableName() {");
		wl(writer, 3, "return \"" + QuoteUtils.escape(classMapping.getTableName(archiveCondition)) + "\";");
		wl(writer, 2, "}");
		wl(writer, 2);
		wl(writer, 2, "static java.util.List<java.lang.String> get$$TableNames() {");
		// The no-argument getSuperClass only decides whether a superclass exists. The
		// archive-condition variant supplies the name that is actually emitted.
		if (classMapping.getSuperClass() == null) {
			wl(writer, 3, "java.util.List<java.lang.String> tableNames = new ArrayList<java.lang.String>();");
		} else {
			String superClass = classMapping.getSuperClass(archiveCondition);
			// Superclass names listed in the configurator's field replacements, compared in lower
			// case, are prefixed with this class's package name.
			if (configurator.getFieldReplaces().contains(superClass.toLowerCase()))
				superClass = classMapping.getPackageName() + "." + superClass;
			wl(writer, 3, "java.util.List<java.lang.String> tableNames = " + superClass + ".get$$TableNames();");
		}
		// An abstract class adds no table of its own and only passes on the inherited list.
		if (!classMapping.isAbstracted())
			wl(writer, 3, "tableNames.add(get$$TableName());");
		wl(writer, 3, "return tableNames;");
		wl(writer, 2, "}");
		wl(writer, 2);
		wl(writer, 2, "@Override");
		wl(writer, 2, "public java.util.List<java.lang.String> get$TableNames() {");
		wl(writer, 3, "return get$$TableNames();");
		wl(writer, 2, "}");
		wl(writer, 2);
	}
    
    protected List<Field> getAllFields(ClassMapping classMapping, String parentComponentName) {
    	// Without a parent component name it returns only the mapping's own fields. Inside a
    	// component it uses getAllFields instead.
    	return parentComponentName == null ? classMapping.getFields() : classMapping.getAllFields();
    }

    protected void putCheckRefresh(ClassMapping classMapping, PrintWriter writer){
		// Treats the field as part of the main class's composite key by default.
		putCheckRefresh(classMapping, writer, true);
    }

	protected void putCheckRefresh(ClassMapping classMapping, PrintWriter writer, boolean isCompositeKeyFieldInMainClass) {
		// Entities always get the checkRefresh$() call. Components skip it unless the mapping is a
		// composite id and the field sits in the main class's composite key. A composite-id
		// component called with the flag false therefore emits nothing.
		if (classMapping.isComponent() && (!classMapping.isCompositeId() || !isCompositeKeyFieldInMainClass))
			return;
		else
			wl(writer, 2, "this.checkRefresh$();");
	}
	
    /**
     * Emits the getters for one field and returns tp. The branch is chosen in order. Simple types
     * in getter/setter runtime mode wrap the raw value in tp. Component-like fields get lazy
     * getters. Nested fields get a lazily created instance. Every other field returns a Ref of its
     * target. Functional fields get a public wrapper that passes true to a worker taking
     * callMethod$. Boolean-style fields get an extra accessor at the end.
     */
    protected String doGetter(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer, Field field, String tp, boolean isCompositeKeyFieldInMainClass) {
        // The scope-get meta sets access, defaulting to public. Functional fields force the worker
        // to private because their public wrapper is emitted separately.
        String getAccessScope = getFieldScope(field, "scope-get", "public");
        if (field.isFunctional())
            getAccessScope = "private";

        // The field-description meta becomes a Javadoc block above the getter.
        if (field.getMeta("field-description") != null)
            wl(writer, 1, "/** \n" + toJavaDoc(field.getMetaAsString("field-description"), 4) + "     */");
        // Only simple-typed fields reach this branch, and only when the configurator runs in
        // getter/setter runtime mode.
        if (configurator.isGetterSetterRTMode() && field.isSimpleType()) {
            // Each branch leaves exactly one method header open. The shared close after the whole
            // if chain finishes it.
            if(field.isFunctional()){
                wl(writer, 1, "public " + tp + " " + field.getGetterSignature() + " {");
                wl(writer, 2, "return " + field.getGetterType() + field.getAsSuffixDecapitalized() + "(true);");
                wl(writer, 1, "}");
                wl(writer, 1, "");
                wl(writer, 1, getAccessScope + " " + tp + " " + field.getGetterType() + field.getAsSuffixDecapitalized() + "(boolean callMethod$) {");
            }else
                wl(writer, 1, getAccessScope + " " + tp + " " + field.getGetterSignature() + " {");
            putCheckRefresh(classMapping, writer, isCompositeKeyFieldInMainClass);
            // A primary-key field wraps the configured id member, not a member named after the
            // attribute.
            if (field.isPrimaryKey())
                wl(writer, 2, "return new " + tp + "(this." + configurator.getIdName() + ");");
            else {
                // For static attributes, prefix and getter code come from the hooks. Control then
                // still falls through to the return code below.
                if(field.getMetaAsBool("static")){
                    processStaticAttrPrefix(classMapping, writer);
                    processStaticAttrGet(writer, field, false);
                }

                // When either precision or scale is present, the value is built with the tp(scale,
                // precision) constructor, and a missing one defaults to 0. Precision "10" with no
                // scale emits new tp(0,10). Non-numeric meta text makes Integer.parseInt throw
                // NumberFormatException while generating.
                String precision = field.getMetaAsString("precision");
                String scale = field.getMetaAsString("scale");

                if ((precision != null && precision.length() > 0) || (scale != null && scale.length() > 0)) {
                    Integer iPrecision = 0;
                    Integer iScale = 0;
                    if (precision != null && precision.length() > 0)
                        iPrecision = Integer.parseInt(precision);
                    if (scale != null && scale.length() > 0)
                        iScale = Integer.parseInt(scale);
                    // Functional body: a structure, or callMethod$ false, returns the stored
                    // value. Otherwise a copy rec$ and a Ref to this go to funcMethodExecute under
                    // the attrfunc name. ref$ stays null when this record is null. The copy is
                    // assigned back and the result is cached in the member.
                    if(field.isFunctional()){
                        wl(writer, 2, "if (this.isStructure$() || !callMethod$)");
                        wl(writer, 3, "return (new " + tp + "(" + iScale + "," + iPrecision + ")).assign(this." + field.getEscapedName() + ");");
                        wl(writer, 2, "else {");
                        wl(writer, 3, classMapping.getCanonicalName() + " rec$ = new " + classMapping.getCanonicalName() + "();");
                        wl(writer, 3, "rec$.assign(this, false);");
                        wl(writer, 3, classMapping.getCanonicalName() + "." + "Ref" + " ref$ = null;");
                        wl(writer, 3, "if (!this.isNull_booleanValue()) ref$ = new " + classMapping.getCanonicalName() + "." + "Ref" + "(this);");
                        wl(writer, 3, tp + " val$ = (new " + tp + "(" + iScale + "," + iPrecision + ")).assign((" + tp + ")" + Constants.CORE_TYPE_VALMGR + ".funcMethodExecute(\"" + field.getMetaAsString("attrfunc") + "\", ref$, rec$));");
                        wl(writer, 3, "this.assign(rec$,false);");
                        // The cached raw form is getValue() when there is no type_ref or a STRING
                        // type_ref, and getLongValue() for any other type_ref.
                        if (field.getType_ref() == null)
                            wl(writer, 3, "this." + field.getEscapedName() + " = val$.getValue();");
                        else {
                            if (field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName()))
                                wl(writer, 3, "this." + field.getEscapedName() + " = val$.getValue();");
                            else
                                wl(writer, 3, "this." + field.getEscapedName() + " = val$.getLongValue();");
                        }
                        wl(writer, 3, "return val$;");
                        wl(writer, 2, "}");
                    } else if (!isCompositeKeyFieldInMainClass)
                        wl(writer, 2, "return (new " + tp + "(" + iScale + "," + iPrecision + ")).assign(this." + field.getEscapedName() + ");");
                    else
                        wl(writer, 2, "return this.getIdentifier()." + field.getGetterSignature() + ";");
                } else{
                    // Without precision or scale the same three outcomes apply, using the plain tp
                    // constructor. Fields outside a main-class composite key wrap the stored
                    // member. Composite-key fields of the main class delegate to the getter on
                    // getIdentifier().
                    if(field.isFunctional()){
                        wl(writer, 2, "if (this.isStructure$() || !callMethod$)");
                        wl(writer, 3, "return new " + tp + "(this." + field.getEscapedName() + ");");
                        wl(writer, 2, "else {");
                        wl(writer, 3, classMapping.getCanonicalName() + " rec$ = new " + classMapping.getCanonicalName() + "();");
                        wl(writer, 3, "rec$.assign(this, false);");
                        wl(writer, 3, classMapping.getCanonicalName() + "." + "Ref" + " ref$ = null;");
                        wl(writer, 3, "if (!this.isNull_booleanValue()) ref$ = new " + classMapping.getCanonicalName() + "." + "Ref" + "(this);");
                        wl(writer, 3, tp + " val$ = (" + tp + ")" + Constants.CORE_TYPE_VALMGR + ".funcMethodExecute(\"" + field.getMetaAsString("attrfunc") + "\", ref$, rec$);");
                        wl(writer, 3, "this.assign(rec$,false);");
                        if (field.getType_ref() == null)
                            wl(writer, 3, "this." + field.getEscapedName() + " = val$.getValue();");
                        else {
                            if (field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName()))
                                wl(writer, 3, "this." + field.getEscapedName() + " = val$.getValue();");
                            else
                                wl(writer, 3, "this." + field.getEscapedName() + " = val$.getLongValue();");
                        }
                        wl(writer, 3, "return val$;");
                        wl(writer, 2, "}");
                    } else if (!isCompositeKeyFieldInMainClass)
                        wl(writer, 2, "return new " + tp + "(this." + field.getEscapedName() + ");");
                    else
                        wl(writer, 2, "return this.getIdentifier()." + field.getGetterSignature() + ";");
                }
            }
        }else if ((!field.isCoreObject() && !field.isNested() || field.getMetaAsBool("structure")) && field.getType_ref() == null) {
            // Component-like branch: the test reads as (not core object and not nested) or
            // structure meta, with type_ref null in both cases. It emits three methods: an
            // underscore getter that returns null for an empty component, a protected lazy worker,
            // and the public getter calling the worker with true.
            wl(writer, 1, getAccessScope + " " + getTrueTypeName(field, class2classmap) + " " + field.getGetterSignature().replace("()", "_()") + " {");
            wl(writer, 2, "if (this." + field.getEscapedName() + " != null && this." + field.getEscapedName() + ".isEmptyComponent$())");
            wl(writer, 3, "return null;");
            wl(writer, 2, "else");
            wl(writer, 3, "return this." + field.getEscapedName() + ";");
            wl(writer, 1, "}");
            wl(writer, 1);
            wl(writer, 1, "protected " + getTrueTypeName(field, class2classmap) + " get" + field.getAsSuffixDecapitalized() + "(boolean callMethod$) {");
            putCheckRefresh(classMapping, writer, isCompositeKeyFieldInMainClass);
            // The worker creates the component on first access, so it never returns null.
            wl(writer, 2, "if (this." + field.getEscapedName() + " == null)");
            wl(writer, 3, "this." + field.getEscapedName() + " = new " + getTrueTypeName(field, class2classmap) + "();");
            // In a component, callMethod$ only marks the child as reached by reference when the
            // owner itself was. In an entity it first reads the child's attributes unless this is
            // a structure, then marks fromRef.
            if(classMapping.isComponent()){
                wl(writer, 2, "if (callMethod$ && fromRef)");
                wl(writer, 3, "this." + field.getEscapedName() + ".setFromRef$(true);");
            }else{
                wl(writer, 2, "if (callMethod$ && !this.isStructure$()) {");
                wl(writer, 3, "this." + field.getEscapedName() + ".readAttrs(" + Constants.CORE_TYPE_BOOLEAN + ".TRUE, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE, null);");
                wl(writer, 2, "}");
                wl(writer, 2, "if (callMethod$ && (!this.isStructure$() || fromRef))");
                wl(writer, 3, "this." + field.getEscapedName() + ".setFromRef$(true);");
            }
            wl(writer, 2, "return this." + field.getEscapedName() + ";");
            wl(writer, 1, "}");
            wl(writer, 1);
            wl(writer, 1, getAccessScope + " " + getTrueTypeName(field, class2classmap) + " " + field.getGetterSignature() + " {");
            wl(writer, 2, "return get" + field.getAsSuffixDecapitalized() + "(true);");
        } else if (field.isNested()) {
            // A nested field is instantiated on first get, with no attribute reading and no
            // fromRef marking.
            wl(writer, 1, getAccessScope + " " + getTrueTypeName(field, class2classmap) + " " + field.getGetterSignature() + " {");
            putCheckRefresh(classMapping, writer, isCompositeKeyFieldInMainClass);
            wl(writer, 2, "if (this." + field.getEscapedName() + " == null)");
            wl(writer, 3, "this." + field.getEscapedName() + " = new " + getTrueTypeName(field, class2classmap) + "();");
            wl(writer, 2, "return this." + field.getEscapedName() + ";");
        } else {
            // Reference branch: the Ref is built from the $id companion when that is set, and
            // otherwise from the member itself. Functional fields use a callMethod$ worker. Other
            // fields get a public getter that delegates with ArchiveCondition.ACTUAL, plus an
            // overload that takes the condition.
            if(field.isFunctional()){
                wl(writer, 1, "public " + getTrueTypeName(field, class2classmap) + "." + "Ref" + " " + field.getGetterSignature() + " {");
                wl(writer, 2, "return " + field.getGetterType() + field.getAsSuffixDecapitalized() + "(true);");
                wl(writer, 1, "}");
                wl(writer, 1, "");
                wl(writer, 1, getAccessScope + " " + getTrueTypeName(field, class2classmap) + "." + "Ref" + " " + field.getGetterType() + field.getAsSuffixDecapitalized() + "(boolean callMethod$) {");
            } else {
				wl(writer, 1, "public " + " " + getTrueTypeName(field, class2classmap) +
						"." + "Ref" + " " + field.getGetterSignature() + " {");
				wl(writer, 2, "return " + field.getGetterType() + field.getAsSuffixDecapitalized() + "(ArchiveCondition.ACTUAL);");
				wl(writer, 1, "}");
				wl(writer, 1, "");
				// Replacing the parentheses turns getX() into getX(ArchiveCondition
				// archiveCondition), the overload the public getter calls.
				wl(writer, 1, getAccessScope + " " + getTrueTypeName(field, class2classmap) +
						"." + "Ref" + " " + field.getGetterSignature().replace("()", "(ArchiveCondition archiveCondition)") + " {");
            }
            putCheckRefresh(classMapping, writer, isCompositeKeyFieldInMainClass);
            // Functional references run attrfunc the same way as simple fields, on a copy. The
            // returned Ref is then written back into this record's member.
            if(field.isFunctional()){
                wl(writer, 2, "if (this.isStructure$() || !callMethod$) {");
                wl(writer, 3, "if (this." + field.getEscapedName() + "$id != null)");
                wl(writer, 4, "return new " + getTrueTypeName(field, class2classmap) + "." + "Ref" + "(this." + field.getEscapedName() + "$id);");
                wl(writer, 3, "else");
                wl(writer, 4, "return new " +getTrueTypeName(field, class2classmap) + "." + "Ref" + "(this." + field.getEscapedName() + ");");
                wl(writer, 2, "} else {");
                wl(writer, 3, classMapping.getCanonicalName() + " rec$ = new " + classMapping.getCanonicalName() + "();");
                wl(writer, 3, "rec$.assign(this, false);");
                wl(writer, 3, classMapping.getCanonicalName() + "." + "Ref" + " ref$ = null;");
                wl(writer, 3, "if (!this.isNull_booleanValue()) ref$ = new " + classMapping.getCanonicalName() + "." + "Ref" + "(this);");
                wl(writer, 3, getTrueTypeName(field, class2classmap) + "." + "Ref" + " val$ = (" + getTrueTypeName(field, class2classmap) + "." + "Ref" + ")" + Constants.CORE_TYPE_VALMGR + ".funcMethodExecute(\"" + field.getMetaAsString("attrfunc") + "\", ref$, rec$);");
                wl(writer, 3, "this.assign(rec$,false);");
                // Without type_ref the member holds the object, and get$ExactInstance replaces it.
                // If ApplicationErrorException is thrown, only the id is kept in $id. The
                // write-back happens only when the member was already non-null.
                if (field.getType_ref() == null) {
                    wl(writer, 3, "if (this." + field.getEscapedName() + " != null){");
                    wl(writer, 4, "try {");
                    wl(writer, 5, getTrueTypeName(field, class2classmap) + " obj$ = val$.get$ExactInstance(" + getTrueTypeName(field, class2classmap) + ".class);");
                    wl(writer, 5, "this." + field.getEscapedName() + " = obj$;");
                    wl(writer, 4, "} catch(ru.fentetec.platform.core.runtime.exception.ApplicationErrorException e){");
                    wl(writer, 5, "this." + field.getEscapedName() + "$id = val$.getId().getValue();");
                    wl(writer, 4, "}");
                    wl(writer, 3, "}");
                } else {
                    // With type_ref the member holds the raw id: getValue() for STRING,
                    // getLongValue() otherwise, and null when the id is null. The emitted outer if
                    // has no braces, so the emitted else pairs with the inner if.
                    wl(writer, 3, "if (this." + field.getEscapedName() + " != null)");
                    wl(writer, 4, "if(!val$.getId().isNull_booleanValue())");
                    if(field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName()))
                        wl(writer, 5, "this." + field.getEscapedName() + " = val$.getId().getValue();");
                    else
                        wl(writer, 5, "this." + field.getEscapedName() + " = val$.getId().getLongValue();");
                    wl(writer, 4, "else");
                        wl(writer, 5, "this." + field.getEscapedName() + " = null;");
                }
                wl(writer, 3, "return val$;");
                wl(writer, 2, "}");
            } else {
                // $id takes precedence over the stored member, and the caller's archiveCondition
                // is passed into the Ref.
                wl(writer, 2, "if (this." + field.getEscapedName() + "$id" + " != null)");
                wl(writer, 3, "return new " + getTrueTypeName(field, class2classmap) + "." + "Ref" + "(this." + field.getEscapedName() + "$id" + ", archiveCondition);");
                wl(writer, 2, "else");
                wl(writer, 3, "return new " + getTrueTypeName(field, class2classmap) + "." + "Ref" + "(this." + field.getEscapedName() + ", archiveCondition);");
            }
        }

        // Closes whichever getter or worker method the branches above left open.
        wl(writer, 1, "}");
        wl(writer, 1);

        // Boolean-style fields, with getter type is, also get getGetterSignature2 as a second
        // accessor. For functional fields that means a public wrapper plus a get-prefixed worker
        // that forwards callMethod$ to the is-prefixed worker.
        if (field.getGetterType().equals("is")) {
            if (field.getMeta("field-description") != null)
                wl(writer, 1, "/** \n" + toJavaDoc(field.getMetaAsString("field-description"), 4) + "     */");
            if(field.isFunctional()){
                wl(writer, 1, "public " + tp + " " + field.getGetterSignature2() + " {");
                wl(writer, 2, "return " + field.getGetterType() + field.getAsSuffixDecapitalized() + "(true);");
                wl(writer, 1, "}");
                wl(writer, 1, "");
                wl(writer, 1, getAccessScope + " " + tp + " get" + field.getAsSuffixDecapitalized() + "(boolean callMethod$) {");
                wl(writer, 2, "return " + field.getGetterType() + field.getAsSuffixDecapitalized() + "(callMethod$);");
            } else {
                wl(writer, 1, getAccessScope + " " + tp + " " + field.getGetterSignature2() + " {");
                wl(writer, 2, "return " + field.getGetterSignature() + ";");
            }
            wl(writer, 1, "}");
            wl(writer, 1);
        }
        // Returned unchanged. doSetter takes a tp argument and branches on whether it is null.
        return tp;
    }

    /**
     * Emits the setters for one field. A non-null tp gives a value setter that unpacks the runtime
     * wrapper into the raw member. A null tp gives an object setter for core objects, nested
     * fields or components. Every core-object field also gets a setter that takes a Ref.
     * Functional variants edit a copy rec$, validate it through funcMethodValidate and assign it
     * back.
     */
    protected void doSetter(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer, Field field, String tp, boolean isCompositeKeyFieldInMainClass) {
        // The scope-set meta sets access, defaulting to public. Functional fields force private on
        // the callMethod$ overload.
        String setAccessScope = getFieldScope(field, "scope-set", "public");
        // When present, the size meta is pasted as the emitted maxLength literal.
        String size = field.getMetaAsString("size");

        if(field.isFunctional())
            setAccessScope = "private";

        if (tp != null) {
            if(field.isFunctional()){
                wl(writer, 1, "public void set" + field.getAsSuffix() + "(" + tp + " " + field.getEscapedName() + ") {");
                wl(writer, 2, "set" + field.getAsSuffix() + "(" + field.getEscapedName() + ", true);");
                wl(writer, 1, "}");
                wl(writer, 1, "");
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + tp + " " + field.getEscapedName() + ", boolean callMethod$) {");
            }else{
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + tp + " " + field.getEscapedName() + ") {");
                // Blob and Clob fields get a one-argument setter that forwards forRef false to a
                // two-argument overload holding the body.
                if (isBlobClob(field)) {
					wl(writer, 2, "set" + field.getAsSuffix() + "(" + field.getEscapedName() + ", false);");
					wl(writer, 1, "}");
					wl(writer, 1);
					wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + tp + " " + field.getEscapedName() + ", " + "boolean" + " forRef) {");
				}
            }
            putCheckRefresh(classMapping, writer, isCompositeKeyFieldInMainClass);
            // Functional value setter. If there is no identifier, this is a structure, or
            // callMethod$ is false, rec$ is this itself and changes apply directly. Otherwise rec$
            // is a copy re-read with readAttrs$ for just this attribute. The name is the text
            // after the first dot of attrfunc, so "Pkg.price" gives price. An attrfunc without a
            // dot makes split()[1] throw ArrayIndexOutOfBoundsException while generating.
            if(field.isFunctional()){
                wl(writer, 2, classMapping.getCanonicalName() + " rec$ = new " + classMapping.getCanonicalName() + "();");
                wl(writer, 2, "if (this.identifier == null || this.isStructure$() || !callMethod$)");
                wl(writer, 3, "rec$ = this;");
                wl(writer, 2, "else");
                wl(writer, 3, "rec$.assign(this, false);");

                wl(writer, 2, "if (this.identifier != null && !this.isStructure$() && callMethod$)");
                wl(writer, 3, "rec$.readAttrs$(ru.fentetec.platform.core.runtime.type.Boolean.FALSE,ru.fentetec.platform.core.runtime.type.Boolean.TRUE,new ru.fentetec.platform.core.runtime.type.Varchar2(\"," + field.getMetaAsString("attrfunc").split("\\.")[1] + ",\"));");
                // Blob and Clob skip the null test, so their hooks alone produce the store code.
                if (!getTrueTypeName(field, class2classmap).equals("java.sql.Clob") && !getTrueTypeName(field, class2classmap).equals("java.sql.Blob")) {
                    wl(writer, 2, "if (" + field.getEscapedName() + " == null || " + (field.getMetaAsBool("static") ? processStaticAttrSet(field) : field.getEscapedName() + ".isNull_booleanValue()") + ")");
                    wl(writer, 3, "rec$." + (field.isPrimaryKey() ? configurator.getIdName() : field.getEscapedName()) + " = null;");
                    wl(writer, 2, "else");
                }
                // Long-typed fields store getLongValue() and the others store getValue(). A size
                // meta wraps the store in a length check that throws ValueErrorException when the
                // string is longer than maxLength. A primary key writes the configured id member
                // instead.
                if(getTrueTypeName(field, class2classmap).equals("java.lang.Long"))
					wl(writer, 3, "rec$." + (field.isPrimaryKey() ? configurator.getIdName() : field.getEscapedName()) + " = " + field.getEscapedName() + "." + (getTrueTypeName(field, class2classmap).equals("java.lang.Long") ? "getLongValue()" : "getValue()") + ";");
				else if (getTrueTypeName(field, class2classmap).equals("java.sql.Blob"))
					blobSetter(savedToClass, field, "set" + field.getAsSuffix(), "rec$", classMapping, writer);
				else if (getTrueTypeName(field, class2classmap).equals("java.sql.Clob"))
					clobSetter(savedToClass, field, "set" + field.getAsSuffix(), "rec$", classMapping, writer);
				else if (size != null && size.length() > 0) {
					wl(writer, 2, "{");
					wl(writer, 3, "int maxLength = " + size + ";");
					wl(writer, 3, "if (!" + field.getEscapedName() + ".isNull_booleanValue() && " + field.getEscapedName() + ".getValue().length() > maxLength)");
					wl(writer, 4, "throw new ru.fentetec.platform.core.runtime.exception.ValueErrorException(\"PL/SQL: : буфер символьных строк слишком маленький\");");
					wl(writer, 3, "rec$." + (field.isPrimaryKey() ? configurator.getIdName() : field.getEscapedName()) + " = " + field.getEscapedName() + ".getValue();");
					wl(writer, 2, "}");
				} else
					wl(writer, 3, "rec$." + (field.isPrimaryKey() ? configurator.getIdName() : field.getEscapedName()) + " = " + field.getEscapedName() + ".getValue();");
                // Validation runs only when callMethod$ is true and this is either persisted and
                // not a structure, or reached by reference. The validated copy is then assigned
                // back into this.
                wl(writer, 2, "if ((this.identifier != null && !this.isStructure$() || this.fromRef) && callMethod$){");
                wl(writer, 3, Constants.CORE_TYPE_VALMGR + ".funcMethodValidate(\"" + field.getMetaAsString("attrfunc") + "\", new " + classMapping.getCanonicalName() + "." + "Ref" + "(this), rec$);");
                wl(writer, 3, "this.assign(rec$,false);");
                wl(writer, 2, "}");
            }else if (!isCompositeKeyFieldInMainClass){
                    // Non-functional setter for a field outside a main-class composite key.
                    if(field.getMetaAsBool("static"))
                        processStaticAttrPrefix(classMapping, writer);

					// Holds the target member plus " = ", reused by the Long and size branches.
					String setFieldCode = (field.isPrimaryKey() ? configurator.getIdName() : field.getEscapedName()) + " = ";
					if (!getTrueTypeName(field, class2classmap).equals("java.sql.Clob") &&
							!getTrueTypeName(field, class2classmap).equals("java.sql.Blob")) {
						// A null argument, or one that reports itself null, clears the member. For
						// static fields the hook supplies that test instead. The emitted else
						// governs the single statement or block printed next.
						wl(writer, 2, "if (" + field.getEscapedName() + " == null || " +
								(field.getMetaAsBool("static") ? processStaticAttrSet(field) :
										field.getEscapedName() + ".isNull_booleanValue()") + ")");
						wl(writer, 3, "this." + (field.isPrimaryKey() ? configurator.getIdName() :
								field.getEscapedName()) + " = null;");
						wl(writer, 2, "else");
					}
					if (getTrueTypeName(field, class2classmap).equals("java.lang.Long"))
						wl(writer, 3, "this." + setFieldCode + field.getEscapedName() + "." +
								(getTrueTypeName(field, class2classmap).equals("java.lang.Long") ? "getLongValue()" : "getValue()") + ";");
					else if (getTrueTypeName(field, class2classmap).equals("java.sql.Blob"))
						blobSetter(savedToClass, field, "set" + field.getAsSuffix(), "this", classMapping, writer);
					else if (getTrueTypeName(field, class2classmap).equals("java.sql.Clob"))
						clobSetter(savedToClass, field, "set" + field.getAsSuffix(), "this", classMapping, writer);
					else if (size != null && size.length() > 0) {
						wl(writer, 2, "{");
						wl(writer, 3, "int maxLength = " + size + ";");
						wl(writer, 3, "if (!" + field.getEscapedName() + ".isNull_booleanValue() && " +
								field.getEscapedName() + ".getValue().length() > maxLength)");
						wl(writer, 4, "throw new ru.fentetec.platform.core.runtime.exception.ValueErrorException(\"PL/SQL: : буфер символьных строк слишком маленький\");");
						wl(writer, 3, "this." + setFieldCode + field.getEscapedName() + ".getValue()" + (isCompositeKeyFieldInMainClass ? ")" : "") + ";");
						wl(writer, 2, "}");
					} else if (!isCompositeKeyFieldInMainClass) {
						wl(writer, 3, "this." + (field.isPrimaryKey() ? configurator.getIdName() : field.getEscapedName()) + " = " + field.getEscapedName() + ".getValue();");
					} else {
						wl(writer, 3, "this." + setFieldCode + field.getEscapedName() + ".getValue();");
					}
					// Mapped attributes also pass the value on to the superclass setter.
					if (field.isMappedAttribute())
						wl(writer, 2, "super.set" + field.getAsSuffix() + "(" + field.getEscapedName() +");");
            } else {
                // Composite-key fields of the main class delegate to the setter on the identifier
                // object.
                wl(writer, 2, "this.getIdentifier().set" + field.getAsSuffix() + "(" + field.getEscapedName() + ");");
            }
            wl(writer, 1, "}");
            wl(writer, 1);
        } else {
            // Chooses the object setter headers. Functional fields get a public wrapper and a
            // callMethod$ overload. Component-like fields get a public setter calling a protected
            // overload with true. All others get a single setter.
            if(field.isFunctional()){
                wl(writer, 1, "public void set" + field.getAsSuffix() + "(" + getTrueTypeName(field, class2classmap) + " " + field.getEscapedName() + ") {");
                wl(writer, 2, "set" + field.getAsSuffix() + "(" + field.getEscapedName() + ", true);");
                wl(writer, 1, "}");
                wl(writer, 1, "");
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + getTrueTypeName(field, class2classmap) + " " + field.getEscapedName() + ", boolean callMethod$) {");
            } else if ((!(field.isCoreObject() || field.isNested()) || field.getMetaAsBool("structure")) && field.getType_ref() == null) {
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + getTrueTypeName(field, class2classmap) + " " + field.getEscapedName() + ") {");
                wl(writer, 2, "set" + field.getAsSuffix() + "(" + field.getEscapedName() + ", true);");
                wl(writer, 1, "}");
                wl(writer, 1, "protected void set" + field.getAsSuffix() + "(" + getTrueTypeName(field, class2classmap) + " " + field.getEscapedName() + ", boolean callMethod$) {");
            } else {
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + getTrueTypeName(field, class2classmap) + " " + field.getEscapedName() + ") {");
            }
            putCheckRefresh(classMapping, writer, isCompositeKeyFieldInMainClass);
           // Core-object setters first clear $id, because the getter prefers $id whenever it is
           // set.
           if (field.isCoreObject()){
                // Functional core-object setter, built on rec$ the same way as the functional
                // value setter. Without type_ref the object is updated through assign, and with
                // type_ref the raw id is stored.
                if (field.isFunctional()){
                    wl(writer, 2, classMapping.getCanonicalName() + " rec$ = new " + classMapping.getCanonicalName() + "();");
                    wl(writer, 2, "if (this.identifier == null || this.isStructure$() || !callMethod$)");
                    wl(writer, 3, "rec$ = this;");
                    wl(writer, 2, "else");
                    wl(writer, 3, "rec$.assign(this, false);");
                    wl(writer, 2, "rec$." + field.getEscapedName() + "$id" + " = null;");
                    wl(writer, 2, "if (this.identifier != null && !this.isStructure$() && callMethod$)");
                    wl(writer, 3, "rec$.readAttrs$(ru.fentetec.platform.core.runtime.type.Boolean.FALSE,ru.fentetec.platform.core.runtime.type.Boolean.TRUE,new ru.fentetec.platform.core.runtime.type.Varchar2(\"," + field.getMetaAsString("attrfunc").split("\\.")[1] + ",\"));");
                    wl(writer, 2, "if (" + field.getEscapedName() + " == null)");
                    wl(writer, 3, "rec$." + field.getEscapedName() + " = null;");
                    wl(writer, 2, "else if (rec$." + field.getEscapedName() + " != null)");
                    if (field.getType_ref() == null)
                        wl(writer, 3, "rec$." + field.getEscapedName() + ".assign(" + field.getEscapedName() + ");");
                    else {
                        if (field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName()))
                            wl(writer, 3, "rec$." + field.getEscapedName() + " = " + field.getEscapedName() + ".getId().getValue();");
                        else
                            wl(writer, 3, "rec$." + field.getEscapedName() + " = " + field.getEscapedName() + ".getId().getLongValue();");
                    }
                    wl(writer, 2, "if ((this.identifier != null && !this.isStructure$() || this.fromRef) && callMethod$) {");
                    wl(writer, 3, Constants.CORE_TYPE_VALMGR + ".funcMethodValidate(\"" + field.getMetaAsString("attrfunc") + "\", new " + classMapping.getCanonicalName() + "." + "Ref" + "(this), rec$);");
                    wl(writer, 3, "this.assign(rec$,false);");
                    wl(writer, 2, "}");
                } else {
                    // Without type_ref the member holds the object and is updated through assign.
                    // With type_ref it holds the raw id, using getValue() for STRING and
                    // getLongValue() otherwise.
                    if (field.getType_ref() == null) {
                        wl(writer, 2, "this." + field.getEscapedName() + "$id" + " = null;");
                        wl(writer, 2, "if (" + field.getEscapedName() + " == null)");
                        wl(writer, 3, "this." + field.getEscapedName() + " = null;");
                        wl(writer, 2, "else if (this." + field.getEscapedName() + " != null)");
                        wl(writer, 3, "this." + field.getEscapedName() + ".assign(" + field.getEscapedName() + ");");
                    } else {
                        wl(writer, 2, "this." + field.getEscapedName() + "$id" + " = null;");
                        wl(writer, 2, "if (" + field.getEscapedName() + " == null)");
                        wl(writer, 3, "this." + field.getEscapedName() + " = null;");
                        wl(writer, 2, "else if (this." + field.getEscapedName() + " != null)");
                        if (field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName()))
                            wl(writer, 3, "this." + field.getEscapedName() + " = " + field.getEscapedName() + ".getId().getValue();");
                        else
                            wl(writer, 3, "this." + field.getEscapedName() + " = " + field.getEscapedName() + ".getId().getLongValue();");
                    }
                }
            } else if (field.isNested()) {
                // Nested fields: null clears the member and any other value stores the argument's
                // copy(). The last branch differs only in that null puts a new empty instance in
                // place, so the member is not left null.
                wl(writer, 2, "if (" + field.getEscapedName() + " == null)");
                wl(writer, 3, "this." + field.getEscapedName() + " = null;");
                wl(writer, 2, "else");
                wl(writer, 3, "this." + field.getEscapedName() + " = " + field.getEscapedName() + ".copy();");
            } else {
                wl(writer, 2, "if (" + field.getEscapedName() + " == null)");
                wl(writer, 3, "this." + field.getEscapedName() + " = new " + getTrueTypeName(field, class2classmap) + "();");
                wl(writer, 2, "else");
                wl(writer, 3, "this." + field.getEscapedName() + " = " + field.getEscapedName() + ".copy();");
            }
            // When a component's mapping has functional attributes, they are pushed back with
            // writeAttrs(FALSE) after the set, under the same fromRef and structure conditions the
            // getter uses. This lookup keys on the class type's toString(), not on the
            // type-and-name key used by getMappingForComponent.
            if (field.isComponent()) {
                ClassMapping subClassMappingClass = classMapping.getSubComponents().get(field.getClassType().toString());
                if (subClassMappingClass != null) {
                    if (subClassMappingClass.hasFuncAttributes()) {
                        if (!classMapping.isComponent()) {
                            wl(writer, 2, "if (callMethod$ && (!this.isStructure$() || fromRef)) {");
                        } else {
                            wl(writer, 2, "if (callMethod$ && fromRef) {");
                        }
                        wl(writer, 3, "this." + field.getEscapedName() + ".writeAttrs(ru.fentetec.platform.core.runtime.type.Boolean.FALSE);");
                        wl(writer, 2, "}");
                    }
                }
            }
            if (field.isMappedAttribute())
                wl(writer, 2, "super.set" + field.getAsSuffix() + "(" + field.getEscapedName() + ");");
            wl(writer, 1, "}");
            wl(writer, 1);
            if (field.isComponent()) {
                // The underscore setter stores the argument as given, with no copy and no
                // writeAttrs.
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "_" + "(" + getTrueTypeName(field, class2classmap) + " " + field.getEscapedName() + ") {");
                wl(writer, 2, "this." + field.getEscapedName() + " = " + field.getEscapedName() + ";");
                if (field.isMappedAttribute())
                    wl(writer, 2, "super.set" + field.getAsSuffix() + "_" + "(" + field.getEscapedName() + ");");
                wl(writer, 1, "}");
                wl(writer, 1);
            }
        }
        // Every core-object field also gets a setter that takes the target's Ref.
        if (field.isCoreObject()) {
            if (field.isFunctional()) {
                wl(writer, 1, "public void set" + field.getAsSuffix() + "(" + getTrueTypeName(field, class2classmap) + "." + "Ref" + " ref) {");
                wl(writer, 2, "set" + field.getAsSuffix() + "(ref, true);");
                wl(writer, 1, "}");
                wl(writer, 1, "");
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + getTrueTypeName(field, class2classmap) + "." + "Ref" + " ref, boolean callMethod$) {");
            } else
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + getTrueTypeName(field, class2classmap) + "." + "Ref" + " ref) {");

            putCheckRefresh(classMapping, writer, isCompositeKeyFieldInMainClass);
            if(field.isFunctional()){
                wl(writer, 2, classMapping.getCanonicalName() + " rec$ = new " + classMapping.getCanonicalName() + "();");
                wl(writer, 2, "if (this.identifier == null || this.isStructure$() || !callMethod$)");
                wl(writer, 3, "rec$ = this;");
                wl(writer, 2, "else");
                wl(writer, 3, "rec$.assign(this, false);");
                wl(writer, 2, "rec$." + field.getEscapedName() + "$id" + " = null;");
                wl(writer, 2, "if (this.identifier != null && !this.isStructure$() && callMethod$)");
                wl(writer, 3, "rec$.readAttrs$(ru.fentetec.platform.core.runtime.type.Boolean.FALSE,ru.fentetec.platform.core.runtime.type.Boolean.TRUE,new ru.fentetec.platform.core.runtime.type.Varchar2(\"," + field.getMetaAsString("attrfunc").split("\\.")[1] + ",\"));");
                // A null Ref clears the member. Otherwise get$ExactInstance resolves it, and when
                // that throws ApplicationErrorException only the id is kept in $id.
                wl(writer, 2, "if (ref == null)");
                wl(writer, 3, "rec$." + field.getEscapedName() + " = null;");
                wl(writer, 2, "else{");
                wl(writer, 3, "try{");
                wl(writer, 4, getTrueTypeName(field, class2classmap) + " obj$ = ref.get$ExactInstance(" + getTrueTypeName(field, class2classmap) + ".class);");
                if (field.getType_ref() == null) {
                    wl(writer, 4, "rec$." + field.getEscapedName() + " = obj$;");
                    wl(writer, 3, "}catch(ru.fentetec.platform.core.runtime.exception.ApplicationErrorException e){");
                    wl(writer, 4, "rec$." + field.getEscapedName() + (field.getType_ref() == null ? "$id" : "") + " = ref.getId().getValue();");
                } else {
                    wl(writer, 4, "if(obj$!=null)");
                    if (field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName()))
                        wl(writer, 5, "rec$." + field.getEscapedName() + " = obj$.getId().getValue();");
                    else
                        wl(writer, 5, "rec$." + field.getEscapedName() + " = obj$.getId().getLongValue();");
                    wl(writer, 4, "else");
                    wl(writer, 5, "rec$." + field.getEscapedName() + " = null;");
                    wl(writer, 3, "}catch(ru.fentetec.platform.core.runtime.exception.ApplicationErrorException e){");
                    wl(writer, 4, "rec$." + field.getEscapedName() + "$id" + " = ref.getId().getValue();");
                }
                wl(writer, 3, "}");
                wl(writer, 2, "}");

                wl(writer, 2, "if ((this.identifier != null && !this.isStructure$() || this.fromRef) && callMethod$) {");
                wl(writer, 3, Constants.CORE_TYPE_VALMGR + ".funcMethodValidate(\"" + field.getMetaAsString("attrfunc") + "\", new " + classMapping.getCanonicalName() + "." + "Ref" + "(this), rec$);");
                wl(writer, 3, "this.assign(rec$,false);");
                wl(writer, 2, "}");
            } else {
                // Non-functional Ref setter: it clears $id, then stores either the resolved object
                // or its raw id.
                wl(writer, 2, "this." + field.getEscapedName() + "$id" + " = null;");
                wl(writer, 2, "if (ref == null)");
                wl(writer, 3, "this." + field.getEscapedName() + " = null;");
                wl(writer, 2, "else{");
                // The referenced metaclass is looked up through the target-class-id meta. For
                // partitioned targets with a type_ref, a non-null long id is taken straight from
                // the Ref. Unmapped fields then return at once, and mapped fields continue in an
                // else. wl_offset only changes the depth of the emitted try block: at -1, 4 -
                // wl_offset gives depth 5 and the innermost lines reach 7.
                MetaClass classRef = getConfigurator().getModel().getClasses().get(field.getMetaAsString("target-class-id"));
                int wl_offset = 0;
                // для секционированного класса числовой идентификатор берётся из ссылки напрямую
                if (classRef != null && (classRef.isPartition() && field.getType_ref() != null)) {
                    wl(writer, 3, "if (ref.getId().isLong() && !ref.getId().isNull_booleanValue()) {");
                    wl(writer, 4, "this." + field.getEscapedName() + " = ref.getId().getLongValue();");
                    if (field.isMappedAttribute()) {
                        wl(writer, 3, "} else {");
                    } else {
                        wl_offset = -1;
                        wl(writer, 4, "return;");
                        wl(writer, 3, "}");
                    }
                }
                wl(writer, 4 - wl_offset, "try{");
                if (field.getType_ref() == null) {
                    wl(writer, 5 - wl_offset, getTrueTypeName(field, class2classmap) + " obj$ = ref.get$ExactInstance(" + getTrueTypeName(field, class2classmap) + ".class);");
                    wl(writer, 5 - wl_offset, "this." + field.getEscapedName() + " = obj$;");
                    // isNonBusinessDao returns false in this class, so this extra $id store
                    // appears only in a subclass that overrides it.
                    if (isNonBusinessDao(field, class2classmap))
                        wl(writer, 5 - wl_offset, "this." + field.getEscapedName() + "$id" + " = ref.getId().getValue();");
                    wl(writer, 4 - wl_offset, "}catch(ru.fentetec.platform.core.runtime.exception.ApplicationErrorException e){");
                    wl(writer, 5 - wl_offset, "this." + field.getEscapedName() + "$id" + " = ref.getId().getValue();");
                } else {
                    // With type_ref the exact-instance call gets an extra true argument, and a
                    // null result clears the raw id.
                    wl(writer, 5 - wl_offset, getTrueTypeName(field, class2classmap) + " obj$ = ref.get$ExactInstance(" + getTrueTypeName(field, class2classmap) + ".class, true);");
                    wl(writer, 5 - wl_offset, "if(obj$!=null)");
                    if (field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName()))
                        wl(writer, 6 - wl_offset, "this." + field.getEscapedName() + " = obj$.getId().getValue();");
                    else
                        wl(writer, 6 - wl_offset, "this." + field.getEscapedName() + " = obj$.getId().getLongValue();");
                    wl(writer, 5 - wl_offset, "else");
                    wl(writer, 6 - wl_offset, "this." + field.getEscapedName() + " = null;");
                    wl(writer, 4 - wl_offset, "}catch(ru.fentetec.platform.core.runtime.exception.ApplicationErrorException e){");
                    wl(writer, 5 - wl_offset, "this." + field.getEscapedName() + "$id" + " = ref.getId().getValue();");
                }
                wl(writer, 4 - wl_offset, "}");
                // Closes the else opened for mapped partitioned references. This condition must
                // match the one that opened it at the top of the block.
                if (classRef != null && (classRef.isPartition() && field.getType_ref() != null) && field.isMappedAttribute())
                    wl(writer, 3, "}");
                wl(writer, 2, "}");
            }
            // Mapped attributes also pass the Ref on to the superclass setter.
            if (field.isMappedAttribute())
                wl(writer, 2, "super.set" + field.getAsSuffix() + "(ref);");
            wl(writer, 1, "}");
            wl(writer, 1);
        }
    }

	public boolean isBlobClob(Field field) {
    	// Compares the field's class type by fully qualified name with java.sql.Clob and
    	// java.sql.Blob. doSetter uses the result to split the setter into a forRef overload.
    	return field.getClassType().getFullyQualifiedName().equals("java.sql.Clob") ||
				field.getClassType().getFullyQualifiedName().equals("java.sql.Blob");
	}

    protected boolean isNonBusinessDao(Field field, Map<String, ClassMapping> class2classmap) {
        // Returns false here. A subclass returning true makes non-functional Ref setters also
        // record the id in $id after resolving the object.
        return false;
    }

    protected String processStaticAttrSet(Field field) {
        // Hook supplying the emitted null test for static fields in doSetter. This class provides
        // no expression.
        return null;
    }

    /**
     * Hook for the Clob store code, where setFun is the setter name and var is the target, rec$ or
     * this. It emits nothing here.
     */
    protected void clobSetter(String savedToClass, Field field, String setFun, String var, ClassMapping mapping, PrintWriter writer) {
    }

    /**
     * Hook for the Blob store code, with the same arguments as clobSetter. It emits nothing here.
     */
    protected void blobSetter(String savedToClass, Field field, String setFun, String var, ClassMapping mapping, PrintWriter writer) {
    }

    /**
     * Hook for the getter code of static attributes. It emits nothing here.
     */
    protected void processStaticAttrGet(PrintWriter writer, Field field, boolean callMethod) {
    }

    /**
     * Hook for the prefix code that static-attribute getters and setters print before their
     * bodies. It emits nothing here.
     */
    protected void processStaticAttrPrefix(ClassMapping mapping, PrintWriter writer) {
    }
}
