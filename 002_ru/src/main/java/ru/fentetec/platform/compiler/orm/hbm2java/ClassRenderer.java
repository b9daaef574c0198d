/*
 * Generates the Java source text of one ORM entity class from a ClassMapping and writes it to a
 * PrintWriter. render hands collection, archive, nested-array and nested-type mappings to
 * dedicated child renderers. For any other mapping it writes the package line straight to the main
 * writer, builds the class header and then the member bodies in memory buffers, and finally writes
 * the import lines ahead of the buffered text. The do* steps share two pieces of state: the
 * mapping's imports set, which several steps add to before doImports prints it, and the
 * accessToLOB flag. doFieldAccessors resets that flag, the LOB setters raise it, and
 * doSupportMethods reads it, so render has to keep this call order. Initialisation, attribute and
 * row-loading code is produced by helpers that recurse through component mappings and up the
 * superclass-mapping chain.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.method.BusinessPackage;
import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.datatype.DataTypeMapper;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClass;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassTabColumn;
import ru.fentetec.platform.compiler.orm.metamodel.MetaClassTable;
import ru.fentetec.platform.compiler.orm.util.ArchUtils;
import ru.fentetec.platform.compiler.orm.util.QuoteUtils;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Emits the main entity class together with its nested Row, RowTable, Table, Ref and, for
 * partitions, Add* classes. Methods that BasicRenderer calls back into (the LOB setters and the
 * static-attribute hooks) are overridden here with code tied to this renderer's DAO access.
 */
public class ClassRenderer extends BasicRenderer {

    /**
     * Static and shared by all instances. It is used only to report a core-object field whose
     * target class has no mapping; in that case the field's $id holder falls back to BigDecimal.
     */
    private static ILogger logger = Logger.getLogger("ru.fentetec.platform.compiler.orm");

    /**
     * Set to true by blobSetter and clobSetter and reset to false at the start of
     * doFieldAccessors. doSupportMethods runs after doFieldAccessors in render and reads it to
     * decide whether a component still needs a getDAO() method for LOB access.
     */
    private boolean accessToLOB;

    /**
     * Passed unchanged to the child renderers that take it: NestedTypeClassRender,
     * ClassRowRenderer and ClassRefRenderer. This class reads nothing from it itself.
     */
    private Map<String, Collection<String>> services;

    public ClassRenderer(Map<String, Collection<String>> services) {
        // The map is kept by reference, so entries the caller adds later are visible to every
        // later render by this instance.
        this.services = services;
    }

    /**
     * Renders the source of the given class
     */
    @Override
    public void render(String savedToPackage, String savedToClass, ClassMapping classMapping,
                       Map<String, ClassMapping> class2classmap, PrintWriter mainwriter) throws Exception {

        // The superclass mapping is looked up by name only when a superclass name is set and no
        // mapping is attached yet. doConstructors, doUpdateMappedColumns and both
        // processInitParents methods walk getSuperClassMapping. If the name is not a key of
        // class2classmap, get returns null and those steps see no ancestors.
        if (classMapping.getSuperClass() != null && classMapping.getSuperClassMapping() == null) {
            ClassMapping cls = class2classmap.get(classMapping.getSuperClass());
            classMapping.setSuperClassMapping(cls);
        }
        // Collection, archive, nested-array and nested-type mappings are rendered entirely by
        // their own renderers, and render returns at once. The checks run in this order, so a
        // mapping carrying several of these flags goes to the first matching renderer.
        if (classMapping.isCollection()) {
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, mainwriter, new CollectionClassRender());
            return;
        } else
        if (classMapping.isArchive()) {
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, mainwriter, new ClassArchiveRender());
            return;
        } else
        if (classMapping.isNestedArray()) {
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, mainwriter, new ClassNestedArrayRender());
            return;
        } else
        if (classMapping.isNestedType()) {
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, mainwriter, new NestedTypeClassRender(services));
            return;
        }

        // package declaration
        if (savedToPackage != null && !savedToPackage.trim().equals("")) {
            wl(mainwriter,0, "package " + savedToPackage + ";");
        } else if (classMapping.getGeneratedPackageName() != null) {
            wl(mainwriter, 0, "package " + classMapping.getGeneratedPackageName() + ";");
        } else {
            wl(mainwriter,0, "// default package");
        }
        wl(mainwriter,0);

        // The body steps below add to this set (for example doPartAddMethods, doSupportMethods and
        // the Add* block), and doImports prints it. Clearing it first keeps entries left by an
        // earlier render of the same mapping out of this output.
        classMapping.getImports().clear();

        // temporary buffer for class constuction
        StringWriter strWriter = new StringWriter();
        // Header and body are collected in memory because the import lines that must appear above
        // them are only complete once the body has been generated.
        PrintWriter writer     = new PrintWriter(strWriter);

        // With qualRT metadata, the generated class holds a static HashMap of qualifiers filled by
        // initQualsMap, so it needs the map imports. Without it, getJavaName falls back to
        // StringLibrary.makeMemberName, which needs that import instead.
        if (classMapping.hasQualRT()) {
            wl(writer,0,"import java.util.HashMap;");
            wl(writer,0,"import java.util.Map;");
        } else {
            wl(writer,0,  "import " + Constants.CORE_TYPE_STRING_LIBRARY + ";");
        }
        // These two imports serve the static beforeTriggers collection that doFields declares
        // under the same condition: the mapping is neither a component nor a kernel class.
        if (!classMapping.isComponent() && !classMapping.isKernel()) {
            wl(writer,0,  "import java.util.Collection;");
            wl(writer,0,  "import " + BusinessPackage.class.getCanonicalName() + ";");
        }

        // Composite-id classes extend InstanceWithCompositeId in the header below, so that type is
        // imported together with its matching Ref type.
        if (classMapping.isWithCompositeId()) {
            wl(writer, 0, "import ru.fentetec.platform.business.runtime.type.InstanceWithCompositeId;");
            wl(writer, 0, "import ru.fentetec.platform.business.runtime.type.RefWithCompositeId;");
        }

        wl (writer,0);

        wl (writer,0,"/** @author Core ORM CodeGenerator */");

        // The scope-class meta replaces the default public modifier verbatim after trimming, so it
        // may carry several modifier words.
        String classScope = "public";
        if (classMapping.getMeta("scope-class") != null) {
            classScope = classMapping.getMetaAsString("scope-class").trim();
        }

        // The abstract keyword is added only if the scope text does not already contain it. For
        // example, scope "public" with class Foo gives "abstract public class Foo", while scope
        // "public abstract" is written unchanged.
        if (classMapping.shouldBeAbstract() && classScope.indexOf("abstract") == -1) {
            ws(writer,  "abstract " + classScope + " class " + savedToClass );
        } else {
            ws(writer,  classScope + " class " + savedToClass );
        }

        // The first matching rule supplies the superclass: composite id, then the mapped
        // superclass under its ACTUAL archive-condition name, then the extends meta. After those,
        // a non-component gets the core class-object type for numeric ids or the kernel
        // class-object type for string ids. For class Foo with a composite id this writes "extends
        // InstanceWithCompositeId<FooExtId, FooIntId>". Components that match none of these rules
        // are handled just below.
        if (classMapping.isWithCompositeId()) {
            ws(writer," extends InstanceWithCompositeId<"+savedToClass+"ExtId"+", "+savedToClass+"IntId"+">");
        } else if (classMapping.getSuperClass() != null) {
            ws(writer," extends " + classMapping.getSuperClass(ArchiveCondition.ACTUAL));
        } else if (classMapping.getMeta("extends") != null) {
            ws(writer," extends " + classMapping.getMetaAsString("extends"));
        } else if (!classMapping.isComponent() && !classMapping.isStringId()) {
            ws(writer," extends " + Constants.CORE_TYPE_CLASSOBJECT);
        } else if (classMapping.isStringId() && !classMapping.isComponent()) {
            ws(writer," extends " + Constants.CORE_TYPE_KERNELCLASSOBJECT);
        }
        // Components without an explicit "extends" meta extend the core component type. A
        // component with isStringId receives no extends clause above, so only one clause is
        // written.
        if (classMapping.isComponent() && classMapping.getMeta("extends")==null) {
            ws(writer, " extends " + Constants.CORE_TYPE_COMPONENT);
        }

        // The opening brace ends the header buffer. Everything up to the closing brace is
        // collected in propWriter and appended to this buffer afterwards.
        wl(writer,0,"{");
        wl(writer,0);

        StringWriter strPropWriter = new StringWriter();
        // The body gets its own buffer, and the child renderers write into it too. Their nested
        // classes therefore land before the closing brace written at the end of render.
        PrintWriter propWriter     = new PrintWriter(strPropWriter);

        // define each field in the class
        doFields(classMapping, class2classmap, propWriter);

        // write constructors
        doConstructors(savedToClass, classMapping, class2classmap, propWriter);

        // write set id method
        if (classMapping.isWithCompositeId()) {
            // Only composite-id classes get the setId(Varchar2) override, which turns an external
            // id text into the internal identifier.
            doSetIdMethod(savedToClass, classMapping, propWriter);
        }

        // Writes a save override only when the meta class is an ORM partition, and in that case
        // registers the Boolean, Number and Varchar2 imports.
        doPartAddMethods(classMapping, propWriter);

        // code for table name and version name
        if (!classMapping.isComponent()) {
            // Table-name methods are skipped for partition classes while the arc_2mca archive mode
            // is on. The Add* classes near the end of render are produced under exactly these two
            // conditions.
            if (!ArchUtils.arc_2mca_enabled || !classMapping.getMetaClass().isPartition())
                doTableNameMethods(classMapping, propWriter);
            // isDirtyCheck$ and getSumSN$ are written only for non-components. A component still
            // gets isEmptyComponent$ from doDirtyCheck2, which the owner's isDirtyCheck$ calls on
            // each component field.
            doDirtyCheck(classMapping, propWriter);
            doChildVersionProperty(classMapping, propWriter);
        }

        // init method with rowset
        doInitMethod2(savedToClass, classMapping, class2classmap, propWriter);

        // init for table's row
        doInitMethod3(savedToClass, classMapping, class2classmap, propWriter);

        // preModified and preSave are written for every mapping, components included, because the
        // owner's generated hooks call them on each non-null component field.
        doPreModified(classMapping, class2classmap, propWriter);

        doPreSave(classMapping, class2classmap, propWriter);

        doDirtyCheck2(classMapping, propWriter);

        // The updateMappedColumns header is written for every mapping. Its body stays empty unless
        // the class is a subclass whose table has columns mapped from attributes of an ancestor.
        doUpdateMappedColumns(savedToClass, classMapping, class2classmap, propWriter);

        // getters and setters
        doFieldAccessors(savedToClass, classMapping, class2classmap, propWriter, false);

        // DAO, lock and refresh methods
        doSupportMethods(classMapping, propWriter);

        // delete method
        if (!classMapping.isComponent()) {
            // delete() is produced only for non-components; the generated body needs an id, a Ref
            // class and getDAO().
            doDeleteMethod(savedToClass, propWriter);
        }

        // copy method
        doCopyMethod(savedToClass, classMapping, propWriter);

        // compare method
        doCompareMethod(savedToClass, classMapping, propWriter);

        // assign method
        doAssignMethod(savedToClass, classMapping, propWriter);

        // The static archive helpers are written for every mapping that reaches this point.
        // doArchiveAttrsMethod decides whether they forward to the archive runtime or raise the
        // no-archiving error.
        doArchiveAttrsMethod(savedToClass, classMapping, propWriter);

        doWrite2logMethod(savedToClass, classMapping, class2classmap, propWriter);

        doInitMethod(savedToClass, classMapping, propWriter);

        // Qualified name of the generated class; for example package "a.b" and class Foo give
        // "a.b.Foo". It is passed to the Row and Ref renderers.
        String serviceName = savedToPackage + "." + savedToClass;

        // Row, RowTable and Table child classes are rendered in this order into the body buffer,
        // after all the instance methods.
        doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, propWriter, new ClassRowRenderer(serviceName, services));
        doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, propWriter, new ClassRowTableRenderer());
        doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, propWriter, new ClassTableRenderer());

        // The private writeAttrs$ and readAttrs$ overloads written here are the ones called by the
        // assign method generated earlier.
        doWriteAttrs(classMapping, propWriter);

        doReadAttrs(classMapping, class2classmap, propWriter);

        // ref class
        if (!classMapping.isComponent()) {
            // A non-component gets a full Ref class. A component that extends another type and has
            // a parent instance gets a Ref without its table part (setDoTable(false)). Any other
            // component gets the component-specific Ref renderer.
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, propWriter, new ClassRefRenderer(serviceName, services));
        } else if (classMapping.getMeta("extends") != null && hasParentInstance(classMapping)) {
            ClassRefRenderer refRenderer = new ClassRefRenderer(serviceName, services);
            refRenderer.setDoTable(false);
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, propWriter, refRenderer);
        } else {
            doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, propWriter, new ComponentRefRenderer());
        }

        // Add* классы
        if (ArchUtils.arc_2mca_enabled && classMapping.getMetaClass().isPartition()) {
            // One Add* class is rendered for each ArchiveCondition value, named from the partition
            // attributes at that value's ordinal, so getPartAttrs() needs an entry for every
            // ordinal. Boolean is imported for the code they contain.
            classMapping.getImports().add(Constants.CORE_TYPE_BOOLEAN);
            for (ArchiveCondition ac : ArchiveCondition.values()) {
                AddClassRenderer addRenderer = new AddClassRenderer(ac);
                doChildClass(savedToPackage, classMapping.getPartAttrs()[ac.ordinal()].getAddClassName(), classMapping, class2classmap, propWriter, addRenderer);
            }
        }

        // end of class
        wl(propWriter,0,"}");

        // The body is appended to the header buffer. The imports are then written to mainwriter,
        // followed by the header-plus-body text, which yields the order package, imports, class.
        ws( writer,strPropWriter.toString());

        // import classes
        doImports(classMapping, mainwriter);

        ws(mainwriter, strWriter.toString());
    }

    @Override
    protected boolean isNonBusinessDao(Field field, Map<String, ClassMapping> class2classmap){
    	// The field's type is resolved to a name: the fully qualified name of its class type if
    	// present, otherwise its plain type string. That name is looked up in class2classmap.
    	String name =  (field.getClassType() != null) ? field.getClassType().getFullyQualifiedName() : field.getType();
    	ClassMapping cmap = class2classmap.get(name);
    	// True when the target mapping uses a DAO package other than the configured business DAO.
    	// An unknown type yields false. doPreSave uses this to also store the referenced object's
    	// id in the field's $id holder.
    	if (cmap != null) return !cmap.getDAOPackage().equals(getConfigurator().getBusinessDAO());
    	return false;
    }


    /**
     * Метод генерирует метод для получения ссылки на доступ к объекту ( BusinessDAO или Context)
     */
    protected String getPrefObjAccess(ClassMapping classMapping) {
        // определяется в свойствах ORM для генератора
        if (getConfigurator().isGenDAO_booleanValue()) {
            // With DAO generation switched on, the generated code reaches persistence through its
            // own getDAO() method, which doSupportMethods writes. Otherwise the mapping's own
            // access prefix is used. The lock, refresh, mapped-column SQL, static-attribute and
            // LOB code all build their calls on this text.
            return  "this.getDAO()";
        }

        return classMapping.getPrefObjAccess();
    }


    /**
     * Writes getDAO(), then for non-components the lock$ overloads and refresh$. Each of these
     * delegates to the access expression from getPrefObjAccess.
     */
    private void doSupportMethods(ClassMapping classMapping, PrintWriter writer) {

        boolean component = classMapping.isComponent();
        // A component gets getDAO() only when accessToLOB was raised during doFieldAccessors,
        // which render calls before this method. If this step were moved earlier, components with
        // LOB fields would lose their getDAO().
        if (getConfigurator().isGenDAO_booleanValue() && (accessToLOB ||  !component)) {
            // BuinessDAO доступен всегда
            // BuinessDAO используется всегда, когда в классе есть поля для LOB
            String classId = MetaAttributeHelper.getMetaAsString(classMapping.getMeta("class-id"));
            if (!component) {
                wl(writer, 1, "@Override");
            }
            wl(writer,1, "public " + Constants.DEFAULT_BUSINESS_DAO +" getDAO() {");
            // The DAO is looked up at run time by the class-id meta text; for example class-id FOO
            // gives getClassDAO("FOO").
            wl(writer,2, "return " + Constants.DATA_SOURCE_SERVICE + ".getClassDAO(\"" + classId + "\");");
            wl(writer,1, "}");
            wl(writer,1);
        }

        // Components stop here: they get no lock or refresh methods.
        if (component) {
            return;
        }

        String pref_obj_access = getPrefObjAccess(classMapping);

        // The lock-mode type appears by its simple name in the signatures below, so its import
        // must be registered before doImports runs.
        classMapping.getImports().add(Constants.CORE_TYPE_LOCK_MODE);

        wl(writer, 1, "@Override");
        wl(writer, 1, "public void lock$(" + Constants.CORE_TYPE_LOCK_MODE_NAME + " lockMode){");
        // Every lock$ variant forwards its arguments in the same order to the matching lock
        // overload of the access object, with this as the first argument.
        wl(writer, 2, pref_obj_access + ".lock(this,lockMode);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
        wl(writer, 1, "public void lock$(" + Constants.CORE_TYPE_LOCK_MODE_NAME + " lockMode, " + Constants.CORE_TYPE_NUMBER + " wait){");
        wl(writer, 2, pref_obj_access + ".lock(this,lockMode,wait);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
        wl(writer, 1, "public void lock$(" + Constants.CORE_TYPE_LOCK_MODE_NAME + " lockMode, " + "boolean" + " force){");
        wl(writer, 2, pref_obj_access + ".lock(this,lockMode,force);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
        wl(writer, 1, "public void lock$(" + Constants.CORE_TYPE_LOCK_MODE_NAME + " lockMode, " + "boolean" + " force, " + Constants.CORE_TYPE_NUMBER + " wait){");
        wl(writer, 2, pref_obj_access + ".lock(this,lockMode,force,wait);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
        wl(writer, 1, "public void refresh$(){");
        wl(writer, 2, pref_obj_access + ".refresh(this);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
        wl(writer, 1, "public void lock$(){");
        wl(writer, 2, pref_obj_access + ".lock(this);");
        wl(writer, 1, "}");
        wl(writer, 1);
    }

    /**
     * Writes init(other), copy() and copy(cls). copy(cls) transfers each property field from this
     * into cls and then calls the superclass copy.
     */
    public void doCopyMethod(String savedToClass, ClassMapping classMapping, PrintWriter writer) {
        wl(writer,1, "public void init(" + savedToClass + " other) {");
        // In init(other) the copy runs in the reverse direction: other.copy(this) fills this from
        // other. A null argument leaves this unchanged.
        wl(writer,2, "if (other == null) return;");
        wl(writer,2, "other.copy(this);");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "@Override");
        wl(writer,1, "public " + savedToClass + " copy() {");
        // copy() builds the target through the default constructor, so the initConstructor$
        // defaults, including fresh component instances, are already in place before copy(cls)
        // overwrites the fields.
        wl(writer,2, savedToClass + " cls = new " + savedToClass + "();");
        wl(writer,2, "return copy(cls);");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "/** copy method */");
        wl(writer,1, "public " + savedToClass + " copy(" + savedToClass + " cls) {");
        wl(writer,1);
        // Composite-key fields are filtered out by isPropertyField, so the composite identifier is
        // transferred separately here.
        if (classMapping.isWithCompositeId()) {
            // for composite id the identifier is copied as a whole
        	wl(writer,2, "cls.setIdentifier(this.getIdentifier());");
        }

        classMapping.getFields().stream().filter(field -> isPropertyField(classMapping, field)).forEach(field -> {
            // && binds tighter than ||. This branch therefore takes non-structure nested fields,
            // as well as any field with a type_ref, a simple type, a core-object type or a
            // functional flag.
            if (field.isNested() && !field.getMetaAsBool("structure") || field.getType_ref() != null || field.isSimpleType() || field.isCoreObject() || field.isFunctional()) {
                if (!field.isFunctional()) {
                    wl(writer,2, "cls.set" + field.getAsSuffix() + "(" + "this." + field.getGetterSignature() + ");");
                } else {
                    // Functional fields are read through their typed getter with false and stored
                    // with the two-argument setter, also with false.
                    wl(writer,2, "cls.set" + field.getAsSuffix() + "(" + "this." + field.getGetterType()
                            + field.getAsSuffix() + "(false), false);");
                }
            } else {
                // Any other field, such as a component or a structure-flagged nested value, goes
                // through the same getter(false) and setter(value, false) pair as a functional
                // field.
                wl(writer,2, "cls.set" + field.getAsSuffix() + "(" + "this." + field.getGetterType() + field.getAsSuffix() + "(false), false);");
            }
        });

        // super if is not Kernel...
        String superClass = null;
        // Each branch of this chain assigns a value, so super.copy(cls) is written unless the
        // chosen text itself is null. For a component without an extends meta the value comes from
        // the last branch.
        if (classMapping.getSuperClass() != null) {
            superClass = classMapping.getSuperClass();
        } else if (classMapping.getMeta("extends") !=null) {
            superClass = classMapping.getMetaAsString("extends");
        } else if (!classMapping.isComponent() && !classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_CLASSOBJECT;
        } else if (classMapping.isStringId()) {
               superClass = Constants.CORE_TYPE_KERNELCLASSOBJECT;
        } else if (classMapping.isComponent() && classMapping.getMeta("extends")==null) {
            superClass = Constants.CORE_TYPE_COMPONENT;
        }

        if (superClass != null) {
            wl(writer,2, "super.copy(cls);");
        }

        wl (writer,1, "return cls;");
        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Writes the static archive helpers log_vals$, del_vals$, get$vals, get$arch and get_arch$
     * with their shorter overloads. It also writes either getInfo$ or arch_error, depending on
     * whether the class's table has a log table.
     */
    public void doArchiveAttrsMethod(String savedToClass, ClassMapping classMapping, PrintWriter writer) {

        MetaClassTable tbl = null;
        // If reading the table throws, the stack trace is printed and tbl stays null. The class is
        // then treated as having no archive and gets the arch_error variants, and generation does
        // not stop.
        try { tbl = classMapping.getMetaClass().getTable(); } catch (Exception e) {  e.printStackTrace(); }

        boolean hasArchive = (tbl != null && tbl.getLogTable() != null);

        // The full log_vals$ forwards to the archive-instance helper (its string variant for
        // string ids) and appends getInfo$(). The shorter overloads below fill a missing time with
        // new Date and a missing user with an empty Varchar2.
        wl(writer,1, "public static void log_vals$("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_VARCHAR2 + " base, " + Constants.CORE_TYPE_VARCHAR2 + " value, " + Constants.CORE_TYPE_DATE + " time, " + Constants.CORE_TYPE_VARCHAR2 + " user) {");
        if (hasArchive) {
            wl(writer,2, (classMapping.isStringId() ? Constants.CORE_TYPE_ARCHIVEINSTSTR : Constants.CORE_TYPE_ARCHIVEINST) +".log_vals$(obj, qual, base, value, time, user, getInfo$());");
        } else {
            wl(writer,2, "arch_error();");
        }
        wl(writer,1, "}");
        wl(writer,1);

        // This overload and several below forward unconditionally. Without an archive they reach
        // arch_error through the full overload they call.
        wl(writer,1, "public static void log_vals$("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_VARCHAR2 + " base, " + Constants.CORE_TYPE_VARCHAR2 + " value, " + Constants.CORE_TYPE_DATE + " time) {");
        wl(writer,2, "log_vals$(obj, qual, base, value, time, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static void log_vals$("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_VARCHAR2 + " base, " + Constants.CORE_TYPE_VARCHAR2 + " value) {");
        wl(writer,2, "log_vals$(obj, qual, base, value, new " + Constants.CORE_TYPE_DATE + "(), new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static void log_vals$(" + Constants.CORE_TYPE_ARCHIVE_REC_T + " rec) {");
        if (hasArchive) {
            wl(writer,2, "if (rec == null) return;");
            // The record overload returns on a null record and rebuilds a Ref from rec.ID: string
            // ids take the raw value, numeric ids are converted with toNumber.
            wl(writer,2, "log_vals$(new "+savedToClass+"."+"Ref"+"(" + (classMapping.isStringId() ? "rec.ID.getValue()" : "rec.ID.toNumber()") +"), rec.QUAL, rec.BASE_ID, rec.VALUE, rec.TIME, rec.USERNAME);");
        } else {
            wl(writer,2, "arch_error();");
        }
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static void del_vals$("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_DATE + " time1, " + Constants.CORE_TYPE_DATE + " time2) {");
        if (hasArchive) {
            wl(writer,2, (classMapping.isStringId() ? Constants.CORE_TYPE_ARCHIVEINSTSTR : Constants.CORE_TYPE_ARCHIVEINST) + ".del_vals$(obj, qual, time1, time2, getInfo$());");
        } else {
            wl(writer,2, "arch_error();");
        }
        wl(writer,1, "}");
        wl(writer,1);

        // The one-date del_vals$ uses new Date as the upper bound, and both-default variants pass
        // new Date for both ends.
        wl(writer,1, "public static void del_vals$("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_DATE + " time1) {");
        if (hasArchive) {
            wl(writer,2, "del_vals$(obj, qual, time1, new " + Constants.CORE_TYPE_DATE + "());");
        } else {
            wl(writer,2, "arch_error();");
        }
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static void del_vals$("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual) {");
        wl(writer,2, "del_vals$(obj, qual, new " + Constants.CORE_TYPE_DATE + "(), new " + Constants.CORE_TYPE_DATE + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static void del_vals$("+savedToClass+"."+"Ref"+" obj) {");
        wl(writer,2, "del_vals$(obj, new " + Constants.CORE_TYPE_VARCHAR2 + "(), new " + Constants.CORE_TYPE_DATE + "(), new " + Constants.CORE_TYPE_DATE + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static " + Constants.CORE_TYPE_NUMBER + " get$vals("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_ARCHIVE_REC_TBL + " vals, " + Constants.CORE_TYPE_DATE + " time1, " + Constants.CORE_TYPE_DATE + " time2) {");
        if (hasArchive) {
            wl(writer,2, "return " + (classMapping.isStringId() ? Constants.CORE_TYPE_ARCHIVEINSTSTR : Constants.CORE_TYPE_ARCHIVEINST) + ".get$vals(obj, qual, vals, time1, time2, getInfo$());");
        } else {
            // get$vals returns a Number, so the no-archive body needs return null after the void
            // arch_error call to compile.
            wl(writer,2, "arch_error();");
            wl(writer,2, "return null;");
        }
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static " + Constants.CORE_TYPE_NUMBER + " get$vals("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_ARCHIVE_REC_TBL + " vals, " + Constants.CORE_TYPE_DATE + " time1) {");
        wl(writer,2, "return get$vals(obj, qual, vals, time1, new " + Constants.CORE_TYPE_DATE + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static " + Constants.CORE_TYPE_NUMBER + " get$vals("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_ARCHIVE_REC_TBL + " vals) {");
        wl(writer,2, "return get$vals(obj, qual, vals, new " + Constants.CORE_TYPE_DATE + "(), new " + Constants.CORE_TYPE_DATE + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static " + Constants.CORE_TYPE_ARCHIVE_REC_T+"  get$arch("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_DATE + " time) {");
        if (hasArchive) {
            wl(writer,2, "return " + (classMapping.isStringId() ? Constants.CORE_TYPE_ARCHIVEINSTSTR : Constants.CORE_TYPE_ARCHIVEINST) + ".get$arch(obj, qual, time, getInfo$());");
        } else {
            wl(writer,2, "arch_error();");
            wl(writer,2, "return null;");
        }
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static " + Constants.CORE_TYPE_VARCHAR2 + " get_arch$("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_DATE + " time, " + Constants.CORE_TYPE_VARCHAR2 + " field) {");
        if (hasArchive) {
            wl(writer,2, "return " + (classMapping.isStringId() ? Constants.CORE_TYPE_ARCHIVEINSTSTR : Constants.CORE_TYPE_ARCHIVEINST) + ".get_arch$(obj, qual, time, field, getInfo$());");
        } else {
            wl(writer,2, "arch_error();");
            wl(writer,2, "return null;");
        }
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "public static " + Constants.CORE_TYPE_VARCHAR2 + " get_arch$("+savedToClass+"."+"Ref"+" obj, " + Constants.CORE_TYPE_VARCHAR2 + " qual, " + Constants.CORE_TYPE_DATE + " time) {");
        // Passing null for field makes the three-argument get_arch$ delegate to the field-level
        // helper without a field filter.
        wl(writer,2, "return get_arch$(obj, qual, time, null);");
        wl(writer,1, "}");
        wl(writer,1);

        // Exactly one of getInfo$ or arch_error is written, matching the branches above, so every
        // call emitted in this method has a target.
        if (hasArchive) {
            wl(writer,1, "private static " + Constants.CORE_TYPE_ARCHIVETABLEINFO + " getInfo$() {");
            // The info object carries the meta class id, the escaped table and log-table names,
            // and the archive class name. For class Foo the last argument is "Foo$arc".
            wl(writer,2, Constants.CORE_TYPE_ARCHIVETABLEINFO + " info = new " + Constants.CORE_TYPE_ARCHIVETABLEINFO + "(\"" + classMapping.getMetaClass().getId() + "\",\"" + QuoteUtils.escape(tbl.getName()) + "\",\"" + QuoteUtils.escape(tbl.getLogTable()) + "\",\"" + savedToClass + "$arc" + "\");");
            wl(writer,2, "return info;");
            wl(writer,1, "}");
            wl(writer,1);
        } else {
            wl(writer,1, "private static void arch_error() {");
            // arch_error raises message code -20999 in group CLS with text key NO_ARCHIVING and
            // the class id as its argument.
            wl(writer,2, Constants.CORE_TYPE_PACKAGES_FULL + ".message().err(-20999,\"CLS\",\"NO_ARCHIVING\",\""+ classMapping.getMetaClass().getId()+"\");");
            wl(writer,1, "}");
            wl(writer,1);
        }
    }

    /**
     * Non-components get a static write2log(ref_) that logs each field whose logging meta has bit
     * 2 set. Component fields are walked recursively through doWrite2logMethod4Component.
     */
    public void doWrite2logMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        if (!classMapping.isComponent()) {
            String classId = MetaAttributeHelper.getMetaAsString(classMapping.getMeta("class-id"));
            // The parameter type follows the id kind: the kernel class ref for string ids, the
            // ordinary class ref otherwise.
            String refClass = classMapping.isStringId()?Constants.CORE_TYPE_KERNELCLASSREF:Constants.CORE_TYPE_CLASSREF;

            wl(writer,1, "public static void write2log(" + refClass + " ref_) {");
            // A ref whose class id differs from this class's id is passed to the runtime library's
            // write2log. Only refs of exactly this class are logged field by field here.
            wl(writer,2, "if (ref_.getClassId().ne(\"" + classId + "\").booleanValue()) {");
            wl(writer,3, Constants.CORE_TYPE_RTL + ".write2log(ref_);");
            wl(writer,2, "} else {");
            // first starts as true, so the local variables are declared once, just before the
            // first logged field. If no field is logged, the else block stays empty.
            doWrite2logMethod4Component(savedToClass,classMapping, class2classmap, writer, classId, "", true);
            wl(writer,2, "}");
            wl(writer,1, "}");
            wl(writer,1);
        }
    }

    /**
     * Walks the mapping's fields in order. Plain fields go to doWrite2logMethod4Field. A component
     * field recurses with the prefix extended by its getter and a dot, so nested values read as
     * t.getA().getB(). The first flag is threaded through and returned, so the declarations are
     * written at most once across the whole tree.
     */
    private boolean doWrite2logMethod4Component(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer, String classId, String prefix, boolean first) {
        for (Field field : classMapping.getFields()) {
            ClassMapping cm = getMappingForComponent(classMapping, field);
            if (cm == null) {
                first = doWrite2logMethod4Field(savedToClass, writer, field, classId, prefix, first);
            } else {
                first = doWrite2logMethod4Component(savedToClass, cm, class2classmap, writer, classId, prefix+field.getGetterSignature2()+".", first);
            }
        }
        return first;
    }

    /**
     * Emits one rtl_.log_vals call for a field whose logging flag has bit 2 set. It first converts
     * the field's value expression to Varchar2 text according to the field's base-class-id.
     */
    private boolean doWrite2logMethod4Field(String savedToClass, PrintWriter writer, Field field, String classId, String prefix, boolean first) {
        // признак логирования задан шестнадцатеричной маской, бит 2 - запись в журнал
        Varchar2 vrch = new Varchar2(MetaAttributeHelper.getMetaAsString(field.getMeta("logging")));
        // The logging meta is parsed as hexadecimal with the FMXX format and masked with 2. For
        // example "3" gives 3 & 2 = 2 and is logged, "1" gives 0 and is skipped, and "A" (ten)
        // gives 2 and is logged.
        ru.fentetec.platform.core.runtime.type.Number logging = vrch.toNumber(new Varchar2("FMXX"), ".,");
        if (standard.bitand(logging, new ru.fentetec.platform.core.runtime.type.Number(2)).eq(2).booleanValue()) {
            if (first) {
                // These locals (the typed Ref t, the id text, the class id and the runtime library
                // package) are shared by every log call that follows in the same block.
                wl(writer,3, savedToClass+"."+"Ref"+" t = new "+savedToClass+"."+"Ref"+"(ref_.getId());");
                wl(writer,3, Constants.CORE_TYPE_VARCHAR2 + " obj_id = new " + Constants.CORE_TYPE_VARCHAR2 + "(ref_.getId());");
                wl(writer,3, Constants.CORE_TYPE_VARCHAR2 + " class_id = new " + Constants.CORE_TYPE_VARCHAR2 + "(\"" + classId + "\");");
                wl(writer,3, Constants.CORE_TYPE_RTL + " rtl_ = " + Constants.CORE_TYPE_CONTEXT + ".getPackage(" + Constants.CORE_TYPE_RTL + ".class);");
                first = false;
            }
            String qual = MetaAttributeHelper.getMetaAsString(field.getMeta("qual"));
            String base = MetaAttributeHelper.getMetaAsString(field.getMeta("base-class-id"));

            // The value expression starts as a read through the typed Ref t. Each branch below
            // wraps it so that the final argument is a Varchar2.
            String value = "t." + prefix + field.getGetterSignature2();

            // NUMBER values are formatted with the standard to_char.
            if ("NUMBER".equals(base)) {
                value = Constants.CORE_TYPE_STANDARD + ".to_char(" + value + ")";
            } else if ("REFERENCE".equals(base)) {
                String target = MetaAttributeHelper.getMetaAsString(field.getMeta("target-class-id"));
                MetaClass v_class = getConfigurator().getModel().getClasses().get(target);
                if (v_class != null && !v_class.isKernel()) {
                    value = value + ".getId().toVarchar2().concat(\".\").concat(" + value + ".getClassId()).concat(\".\").concat(" + value + ".get$value(null))";
                } else {
                    value = value + ".getId().toVarchar2()";
                }
            } else if ("DATE".equals(base)) {
                String self = MetaAttributeHelper.getMetaAsString(field.getMeta("self-class-id"));
                if (getConfigurator().getModel().getClasses().get(self).isKernel()) {
                    if (self.startsWith("TIMESTAMP")) {
                        value = Constants.CORE_TYPE_STANDARD + ".to_char(" + value + ", " + Constants.CORE_TYPE_CONSTANT + ".timestamp_format)";
                    } else {
                        value = Constants.CORE_TYPE_STANDARD + ".to_char(" + value + ")";
                    }
                } else {
                    value = Constants.CORE_TYPE_STANDARD + ".to_char(" + value + ", " + Constants.CORE_TYPE_CONSTANT + ".date_format)";
                }
            } else if ("BOOLEAN".equals(base)) {
                value = value + ".toVarchar2()";

            } else if ("COLLECTION".equals(base)) {
                //TODO может переделать?
                value = value + ".toVarchar2()";

            } else if ("OLE".equals(base)) {
                String self = MetaAttributeHelper.getMetaAsString(field.getMeta("self-class-id"));
                if (getConfigurator().getModel().getClasses().get(self).isKernel()) {
                    if (self.equals("BLOB") || self.equals("CLOB") || self.equals("BFILE")) {
                        value = "new "+Constants.CORE_TYPE_VARCHAR2+"(\"<"+self+">\")";
                    } else {
                        value = Constants.CORE_TYPE_STANDARD + ".substr(" + value + ", new " + Constants.CORE_TYPE_NUMBER + "(1), new " + Constants.CORE_TYPE_NUMBER + "(4000))";
                    }
                } else {
                    value = value + ".toVarchar2()";
                }
            } else if ("TABLE".equals(base)) {
                // TABLE fields are logged only as a placeholder holding their type id in angle
                // brackets.
                value = "new "+Constants.CORE_TYPE_VARCHAR2+"(\"<"+MetaAttributeHelper.getMetaAsString(field.getMeta("self-class-id"))+">\")";
            } else if (!"STRING".equals(base) && !"MEMO".equals(base)) {
                value = "new "+Constants.CORE_TYPE_VARCHAR2+"(" + value + ")";
            }

            // Qualifier and base type are written as string literals. The call order is object id,
            // qualifier, base type, value, class id.
            wl(writer,3, "rtl_.log_vals(obj_id, new " + Constants.CORE_TYPE_VARCHAR2 + "(\""+qual+"\"), new " + Constants.CORE_TYPE_VARCHAR2 + "(\"" + base + "\"), " + value + ", class_id);");
        }
        return first;
    }

    /**
     * Writes assign(other), assign(other, funcAttrs) and, for string-id or non-component classes,
     * assign(Ref). Fields are copied from the argument into this through setters, the superclass
     * assign is called, and optionally the attribute functions run.
     */
    public void doAssignMethod(String savedToClass, ClassMapping classMapping, PrintWriter writer) {
        // void assign(Shiny_test_t obj)
        wl(writer,1, "/** assign method */");
        wl(writer,1, "public void assign(" + savedToClass + " other) {");
        // The one-argument form runs the attribute-function step by passing true.
        wl(writer,2, "assign(other, true);");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "/** assign method */");
        wl(writer,1, "public void assign(" + savedToClass + " other, boolean funcAttrs) {");
        wl(writer,2, savedToClass + " obj=other;");
        // A null argument is replaced by a fresh instance, so assigning null resets every copied
        // field to the defaults set by the constructor.
        wl(writer,2, "if (obj==null) obj=new " + savedToClass + "();");

        classMapping.getFields().forEach(field -> {
            if (isPropertyField(classMapping, field)) {
                // Functional fields, and non-core, non-nested (or structure) fields without a
                // type_ref or simple type, are read with the decapitalized typed getter and false.
                // They are stored with the two-argument setter.
                if (field.isFunctional()){
                    wl(writer,2, "this.set" + field.getAsSuffix() + "(" + "obj." + field.getGetterType() + field.getAsSuffixDecapitalized() + "(false), false);");
                } else if (((!field.isCoreObject() && !field.isNested()) || field.getMetaAsBool("structure")) && field.getType_ref() == null && !field.isSimpleType()) {
                    wl(writer,2, "this.set" + field.getAsSuffix() + "(" + "obj." + field.getGetterType() + field.getAsSuffixDecapitalized() + "(false), false);");
                } else {
                    // Every remaining property field is copied with its plain getter and
                    // one-argument setter.
                    doSetFieldCode(writer, field);
                }
            } else if (fieldIsCompositeKey(field)) {
                // A composite-key field is expanded into its component's fields, each copied with
                // the plain getter and setter. fieldIsCompositeKey has already checked that the
                // component is registered.
                ClassMapping.getComponents().get(field.getType()).getFields()
                        .forEach(componentField -> doSetFieldCode(writer, componentField));
            }
        });

        // super if is not Kernel...
        String superClass = null;
        // Each branch of this chain assigns a value, so super.assign(obj, funcAttrs) is emitted
        // unless the chosen text is null.
        if (classMapping.getSuperClass() != null) {
            superClass = classMapping.getSuperClass();
        } else if (classMapping.getMeta("extends") !=null) {
            superClass = classMapping.getMetaAsString("extends");
        } else if (!classMapping.isComponent() && !classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_CLASSOBJECT;
        } else if (classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_KERNELCLASSOBJECT;
        } else if (classMapping.isComponent() && classMapping.getMeta("extends")==null) {
            superClass = Constants.CORE_TYPE_COMPONENT;
        }

        if (superClass != null) {
            wl(writer,2, "super.assign(obj, funcAttrs);");
        }

        wl(writer,2);

        // structure attributes
        if (!classMapping.isComponent()) {
            // For non-components, the attribute step runs only when funcAttrs is true. If this
            // instance is not a structure, it is flagged as one for the duration of
            // writeAttrs$(FALSE) and the flag is cleared again in finally. If this already is a
            // structure and the source is not, readAttrs$(FALSE) runs instead.
            wl(writer,2, "if (funcAttrs) {");
            wl(writer,3, "boolean notStructure = !this.isStructure$();");
            wl(writer,3, "try {");
            wl(writer,4, "if (notStructure) this.setStructure$(true);");
            wl(writer,4, "if (notStructure)");
            wl(writer, 5, "this.writeAttrs$(" + Constants.CORE_TYPE_BOOLEAN + ".FALSE);");
            wl(writer,4, "else if (!obj.isStructure$())");
            wl(writer, 5, "this.readAttrs$(ru.fentetec.platform.core.runtime.type.Boolean.FALSE);");
            wl(writer,3, "} finally {");
            wl(writer,4, "if (notStructure) this.setStructure$(false);");
            wl(writer,3, "}");
            wl(writer,2, "}");
        } 
        wl(writer,2);
        wl(writer,1, "}");
        wl(writer,1);

        // void assign(RefShiny_obj ref)
        if (classMapping.isStringId() || !classMapping.isComponent()) {
            wl(writer, 1, "/** assign method */");
            wl(writer, 1, "public void assign(" + savedToClass + "." + "Ref" + " other) {");
            wl(writer, 2, "assign(other.get$ExactInstance(" + savedToClass + ".class));");
            wl(writer, 1, "}");
            wl(writer, 1);
        }
    }

    /**
     * Writes three compareTo overloads. The generated result is 1 when other is null or any
     * compared field differs and 0 when all match; it does not express an ordering.
     */
    public void doCompareMethod(String savedToClass, ClassMapping classMapping, PrintWriter writer) {
        wl(writer,1, "/** compareTo method */");
        wl(writer,1, "public " + Constants.CORE_TYPE_NUMBER + " compareTo(" + savedToClass + " other) {");
        // The short forms default seq to TRUE and leave cascade null, and a null cascade counts as
        // true in the full form.
        wl(writer,2, "return compareTo(other, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE, null);");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "/** compareTo method */");
        wl(writer,1, "public " + Constants.CORE_TYPE_NUMBER + " compareTo(" + savedToClass + " other, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
        wl(writer,2, "return compareTo(other, seq_, null);");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "/** compareTo method */");
        wl(writer,1, "public " + Constants.CORE_TYPE_NUMBER + " compareTo(" + savedToClass + " other, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_BOOLEAN + " cascade_) {");
        wl(writer,2, Constants.CORE_TYPE_NUMBER + " f = new " + Constants.CORE_TYPE_NUMBER + "(1l);");
        wl(writer,2, "if (other == null) return f;");
        // seq and cascade are copies of the arguments that default to true, so a null argument
        // means "compare sequence fields" and "compare the superclass part".
        wl(writer,2, Constants.CORE_TYPE_BOOLEAN + " seq = new " + Constants.CORE_TYPE_BOOLEAN + "(true);");
        wl(writer,2, "if (seq_ != null) seq.assign(seq_);");
        wl(writer,2, Constants.CORE_TYPE_BOOLEAN + " cascade = new " + Constants.CORE_TYPE_BOOLEAN + "(true);");
        wl(writer,2, "if (cascade_ != null) cascade.assign(cascade_);");

        classMapping.getFields().forEach(field -> {
            if (isPropertyField(classMapping, field)) {
                // Fields with a nested_tp meta are compared with equals. Component fields are
                // compared with their own compareTo and must return 0.
                if (field.getMetaAsString("nested_tp").length()>0) {
                    wl(writer,2, "if (!this."+field.getGetterSignature()+".equals(other."+field.getGetterSignature()+")) return f;");
                } else if(field.isComponent()) {
                    wl(writer,2, "if (!this."+field.getGetterSignature()+".compareTo(other."+field.getGetterSignature()+").eq(0).booleanValue()) return f;");
                } else {
                    doCompareToCode(writer, field);
                }
            } else if (fieldIsCompositeKey(field)) {
                // A composite key is compared field by field through its component's fields.
                ClassMapping.getComponents().get(field.getType()).getFields()
                        .forEach(componentField -> doCompareToCode(writer, componentField));
            }
        });

        // super if is not Kernel...
        String superClass = null;
        // Unlike the copy and assign chains, this one has no component branch. A component without
        // an extends meta and without a string id therefore gets no superclass comparison.
        if (classMapping.getSuperClass() != null) {
            superClass = classMapping.getSuperClass();
        } else if (classMapping.getMeta("extends") !=null) {
            superClass = classMapping.getMetaAsString("extends");
        } else if (!classMapping.isComponent() && !classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_CLASSOBJECT;
        } else if (classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_KERNELCLASSOBJECT;
        }

        if (superClass != null) {
            // The superclass is called with the one-argument compareTo, so it runs with its own
            // defaults for seq and cascade.
            wl(writer,2, "if (cascade.booleanValue() && !super.compareTo(other).eq(0).booleanValue()) return f;");
        }

        wl (writer,2, "return new " + Constants.CORE_TYPE_NUMBER + "(0l);");
        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Fields with a seq meta are compared only while the seq flag is on. For example, such a field
     * X yields "if (seq.booleanValue() && this.getX().compareTo(other.getX()) != 0) return f;".
     */
    private void doCompareToCode(PrintWriter writer, Field field) {
        String seq = "";
        if (field.getMetaAsString("seq").length()>0) {
            seq = "seq.booleanValue() && ";
        }
        wl(writer,2, "if (" + seq + "this." + field.getGetterSignature() + ".compareTo(other." + field.getGetterSignature() + ") != 0) return f;");
    }

    /**
     * Init method
     */
    public void doInitMethod(String savedToClass, ClassMapping classMapping, PrintWriter writer) {
        // Non-composite classes get a chain of overloads: init() calls init(TRUE), which calls
        // init(stat, FALSE), which calls init(stat, seq, null, null). Composite-id classes get
        // only the two-argument form, with objId_ declared locally as null of their ExtId type.
        if (!classMapping.isWithCompositeId()) {
            wl(writer,1, "/** init method */");
            wl(writer,1, "public void init() {");
            wl(writer,2, "init(new " + Constants.CORE_TYPE_BOOLEAN + "(true));");
            wl(writer,1, "}");
            wl(writer,1);

            wl(writer,1, "/** init method */");
            wl(writer,1, "public void init(" + Constants.CORE_TYPE_BOOLEAN + " stat_) {");
            wl(writer,2, "init(stat_,new " + Constants.CORE_TYPE_BOOLEAN + "(false));");
            wl(writer,1, "}");
            wl(writer,1);

            wl(writer,1, "/** init method */");
            wl(writer,1, "public void init(" + Constants.CORE_TYPE_BOOLEAN + " stat_," + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
            wl(writer,2, "init(stat_, seq_, null, null);");
            wl(writer,1, "}");
            wl(writer,1);
        }

        wl(writer,1, "/** init method */");
        if (!classMapping.isWithCompositeId()) {
            wl(writer,1, "public void init(" + Constants.CORE_TYPE_BOOLEAN + " stat_," + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " objId_, " + Constants.CORE_TYPE_VARCHAR2 + " target_) {");
        } else {
            wl(writer,1, "public void init(" + Constants.CORE_TYPE_BOOLEAN + " stat_," + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
            wl(writer,2, savedToClass + "ExtId" + " objId_ = null;");
        }
        wl(writer,1);

        // The Boolean arguments are turned into primitives, and a null argument counts as false.
        wl(writer,2, "boolean seq = (seq_ != null && seq_.booleanValue());");
        wl(writer,2, "boolean stat = (stat_ != null && stat_.booleanValue());");
        if (!classMapping.isWithCompositeId()) {
            // A null target list becomes an empty Varchar2, so the instr checks written by
            // doInitMethodFieldsSet never see null.
            wl(writer,2, "if (target_ == null) target_ = new " + Constants.CORE_TYPE_VARCHAR2 + "(\"\");");
        }

        if (configurator.isCollectionOptimization()) {
            // These two locals track which seq targets were already claimed and which one supplies
            // the new id. They are declared only when collection optimisation is on, the same
            // condition under which doInitMethodFieldsSet writes code using them.
            wl(writer,2, "java.lang.String target = \"\";");
            wl(writer,2, "java.lang.String genIdFld = \"\";");
        }
        // Генерация ID ссылки на объект в коллекции
        if (!classMapping.isComponent() && !classMapping.isKernel()) {
            if (!classMapping.isWithCompositeId()) {
                wl(writer,2, "if (objId_ == null) {");
            }
            // Indentation and id type depend on the composite flag. For example, a non-composite
            // numeric class writes "objId_ = new <Number>(this.getIdentifier());" at depth 4 under
            // the else, inside the null check.
            int margin = (!classMapping.isWithCompositeId() ? 3 : 2);
            String classIdentifierName = (!classMapping.isWithCompositeId() ? Constants.CORE_TYPE_NUMBER : savedToClass+"ExtId");
            if (!classMapping.isStringId()) {
                wl(writer, margin, "if (this.isStructure$())");
                wl(writer, margin + 1, "objId_ = new " + classIdentifierName + "();");
                wl(writer, margin, "else");
            }
            wl(writer, (classMapping.isStringId() ? margin : margin + 1), "objId_ = new " + classIdentifierName + "(" + (classMapping.isStringId() ? "" : "this.getIdentifier()") + ");");
            if (!classMapping.isWithCompositeId()) {
                wl(writer, 2, "}");
            }
        } else {
            // Components and kernel classes only make sure objId_ is not null before it is passed
            // to component init calls.
            wl (writer,2, "if (objId_ == null) objId_ = new " + Constants.CORE_TYPE_NUMBER + "();");
        }

        if (!classMapping.isComponent()) {
            wl(writer,2, "this.setAllowStaticAttrs$(stat);");
        }
        // CLASS_ID, определяется на этапе описания объекта
        if (classMapping.getMeta("class-id") != null) {
            // ownClassId is the literal set by initConstructor$ from the class-id meta, so this
            // restores the class id on every init.
            wl(writer,2, configurator.isHibernateNewVersion() ? "this.setClassId(ownClassId);" : "classId = ownClassId;");
        }
        putCheckRefresh(classMapping, writer);

        // Field code is split over three streams: writer gets the superclass init and the
        // collection requests, writer2 the extraction of generated values, and writer3 the
        // component init calls. They are stitched together below in that order.
        StringWriter strWriter2 = new StringWriter();  PrintWriter writer2     = new PrintWriter(strWriter2);
        StringWriter strWriter3 = new StringWriter();  PrintWriter writer3     = new PrintWriter(strWriter3);

        Header header = new Header();
        doInitMethodFieldsSet(classMapping, writer, writer2, writer3, header);

        // When any seq field was found, fillCollections runs between requesting and extracting
        // values, and i is reset to 1 so extraction walks the same positions in the same field
        // order. clearCollections follows the extraction.
        if (header.header) {
            wl(writer,2, "fillCollections();");
            wl(writer,2, "i = 1;");
        }
        ws( writer,strWriter2.toString());
        if (header.header) {
            wl(writer,2, "clearCollections();");
        }
        ws( writer,strWriter3.toString());

        // Nested fields left null are given their own init() after the component inits.
        doInitNested(classMapping, writer, "");

        // get instance for static attributes
        if (getConfigurator().getOraVersion() != null && getConfigurator().getOraVersion().ge("7.1")) {
            doStatAttrs(classMapping, writer);
        }

        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Writes, inside one "if (stat)" block, a setter call fed by the getter for each static,
     * non-functional property field. header makes sure the block is opened once and closed only if
     * at least one field was written.
     */
    public void doStatAttrs(ClassMapping classMapping, PrintWriter writer) {
        boolean header = false;
        for (Field field : classMapping.getFields().stream()
                .filter(field1 -> isPropertyField(classMapping, field1)
                        && field1.getMetaAsBool("static") && !field1.isFunctional())
                .collect(Collectors.toList())) {

            if (!header) {
                wl(writer,2, "if (stat) {");
            }
            wl(writer,3, "this.set" + field.getAsSuffix() + "(" + "this." + field.getGetterSignature() + ");");
            header = true;
        }
        if (header) wl(writer,2, "}");
    }

    /**
     * Produces the generated code that assigns sequence-generated values to seq fields, and the
     * component init calls. Mapped attributes copy the superclass value instead. The first seq
     * field triggers a one-time preamble (super.init, initCollections, counters) and sets
     * header.header for doInitMethod.
     */
    private void doInitMethodFieldsSet(ClassMapping classMapping, PrintWriter writer, PrintWriter writer2, PrintWriter writer3, Header header) {
        Map<String, Field> flds = new HashMap<>();
        Map<String, Field> flds2 = new HashMap<>();
        // First pass, over non-mapped seq fields that have a seq_target: fields are grouped by the
        // target plus "|". The first field of each target goes into flds. When a later field
        // shares the target, that first field is recorded in flds2, so flds2 holds the first field
        // of every shared target.
        classMapping.getFields().stream()
                .filter(field -> field.isGeneratedAsProperty()
                        && field.getMetaAsString("seq").length() > 0
                        && !field.isMappedAttribute())
                .forEach(field -> {
                    String target = field.getMetaAsString("seq_target");
                    if (target != null && !target.isEmpty()) {
                        target += "|";
                        // Example: fields A and B with target "T" and C with target "U" give flds
                        // {T|: A, U|: C} and flds2 {T|: A}. In the second pass A has
                        // optimizedDublicate false, while B and C have it true when optimisation
                        // applies.
                        if (!flds.containsKey(target)) {
                            flds.put(target, field);
                        } else {
                            flds2.put(target, flds.get(target));
                        }
                    }
                });
        classMapping.getFields().forEach(field -> {
            boolean optimized = false;
            boolean optimizedDublicate = false;
            if (field.isGeneratedAsProperty() && field.getMetaAsString("seq").length()>0) {
                if (field.isMappedAttribute()) {
                    // A mapped attribute takes its value from the superclass getter instead of
                    // from the sequence collections.
                    wl(writer,2, "this.set" + field.getAsSuffix() + "(super." + field.getGetterSignature2() + ");");
                } else {
                    // The preamble is written once, before the first non-mapped seq field. It
                    // calls super.init so the parent's fields are initialised before this class's
                    // seq values are requested.
                    if (!header.header) {
                        wl(writer, 2, "super.init(stat_,seq_, objId_, target_);");
                        wl(writer, 2, "initCollections();");
                        wl(writer, 2, "int i = 1;");
                        wl(writer, 2, "boolean genId = false;");
                        header.header = true;
                    }
                    String target = field.getMetaAsString("seq_target");
                    // Optimisation applies only with the collection-optimisation setting, outside
                    // kernel classes, and for fields with a non-empty seq_target.
                    optimized = configurator.isCollectionOptimization()
                            && !classMapping.isKernel()
                            && target!=null
                            && !target.isEmpty();
                    optimizedDublicate = optimized && !flds2.containsValue(field);

                    // проверяем на наличие в коллекции
                    // флаг seq - должна ли перегенериться вся коллекция
                    wl(writer,2, "if (this."+field.getGetterSignature()+".isNull_booleanValue() || seq) {");
                    if (optimizedDublicate) {
                        // The guarded request runs when no id has been generated yet and objId_ is
                        // null, or when target_ already names this target. If objId_ is set or the
                        // target is named, the target is appended to the local target list.
                        // Otherwise this field is chosen to supply the new id through genIdFld.
                        wl(writer, 3, "if ((!genId && objId_.isNull_booleanValue()) || target_.instr(\"" + target + "|\").gt(0).booleanValue()) {");
                        wl(writer, 4, "if (!objId_.isNull_booleanValue() || target_.instr(\"" + target + "|\").gt(0).booleanValue())");
                        wl(writer, 5, "target += \"" + target + "|\";");
                        wl(writer, 4, "else {");
                        wl(writer, 5, "genId = true;");
                        wl(writer, 5, "genIdFld = \"" + target + "|\";");
                        wl(writer, 4, "}");
                    }
                    // Each request registers the field's seq name at position i and advances i.
                    // The extraction code in writer2 must advance i in the same way to stay
                    // aligned.
                    wl(writer, (optimizedDublicate ? 4 : 3), "putInCollections(\"" +field.getMetaAsString("seq")+"\",i);");
                    wl(writer, (optimizedDublicate ? 4 : 3), "i++;");
                    // Only the first value of the seq meta is consulted; its inheritable flag
                    // chooses how the collected value is converted below.
                    MetaAttributeHelper.MetaAttribute attr = (MetaAttributeHelper.MetaAttribute)field.getMeta("seq").iterator().next();

                    if (optimized) {
                        if (optimizedDublicate) wl(writer, 3, "}");
                        if (target!=null && !target.isEmpty()) {
                            // For optimised fields the target is appended to target_, so component
                            // inits further down see it as already handled.
                            wl(writer, 3, "target_.assign(target_.concat(\""+target+"|\"));");
                        }
                    }

                    wl(writer, 2, "}");

                    // извлекаем из коллекции если id еще не известен
                    wl(writer2,2, "if (this."+field.getGetterSignature()+".isNull_booleanValue() || seq) {");

                    if (optimized) {
                        // In extraction, the field chosen through genIdFld takes the next
                        // collected value and publishes it as objId_. A field whose target was
                        // claimed takes its own value. A field seen while objId_ is still null
                        // takes a value and sets objId_. Any other field reuses objId_ without
                        // consuming a position.
                        wl(writer2, 3, "if (genIdFld.indexOf(\"" + target + "|\") >= 0) {");
                        wl(writer2,4, "this."+field.getEscapedName()+" = "+(!attr.inheritable ? "java.math.BigDecimal.valueOf(collectionValue(i));" : "collectionValue(i)"+field.isString()+";"));
                        wl(writer2, 4, "objId_.assign(this."+field.getEscapedName()+");");
                        wl(writer2, 4, "genIdFld = \"\";");
                        wl(writer2, 4, "i++;");
                        wl(writer2, 3, "} else if (target.indexOf(\"" + target + "|\") >= 0) {");
                    }

                    // Non-inheritable seq attributes are wrapped as
                    // BigDecimal.valueOf(collectionValue(i)). Inheritable ones write
                    // collectionValue(i) followed by the field's isString() text.
                    wl(writer2, (optimized ? 4 : 3), "this."+field.getEscapedName()+" = "+ (!attr.inheritable ? "java.math.BigDecimal.valueOf(collectionValue(i));" : "collectionValue(i)"+field.isString()+";"));
                    wl(writer2, (optimized ? 4 : 3), "i++;");

                    if (optimized) {
                        wl(writer2, 3, "} else if (objId_.isNull_booleanValue()) {");
                        wl(writer2, 4, "this."+field.getEscapedName()+" = "+ (!attr.inheritable ? "java.math.BigDecimal.valueOf(collectionValue(i));" : "collectionValue(i)"+field.isString()+";"));
                        wl(writer2, 4, "objId_.assign(this."+field.getEscapedName()+");");
                        wl(writer2, 4, "i++;");
                        wl(writer2, 3, "} else");
                        wl(writer2, 4, "this."+field.getEscapedName()+" = "+ (!attr.inheritable ? "java.math.BigDecimal.valueOf(objId_.getLongValue());" : "objId_.getLongValue()"+field.isString()+";"));
                    }

                    wl(writer2,2, "}");
                }
            } else if (field.isGeneratedAsProperty() && fieldIsComponent(field)) {
                // Component fields are initialised without static attributes, with the same seq
                // flag, object id and target list, so they can reuse an id generated here.
                wl(writer3,2, "this."+field.getGetterSignature()+".init(ru.fentetec.platform.core.runtime.type.Boolean.FALSE,seq_, objId_, target_);");
            }
        });
        // When no seq preamble was written, the superclass init is emitted here instead, so
        // non-composite classes call it once either way.
        if (!header.header && !classMapping.isWithCompositeId()) {
            wl(writer,2, "super.init(stat_,seq_, objId_, target_);");
        }
    }

    /**
     * Writes a null check and an init() call for each nested field. With an empty parent the path
     * is just this.getX(); with a parent it becomes this.parent.getX().
     */
    private void doInitNested(ClassMapping classMapping, PrintWriter writer, String parent) {
        classMapping.getFields().stream().filter(field -> field.isNested()).forEach(field -> {
            wl(writer,2, "if (this."+parent+(parent.isEmpty() ? "" : ".")+field.getGetterSignature()+".isNull_booleanValue())");
            wl(writer,3, "this."+parent+(parent.isEmpty() ? "" : ".")+field.getGetterSignature()+".init();");
        });
    }

    // Родительский вариант
    public void doChildVersionProperty(ClassMapping classMapping, PrintWriter writer) {
        wl(writer,1, "/** если структура пустая, то null ее */");
        wl(writer,1, "public java.lang.Long getSumSN$() {");
        boolean found = false;
        for (Iterator itField = classMapping.getLocalFieldsForFullConstructor().iterator(); itField.hasNext(); ) {
            Field field = (Field) itField.next();
            if (isVersionSnField(field)) {
                if (field.getEscapedName().equalsIgnoreCase(configurator.getVersion().getColumn())) {
                    wl(writer,2, "return (this."+field.getGetterSignature()+".isNull_booleanValue()?0:this."+field.getGetterSignature()+".getLongValue()) + super.getSumSN$();");
                } else {
                    wl(writer,2, "return (this."+field.getEscapedName()+" == null?0:this."+field.getEscapedName()+") + super.getSumSN$();");
                }
                found = true;
            }
        }
        // Without a version field, components return 0, while other classes return the superclass
        // sum unchanged.
        if (!found) {
            if (classMapping.isComponent()) {
                wl(writer,2, "return 0l;");
            } else {
                wl(writer,2, "return super.getSumSN$();");
            }
        }
        wl(writer,1, "}");
        wl(writer,1);

    }

    // Родительский вариант
    public void doDirtyCheck(ClassMapping classMapping, PrintWriter writer) {
        wl(writer,1, "/** если структура пустая, то null ее */");
        wl(writer,1, "public void isDirtyCheck$() {");
        classMapping.getLocalFieldsForFullConstructor().stream().filter(field -> field.isGeneratedAsProperty()
                && fieldIsComponent(field)
                && !isVersionField(field)).forEach(field -> {
            wl(writer, 2, "if (this." + field.getEscapedName() + " != null && this." + field.getEscapedName() + ".isEmptyComponent$()) ");
            wl(writer, 3, "this." + field.getEscapedName() + " = null;");
        });
        wl(writer, 2, "super.isDirtyCheck$();");
        wl(writer, 1, "}");
        wl(writer, 1);
    }

    /**
     * Writes isEmptyComponent$(), which returns false as soon as a component field is non-empty, a
     * composite identifier is set, or any other non-functional property field is non-null.
     * Component fields are checked first, then the simple fields.
     */
    public void doDirtyCheck2(ClassMapping classMapping, PrintWriter writer) {
        wl(writer,1, "/** проверка пустой структуры */");
        wl(writer,1, "public boolean isEmptyComponent$() {");

        classMapping.getFields().forEach(field -> {
            if (isPropertyField(classMapping, field) && !field.isFunctional()) {
                if (fieldIsComponent(field)) {
                    wl(writer,2, "if (this." + field.getEscapedName() + " != null)");
                    wl(writer,2, "{");
                    wl(writer,3, "if (!this." + field.getEscapedName() + ".isEmptyComponent$())");
                    wl(writer,4, "return false;");
                    wl(writer,2, "}");
                }
            } else if (field.isCompositeKey()) {
                wl(writer, 2, "if (!this.getIdentifier().isNull_booleanValue()) return false;");
            }
        });
        classMapping.getFields().stream()
                .filter(field -> isPropertyField(classMapping, field) && !field.isFunctional()
                        && !fieldIsComponent(field))
                .forEach(field -> wl(writer, 2, "if (this." + field.getEscapedName() + " != null) return false;"));

        // Only a component without an extends meta decides on its own fields alone. Every other
        // mapping also requires the superclass part to be empty.
        if (classMapping.isComponent() && classMapping.getMeta("extends") == null) {
            wl(writer,2, "return true;");
        } else {
            wl(writer, 2, "return super.isEmptyComponent$();");
        }
        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Defines constructors
     */
    public void doConstructors(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
    	// Its result is not used; the call is made only for its effect.
    	classMapping.getAllFieldsForFullConstructor();// prepare field information for composite key
        // write empty constructor
        wl(writer,1, "/** default constructor */");
        wl(writer,1, "public " + savedToClass + "() {");
        // Every generated constructor starts with initConstructor$, so the defaults below hold
        // before the copy or collection id is applied.
        wl(writer,2, "initConstructor$();");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "/** init class */");
        wl(writer,1, "private void initConstructor$() {");
        // The version table is taken from the root of the superclass chain. For example, when C
        // extends B and B extends A, A's tbl meta is used, so every class in the hierarchy
        // versions against the same table.
        if (!classMapping.isComponent() && !classMapping.isKernel()) {

            //table name
        	ClassMapping parent = classMapping.getSuperClassMapping();
            if (parent != null) {
                while(parent.getSuperClassMapping() != null)
                    parent = parent.getSuperClassMapping();
            } else
                parent = classMapping;

            String tblName = parent.getMetaAsString("tbl");
            if (tblName != null && tblName.length() > 0) {
                wl(writer,2, "this.version$table = \"" + QuoteUtils.escape(tblName) +"\";");
                wl(writer,2, "this.version$name = \"" + configurator.getVersion().getColumn() +"\";");
                wl(writer, 2);
            }

            //table name
        	tblName = classMapping.getTableName();
            if (tblName != null && tblName.length() > 0) {
            	// table$name uses the table name for the ACTUAL archive condition, and only when
            	// the mapping has a table at all.
            	wl(writer,2, "this.table$name = \"" + QuoteUtils.escape(classMapping.getTableName(ArchiveCondition.ACTUAL)) + "\";");
            }

            wl(writer,2, "this.abstracted$ = " + (classMapping.isAbstracted() ? "true" : "false") + ";");
         }

        // if the class has  BeforeInsert, BeforeUpdate, BeforeDelete(old str AfterInsert & same) triggers
        if (classMapping.getTableName() != null && classMapping.getTableName().length() > 0) {
	        if(classMapping.getMetaClass().hasInsertTriggers()) {
	            wl(writer,2, "this.hasInsertTriggers$ = true;");
	        }
	        if(classMapping.getMetaClass().hasUpdateTriggers()) {
	            wl(writer,2, "this.hasUpdateTriggers$ = true;");
	        }
            if(classMapping.getMetaClass().hasDeleteTriggers()) {
                wl(writer,2, "this.hasDeleteTriggers$ = true;");
            }

            // all_trg ignores all three trigger kinds. Otherwise only the first of ins_trg,
            // upd_trg and del_trg found is applied; for example, having both ins_trg and upd_trg
            // ignores only insert triggers.
            if (classMapping.hasExtraClassProp("all_trg")) {
                wl(writer,2, "this.insertTriggersIgnored$ = true;");
                wl(writer,2, "this.updateTriggersIgnored$ = true;");
                wl(writer,2, "this.deleteTriggersIgnored$ = true;");
            } else if (classMapping.hasExtraClassProp("ins_trg")) {
                wl(writer,2, "this.insertTriggersIgnored$ = true;");
            } else if (classMapping.hasExtraClassProp("upd_trg")) {
                wl(writer,2, "this.updateTriggersIgnored$ = true;");
            } else if (classMapping.hasExtraClassProp("del_trg")) {
                wl(writer,2, "this.deleteTriggersIgnored$ = true;");
            }
        }


        // define "null" values for all nested classes
        classMapping.getLocalFieldsForFullConstructor().forEach(field -> {
            // Non-version component fields get a fresh instance, and a composite key gets a fresh
            // identifier through setIdentifier. Key fields start at 1000, written directly or
            // through setKey depending on the configured Hibernate version.
            if (field.isGeneratedAsProperty() && ( fieldIsComponentOrCompositeKey(field) && !isVersionField(field))) {
                // hibernate, to reset the identity various fields of the object, need to well all component
                // classes have been initialized ...
                if (!field.isCompositeKey()) {
                    wl(writer,2, "this."+ field.getEscapedName() + " = new " + getTrueTypeName(field, class2classmap) + "();");
                } else {
                    wl(writer, 2, "this.setIdentifier(new " + getTrueTypeName(field, class2classmap) + "());");
                }
            } else if(isKeyField(field)) {
                if (!configurator.isHibernateNewVersion()) {
                	wl(writer,2, "this."+ field.getEscapedName() + " = 1000l;");
                } else {
                	wl(writer,2, "this.setKey(1000l);");
                }
            }
        });

        // KEY column mapped as a system field
        if (classMapping.getSysMappedFields().stream().anyMatch(f -> "KEY".equals(f.getColName(false, "")))) {
            wl(writer, 2, "this.setKey(1000l);");
        }

        // StateId
        if (classMapping.getMeta("state-id") != null && !classMapping.isKernel()) {
            // A class with a state-id meta starts in that state, both as its initial and its
            // current state. Other non-kernel, non-component classes start with both unset; the
            // cast to String picks the String setStateId overload for the null.
            wl(writer,2, "this.initialStateId = \"" + MetaAttributeHelper.getMetaAsString(classMapping.getMeta("state-id")) + "\";");
            if (!configurator.isHibernateNewVersion()) {
            	wl(writer,2, "this.stateId = \"" + MetaAttributeHelper.getMetaAsString(classMapping.getMeta("state-id")) + "\";");
            } else {
                wl(writer,2, "this.setStateId(\"" + MetaAttributeHelper.getMetaAsString(classMapping.getMeta("state-id")) + "\");");
            }
        } else if (!classMapping.isKernel() && !classMapping.isComponent()) {
            wl(writer,2, "this.initialStateId = null;");
            if (!configurator.isHibernateNewVersion()) {
                wl(writer,2, "this.stateId = null;");
            } else {
                wl(writer, 2, "this.setStateId((java.lang.String) null);");
            }
        }

        // own class'es ClassId
        if (classMapping.getMeta("class-id") != null) {
            // ownClassId holds the class-id meta as a literal; the generated init methods copy it
            // into the class id.
            wl(writer,2, "this.ownClassId = \"" + MetaAttributeHelper.getMetaAsString(classMapping.getMeta("class-id")) + "\";");
        }

        // cached
        if (classMapping.getCached() != null) {
            // Cache settings are written only when present: the cached flag, the escaped
            // notcached_cols text and the syscols_cached flag (false if unparsable).
            wl(writer,2, "this.cached$ = " + classMapping.getCached() + ";");
        }
        if (classMapping.getMeta("notcached_cols") != null) {
            wl(writer,2, "this.cachedCols$ = \"" + QuoteUtils.escape(MetaAttributeHelper.getMetaAsString(classMapping.getMeta("notcached_cols"))) + "\";");
        }
        if (classMapping.getMeta("syscols_cached") != null) {
            wl(writer,2, "this.cachedSysCols$ = " + MetaAttributeHelper.getMetaAsBool(classMapping.getMeta("syscols_cached"), false) + ";");
        }

        if (classMapping.isRowId()) {
            wl(writer,2, "this.rowid = true;");
        }
        wl(writer,2, "this.fromRef = false;");
        wl(writer,1, "}");
        wl(writer,1);
        // write copy constructor
        wl(writer,1, "/** copy constructor */");
        wl(writer,1, "public " + savedToClass + "(" + savedToClass + " other) {");
        wl(writer,2, "initConstructor$();");
        // The copy constructor fills this from other through other.copy(this) after the defaults
        // are set.
        wl(writer,2, "other.copy(this);");
        wl(writer,1, "}");
        wl(writer,1);

        // write collectionId constructor
        // for kernels is not implemented
        if (!classMapping.isComponent() && !classMapping.isKernel()) {
            // Kernel and component classes get no constructor taking a collection id.
            wl(writer,1, "/** collectionId constructor */");
            wl(writer,1, "public " + savedToClass + "(" + Constants.CORE_TYPE_NUMBER + " collectionId) {");
            wl(writer, 2, "initConstructor$();");
            wl(writer, 2, "this.setCollectionId(collectionId);");
            wl(writer, 1, "}");
            wl(writer, 1);
        }
    }

    /**
     * Writes setId(Varchar2) for composite ids: a null or NULL id sets an empty internal id, and
     * any other id is parsed into the external id and converted to the internal form.
     */
    private void doSetIdMethod(String savedToClass, ClassMapping classMapping, PrintWriter writer) {
        wl(writer,1, "@Override");
        wl(writer,1, "public void setId(Varchar2 id) {");
        wl(writer,2, "if (id == null || id.isNull_booleanValue()) {");
        wl(writer,3, "this.setIdentifier(new " + classMapping.getCanonicalName() + "IntId" + "());");
        wl(writer,2, "} else {");
        wl(writer,3, "this.setIdentifier(new " + classMapping.getCanonicalName() + "ExtId" + "(id).toIntId());");
        wl(writer,2, "}");
        wl(writer,1, "}");
        wl(writer,1);
    }

    public void doUpdateMappedColumns(String savedToClass,  ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        // выполняется только для классов-наследников
        wl(writer,1, "/** update mapped columns  */");
        wl(writer,1, "public void updateMappedColumns() {");

        List<Field> fields = new ArrayList<Field>();

        // Если есть таблица с mapped полями
        if (classMapping.getMeta("class-id") != null) {
            String classId = MetaAttributeHelper.getMetaAsString(classMapping.getMeta("class-id"));
            MetaClass cls = getConfigurator().getModel().getClasses().get(classId);
            if (cls != null) {
                if ( (cls.getTable() != null && cls.getTable().getCols().size() > 0) &&
                        (cls.getParentId() != null && cls.getParentId().length() > 0) ) {

                    for (Iterator<MetaClassTabColumn> it = cls.getTable().getCols().values().iterator(); it.hasNext(); ) {
                        MetaClassTabColumn col = it.next();
                        // Columns not mapped from an ancestor, or mapped from OBJECT, are skipped.
                        if (col.getMappedFrom() == null || col.getMappedFrom().equals("OBJECT")) {
                            continue;
                        }
                        // ищем в более старшем классном объекте такое поле
                        Field fld = null;
                        ClassMapping parentMapping = classMapping.getSuperClassMapping();
                        // The column's qualifier becomes a member name, and the ancestors are
                        // searched from the direct parent upward. The nearest match is used, and
                        // columns with no matching field are left out of the update.
                        String fldName = StringLibrary.makeMemberName(col.getQual());
                        while (fld == null && parentMapping != null){
                            fld = parentMapping.getFieldByName(fldName);
                            parentMapping = parentMapping.getSuperClassMapping();
                        }

                        if (fld != null) {
                            fields.add(fld);
                        }
                    }

                    if (fields.size() > 0) {
                        // Заполняем подготовленный sql
                        doPrepareMappedColumnsSql(classMapping, class2classmap, writer, fields);
                    }
                }
            }
        }

        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Writes a prepared UPDATE that copies the given inherited fields into this class's table row
     * for this object's ID. Parameters 1..n are the fields in list order and n+1 is the id.
     */
    public void doPrepareMappedColumnsSql(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer, List<Field> fields) {
        String pref_obj_access = getPrefObjAccess(classMapping);

        String sql = "UPDATE " + QuoteUtils.escape(classMapping.getTableName(ArchiveCondition.ACTUAL)) + " SET ";
        boolean first = true;
        for (Iterator itField = fields.iterator(); itField.hasNext();) {
            Field field = (Field) itField.next();
            // Column assignments are joined with a leading comma after the first. For example,
            // fields A and B on table T give "UPDATE T SET A = ? ,B = ? WHERE ID = ?".
            sql += (first ? "" : ",") + field.getColName(false,"") + " = ? ";
            first = false;
        }
        // Нет - не Object.Id, а именно Id, который и является в нашем случае первичным ключом
        sql += "WHERE ID = ?";

        wl(writer,2, "java.sql.PreparedStatement cs = null;");
        wl(writer,2, "try {");
        wl(writer,3, "java.lang.String query = \"" + sql + "\";");
        wl(writer,3, "cs = " + pref_obj_access + ".getCurrentConnection().prepareStatement(query);");

        // результирующий класс для параметров
        String tp;
        int indx = 1;
        String setter = "";
        for (Iterator itField = fields.iterator(); itField.hasNext();) {
            Field field = (Field) itField.next();
            // In getter-setter RT mode, simple fields use the runtime type's setter (Number, Date
            // or Boolean, otherwise Varchar2) and wrap the raw field in that type.
            if (configurator.isGetterSetterRTMode() && field.isSimpleType()) {
                tp = DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(field, class2classmap));
                setter = "setVarchar2";
                if (Constants.CORE_TYPE_NUMBER.equals(tp)) {
                    setter = "setNumber";
                } else if (Constants.CORE_TYPE_DATE.equals(tp)) {
                    setter = "setDate";
                } else if (Constants.CORE_TYPE_BOOLEAN.equals(tp)) {
                    setter = "setBoolean";
                }
                wl(writer,3, Constants.CORE_TYPE_STMNT_TLS + "." + setter + "(cs, " + (indx) + " , new " + tp + "(this." + field.getEscapedName() + "));");
            } else {
                String inTp;
                String tmp;
                // A reference without a type_ref binds the referenced object's id. The setter
                // follows the target mapping's id kind, or this mapping's id kind when the target
                // is unknown.
                if (field.getType_ref()==null) {
                    ClassMapping refMapping = getClassMappingByField(field, class2classmap);
                    setter = (refMapping != null ? refMapping.isStringId() : classMapping.isStringId()) ? "setVarchar2" : "setNumber";
                    tmp = "this."+field.getEscapedName()+".getId()));";
                } else {
                    // A reference stored as a type_ref binds Varchar2 when the stored type is the
                    // STRING meta type and Number otherwise. A null field binds null in both
                    // cases.
                    inTp = field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName()) ? Constants.CORE_TYPE_VARCHAR2 : Constants.CORE_TYPE_NUMBER;
                    setter = Constants.CORE_TYPE_VARCHAR2.equals(inTp) ? "setVarchar2" : "setNumber";
                    tmp = "new "+inTp+"(this."+field.getEscapedName()+")));";
                }
                wl(writer,3, Constants.CORE_TYPE_STMNT_TLS + "." + setter + "(cs, " + (indx) + " , " + "(this." + field.getEscapedName() + " == null?"+"null : "+tmp);
            }
            indx++;
        }

        // set where

        if (classMapping.isStringId()) {
            // The id parameter uses Varchar2 for string ids and Number otherwise.
            setter = "setVarchar2";
        } else {
            setter = "setNumber";
        }
        wl(writer,3, Constants.CORE_TYPE_STMNT_TLS + "." + setter + "(cs, " + (indx) + " , this.getId());");
        wl(writer,3, "cs.execute();");
        // The generated catch wraps any failure in a runtime exception naming the call, and the
        // finally closes the statement whether or not it succeeded.
        wl(writer,2, "} catch (java.lang.Exception e) {");
        wl(writer,3, "throw new ru.fentetec.platform.core.runtime.exception.CoreRuntimeException(\"update_mapped_columns call\", e);");
        wl(writer,2, "} finally {");
        wl(writer,3, Constants.CORE_TYPE_STMNT_TLS + ".closeStatement(cs);");
        wl(writer,2, "}");
    }

    /**
     * For each system-mapped field, declares a private copy and overrides the matching setter so
     * it stores the value both in the superclass and here.
     */
    private void doSysMappedFields(ClassMapping classMapping, PrintWriter writer) {
        if (classMapping.getSysMappedFields().isEmpty()) return;

        classMapping.getSysMappedFields().forEach(field -> wl(writer, 1, "private " + field.getType()+' ' + field.getEscapedName()+ ';'));
        wl(writer, 1);

        classMapping.getSysMappedFields().forEach(field -> {
            wl(writer,1, "@Override");
            // The property name is the escaped name up to its first '$' (code 36). For example,
            // "key$sys" gives setKey. A name without '$' makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            String sysPropertyName = field.getEscapedName().substring(0, field.getEscapedName().indexOf(36));
            wl(writer,1, "public void set" + StringUtils.capitalize(sysPropertyName) + "(" + field.getType() + " " + sysPropertyName + ") {");
            wl(writer,2, "super.set" + StringUtils.capitalize(sysPropertyName)+ "(" + sysPropertyName + ");");
            wl(writer,2, "this." + field.getEscapedName() + "=" + sysPropertyName + ";");
            wl(writer,1, "}");
            wl(writer,1);
        });

        wl(writer,1);
    }
    /**
     * Writes the class's fields: serialVersionUID, the qualsMap cache, fromRef, the beforeTriggers
     * hook, one declaration per property field with an $id holder for core objects, extra version
     * Long fields, and the system-mapped fields.
     */
    public void doFields(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        // serial vers
        wl(writer,1, "private static final long serialVersionUID = 1L;");
        wl(writer,1);

        if(classMapping.hasQualRT()) {
            // The static qualsMap is filled once when the class loads, by the initQualsMap method
            // that doFieldAccessors writes.
            wl(writer,1, "private static final Map<java.lang.String, java.lang.String> qualsMap;");
            wl(writer,1, "static {");
            wl(writer, 2, "qualsMap = new HashMap<java.lang.String, java.lang.String>();");
            wl(writer,2, "initQualsMap();");
            wl(writer,1, "}");
            wl(writer,1);
        }

        if (!classMapping.isCompositeId()) {
            wl(writer,1, "private boolean fromRef;");
            wl(writer,1, "public void setFromRef$(boolean b) {");
            wl(writer,2, "this.fromRef = b;");
            wl(writer,1, "}");
        }
        if (!classMapping.isComponent() && !classMapping.isKernel())
        {
	        wl(writer,1);
	        // beforeTriggers is static, so every instance of the generated class shares one
	        // trigger collection through these accessors.
	        wl(writer,1, "private static Collection<Class<? extends BusinessPackage>> beforeTriggers;");
	        wl(writer,1);
	        wl(writer,1, "@Override");
	        wl(writer,1, "protected Collection<Class<? extends BusinessPackage>> getBeforeTriggers() {");
	        wl(writer,2, "return beforeTriggers;");
	        wl(writer,1, "}");
	        wl(writer,1);
	        wl(writer,1, "@Override");
            wl(writer,1, "protected void setBeforeTriggers(Collection<Class<? extends BusinessPackage>> triggers) {");
	        wl(writer,2, "beforeTriggers = triggers;");
	        wl(writer,1, "}");
        }
        wl(writer,1);
        // write field definition
        classMapping.getFields().forEach(field-> {
            // getters and setters
            if (isPropertyField(classMapping, field)) {

            	// The scope-field meta is read and then replaced, so generated fields are public
            	// whatever that meta says.
            	String fieldScope = getFieldScope(field, "scope-field", "private");
                //Set to public
                fieldScope = "public"; 
                
                // JavaDoc
                if (!classMapping.isCompositeId())
                	wl(writer,1, "/** " + ((field.isNullable() && !field.isIdentifier()) ? "nullable " : "") + ((field.isIdentifier()) ? "identifier" : "persistent") + " field */");
                // value
                wl(writer,1, fieldScope + " " + (field.getType_ref() != null ? field.getType_ref() : field.getType()) + ' ' + field.getEscapedName() + ';');

                if (field.isCoreObject()) {
                    ClassMapping mapping = getClassMappingByField(field, class2classmap);
                    if (mapping == null) {
                        logger.debug(String.format("Mapping for core field is absent(classMapping.getName()=%s, field.getName()=%s",
                                classMapping.getName(), field.getName()));
                    }
                    // The $id holder is a String when the target mapping uses string ids and a
                    // BigDecimal otherwise, including when no mapping is found. doPreModified and
                    // doPreSave read and write it.
                    wl(writer, 1, "protected "
                            + ((mapping != null && mapping.isStringId()) ? "java.lang.String" : "java.math.BigDecimal")
                            + " " + field.getEscapedName() + "$id" + " = null;"
                    );
                }
            }
            else if (isVersionField(field) && !field.getEscapedName().equalsIgnoreCase(configurator.getVersion().getName())
                    && (configurator.getVersionUser() == null || !field.getEscapedName().equalsIgnoreCase(configurator.getVersionUser().getName())) ) {
                // Version fields other than the configured version and version-user names get a
                // plain Long field.
                wl(writer,1, "private java.lang.Long " + field.getEscapedName() + ";");
            }

            // end of this stuff
            wl(writer,1);
        });

        doSysMappedFields(classMapping, writer);
    }

    public void doPartAddMethods(ClassMapping classMapping, PrintWriter writer) {
        // Only ORM partition classes get this save override.
        if (!classMapping.getMetaClass().isOrmPartition()) return;

        classMapping.getImports().add(Constants.CORE_TYPE_BOOLEAN);
        classMapping.getImports().add(Constants.CORE_TYPE_NUMBER);
        classMapping.getImports().add(Constants.CORE_TYPE_VARCHAR2);

        wl(writer, 1, "/** partitioning */ ");
        // Name of the entity class for the ACTUAL condition, taken from the partition attributes
        // at that ordinal.
        String classActName = classMapping.getPartAttrs()[ArchiveCondition.ACTUAL.ordinal()].getEntityClassName();
        wl(writer, 1, "@Override");
        wl(writer, 1, "public void save(" + (classMapping.isStringId() ? Constants.CORE_TYPE_VARCHAR2 : Constants.CORE_TYPE_NUMBER) + " id, Boolean stat_, Varchar2 stateId, Boolean seq_) {");
        // A partition class copies itself into an instance of the actual entity class, saves that
        // instance and copies the result back. Any other ORM partition saves itself directly
        // through save$.
        if (classMapping.getMetaClass().isPartition()) {
            wl(writer, 2, classActName+" obj = new "+classActName+"();");
            wl(writer, 2, "this.copy(obj);");
            wl(writer, 2, "obj.save$(id, stat_, stateId, seq_);");
            wl(writer,2, "obj.copy(this);");
        } else {
            wl(writer, 2, "this.save$(id, stat_, stateId, seq_);");
        }
        wl(writer, 1, "}");
        wl(writer, 1);
    }

    @Override
    protected void processStaticAttrGet(PrintWriter writer, Field field, boolean signature2) {
        // Returns the static instance's value only when this is not that instance, the own field
        // is null, and static access is allowed (not a structure, or static attributes explicitly
        // allowed). The text ends with a dangling else, so the caller's next line becomes the
        // fallback.
        wl(writer,2, "if (!stat.getId().eq(this.getId()).booleanValue() && " + field.getEscapedName() + " == null && (!this.isStructure$() || this.isAllowStaticAttrs$()))");
        wl(writer,3, "return stat." + (signature2 ? field.getGetterSignature2() : field.getGetterSignature()) + ";");
        wl(writer,2, "else");
    }

    @Override
    protected void processStaticAttrPrefix(ClassMapping classMapping, PrintWriter writer) {
        String pref_obj_access = getPrefObjAccess(classMapping);
        // The stat local starts as a fresh instance. When static access is allowed it is replaced
        // by the DAO's static instance, looked up by class, by the class with the Add* suffix for
        // partitions, and by the static key built from the runtime class id.
        wl(writer,2, classMapping.getCanonicalName() + " stat = new " + classMapping.getCanonicalName() + "();");
        wl(writer, 2, "if (!this.isStructure$() || this.isAllowStaticAttrs$())");
        wl(writer, 3, "stat = " + pref_obj_access + ".getInstance(" + classMapping.getCanonicalName() + ".class"
                + "," + classMapping.getCanonicalName()+(!classMapping.getMetaClass().isPartition() ? "" : classMapping.getPartAttrs()[ArchiveCondition.ACTUAL.ordinal()].getAddClassName())+".class"
                + "," + Constants.CORE_TYPE_VALMGR + "._static(new " + Constants.CORE_TYPE_VARCHAR2 + "(this.getClassId())," + Constants.CORE_TYPE_BOOLEAN + ".TRUE));");
    }

    @Override
    protected String processStaticAttrSet(Field field) {
        // The returned condition is true when static access is allowed, this is not the static
        // instance, and the new value equals the static one.
        return "((!this.isStructure$() || this.isAllowStaticAttrs$()) &&  !stat.getId().eq(this.getId()).booleanValue() &&  stat." + field.getGetterSignature() + ".eq(" + field.getEscapedName() + ").booleanValue())";
    }

    /**
     * Field accessors are generated
     */
    public void doFieldAccessors(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer, boolean isCompositeKeyFieldInMainClass) {
        // Each call starts with the flag cleared; the LOB setters set it while the accessors below
        // are generated.
        accessToLOB = false;
        boolean hasQualRT = classMapping.hasQualRT();
        List<String> qualsMapList = new ArrayList<String>();
        classMapping.getFields().forEach(field -> {
            if (hasQualRT) {
                String qualRT = field.getMetaAsString("qualRT");
                // A field with a qualRT meta adds a qualsMap entry from that qualifier to its
                // accessor suffix; these entries become the body of initQualsMap.
                if (!"".equals(qualRT)) {
                    qualsMapList.add("qualsMap.put(\""+qualRT+"\", \""+field.getAsSuffix()+"\");");
                }
            }
            if (fieldIsCompositeKey(field)) {
                // A composite key's component fields get their accessors written into this same
                // class, with the flag marking them as coming from a composite key.
                doFieldAccessors(savedToClass, ClassMapping.getComponents().get(field.getType()), class2classmap, writer, true);
            }
            if (isPropertyOrPrimaryKeyField(classMapping, field)) {
                String tp = null;
                if (configurator.isGetterSetterRTMode() && field.isSimpleType()) {
                    // In getter-setter RT mode, simple fields pass their runtime type to the
                    // getter and setter generators. Otherwise tp stays null.
                    tp = DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(field, class2classmap));
                }

                doGetter(classMapping, class2classmap, writer, field, tp, isCompositeKeyFieldInMainClass);

                doSetter(savedToClass, classMapping, class2classmap, writer, field, tp, isCompositeKeyFieldInMainClass);
            }
        });

        // Определение метода getJavaName (java.lang.String qual)
        if (!classMapping.isCompositeId()) {
            wl(writer,1);
        }
        // initQualsMap is written only with qualRT metadata and holds the entries collected above.
        if (hasQualRT) {
            wl(writer,1, "private static void initQualsMap() {");
            for(Iterator<String> strs=qualsMapList.iterator(); strs.hasNext();) {
                String str = strs.next();
                wl(writer,2, str);
            }
            wl(writer,1, "}");
            wl(writer,1);

        }
        if (!classMapping.isCompositeId()) {
            wl(writer,1, "public java.lang.String getJavaName (java.lang.String qual) {");
            // With qualRT, getJavaName looks the qualifier up in the map. If a superclass exists,
            // a missing entry is resolved by the superclass; without one, a missing entry returns
            // null. Without qualRT, the name is derived by makeMemberName.
            if (hasQualRT) {
                if(classMapping.getSuperClass()!= null) {
                    wl(writer,2, "java.lang.String res;");
                    wl(writer,2, "if ((res = qualsMap.get(qual)) == null)");
                    wl(writer,3, "return super.getJavaName(qual);");
                    wl(writer,2, "else");
                    wl(writer,3, "return res;");
                } else {
                    wl(writer,2, "return qualsMap.get(qual);");
                }
            } else {
                wl(writer,2, "return StringLibrary.makeMemberName(qual,true,false);");
            }
            wl(writer,1, "}");
            wl(writer,1);
        }
    }

    /**
     * Prepares the source-import string and inserts a buffer of descriptions in the stream
     * Here we also take into account some additional service-import
     */
    public void doImports(ClassMapping classMapping, PrintWriter writer) {
        if (classMapping.isWithCompositeId()) {
            // Composite-id classes use Varchar2 by its simple name in setId, so it is imported.
            // The archive condition type is added for every class.
            classMapping.getImports().add(Constants.CORE_TYPE_VARCHAR2);
        }
        classMapping.getImports().add(Constants.CORE_TYPE_ARCHIVE_CONDITION);
        for (Iterator<String> imports = classMapping.getImports().iterator(); imports.hasNext(); ) {
            wl(writer,0, "import " + imports.next() + ";");
        }

        // The runtime core package is imported with a wildcard after the collected imports.
        wl(writer,0, "import ru.fentetec.platform.business.runtime.core.*;" );

        wl(writer,0);
    }

    /**
     * Mutable holder for the "seq preamble written" flag. The lambda in doInitMethodFieldsSet can
     * set it, which a captured local boolean cannot, and doInitMethod reads it afterwards.
     */
    public class Header {
        public boolean header = false;
    }

    /**
     * Writes init(RowTable) overloads that load this object from one row of a row table, first for
     * this class's fields and then for each ancestor's fields.
     */
    public void doInitMethod2(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {

        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(RowTable rt_) {");
        // The short forms default seq to TRUE and the row index to a null Number.
        wl(writer, 2, "init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}");

        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
        wl(writer, 2, "init(rt_, seq_," + Constants.CORE_TYPE_NULL + ".toNumber());");
        wl(writer, 1, "}");

        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(RowTable rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_, " + Constants.CORE_TYPE_NUMBER + " set_) {");

        // A null or NULL seq flag counts as TRUE, so seq fields are loaded unless FALSE is passed.
        wl(writer, 2, "if (seq_ == null || seq_.isNull_booleanValue()) seq_ = " + Constants.CORE_TYPE_BOOLEAN + ".TRUE;");
        wl(writer, 2, Constants.CORE_TYPE_NUMBER + " i1 = set_;");
        wl(writer, 2, "if (i1 == null) i1 = new " + Constants.CORE_TYPE_NUMBER + "();");
        wl(writer, 2, "boolean seq = seq_.booleanValue();");
        wl(writer, 2);

        // check if the set exists
        wl(writer,2, "if (i1.isNull_booleanValue())");
        // A null index selects the last ID entry. If no ID exists at that index, the method
        // returns before touching any field.
        wl(writer, 3, "i1.assign(rt_." + "id".toUpperCase() + ".last());");
        wl(writer,2, "if (!rt_." + "id".toUpperCase() + ".exists(i1).booleanValue())");
        wl(writer, 3, "return;");
        
        // assign values for self class
        doInitFields2(classMapping, savedToClass, writer, class2classmap, null, true, "");
        
		// for every parent class assign appropriate values
        processInitParents2(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);

        wl(writer, 1, "}");
        wl(writer, 1);
    }

    /**
     * Method init value for every parent class
     * @param classMapping parent class mapping
     * @param savedToClass generated class name
     */
	public void processInitParents2(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap) {
		// Walks up the superclass chain, loading each ancestor's fields from the same row without
		// the system columns, which only the own class writes.
		if (classMapping == null)
			return;
		doInitFields2(classMapping, savedToClass, writer, class2classmap, null, false, "");
		processInitParents2(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
	}

    
    public void doInitFields2(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap, String parentComponentName, boolean ownClass, String parentComponentNamePrf) {
    	if (parentComponentName == null
    			&& ownClass) {
    	// For the own class at top level, the id, class id, state id and collection id are read
    	// from the row at i1. A missing entry becomes an empty value of the matching type.
    	if(!classMapping.isWithCompositeId()) {
        wl(writer, 2, "this.setId(rt_." + "id".toUpperCase() +
                ".exists(i1).booleanValue()?" +
                "rt_." + "id".toUpperCase() +
        		".get(i1):new " + (classMapping.isStringId() ? Constants.CORE_TYPE_VARCHAR2 : Constants.CORE_TYPE_NUMBER) + "());");
    	} else {
    		 wl(writer, 2, "this.setId(rt_." + "id".toUpperCase() + ".exists(i1).booleanValue()?rt_." + "id".toUpperCase() + ".get(i1):new " + classMapping.getCanonicalName() +"ExtId"+ "());");
    	}
        wl(writer,2, "this.setClassId(rt_.CLASS_ID.exists(i1).booleanValue()?rt_.CLASS_ID.get(i1):new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,2, "this.setStateId(rt_.STATE_ID.exists(i1).booleanValue()?rt_.STATE_ID.get(i1):new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,2, "this.setCollectionId(rt_.COLLECTION_ID.exists(i1).booleanValue()?rt_.COLLECTION_ID.get(i1):new " + Constants.CORE_TYPE_NUMBER + "());");
    	}

    	classMapping.getFields().forEach(field -> {
            // unroll simple and more complicated patterns of the basic types
            String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(),parentComponentNamePrf));
            if (isPropertyOrPrimaryKeyField(classMapping, field)) {
                ClassMapping component = getMappingForComponent(classMapping, field);
                // A component recurses with the getter path extended, for example getA().getB(),
                // and with the column prefix extended by the tree column name plus "#".
                if (component != null) {
                    doInitFields2(component, savedToClass, writer, class2classmap,
                            (parentComponentName != null ? parentComponentName+"." :"") + field.getGetterSignature(), ownClass, field.getColNameForTree(fieldName)+"#");
                } else if (field.isSimpleType()) {
                	String type = DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(field, class2classmap));
                    // Fields with a seq meta are assigned only when seq is true.
                    boolean isSeq = field.getMetaAsString("seq").length()>0;
                    if (isSeq) wl(writer,2, "if (seq)");
                    // Boolean fields are converted from their character form with the runtime
                    // library's char_bool.
                    if ( getTrueTypeName(field, class2classmap).equalsIgnoreCase("java.lang.Boolean")) {
                      	wl(writer,(isSeq ? 3 : 2), "this." + (parentComponentName != null ? parentComponentName+ "." : "") + "set" + field.getAsSuffix() + "(rt_." + fieldName + ".exists(i1).booleanValue()?"+Constants.CORE_TYPE_RTL+".char_bool(rt_." + fieldName + ".get(i1)):new " + type + "());");
                    } else {
                        wl(writer,(isSeq ? 3 : 2), "this." + (parentComponentName != null ? parentComponentName+ "." : "") + "set" + field.getAsSuffix() + "(rt_." + fieldName + ".exists(i1).booleanValue()?rt_." + fieldName + ".get(i1):new " + type + "());");
                    }
                } else {
                    boolean isSeq = field.getMetaAsString("seq").length()>0;
                    if (isSeq) wl(writer,2, "if (seq)");
                    // The ClassId field of a kernel class is skipped at top level but kept inside
                    // components. Non-component, non-nested or core-object fields default to the
                    // type's Ref when the column has no entry.
                    if (!field.getAsSuffix().equals("ClassId") || parentComponentName != null || !classMapping.isKernel()) {
                        wl(writer,(isSeq?3:2), "this."+(parentComponentName != null ? parentComponentName+ "." : "")+"set" + field.getAsSuffix() + "(rt_." + fieldName + ".exists(i1).booleanValue()?rt_." + fieldName + ".get(i1):new " + getTrueTypeName(field, class2classmap) + (((field.isComponent() || field.isNested()) && !field.isCoreObject())?"":".Ref") + "());");
                    }
                }
             }
        });
    }


    /**
     * Writes init(Row) overloads that load this object from a single row, own class first and then
     * ancestors. Unlike the RowTable form, there is no existence check and no default value.
     */
    public void doInitMethod3(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {

        wl(writer, 1, "/** init method */");
        wl(writer,1, "public void init(Row rt_) {");
        wl(writer,2, "init(rt_, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE);");
        wl(writer,1, "}");

        wl(writer, 1, "/** init method */");
        wl(writer, 1, "public void init(Row rt_, " + Constants.CORE_TYPE_BOOLEAN + " seq_) {");
        wl(writer, 2, "if (seq_ == null || seq_.isNull_booleanValue()) seq_ = " + Constants.CORE_TYPE_BOOLEAN + ".TRUE;");
        wl(writer, 2, "boolean seq = seq_.booleanValue();");
        wl(writer, 2);
        // Components have no id of their own, so only non-components set it.
        if (!classMapping.isComponent()) {
            wl(writer, 2, "this.setId(rt_." + "id".toUpperCase() + ");");
        }

        // assign values for self class
        doInitFields3(classMapping, savedToClass, writer, class2classmap, null, true, "");

		// for every parent class assign appropriate values
        processInitParents3(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);

        wl(writer, 1, "}");
        wl(writer, 1);
    }

    /**
     * Method init value for every parent class
     * @param classMapping parent class mapping
     * @param savedToClass generated class name
     */
	public void processInitParents3(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap) {
		// Walks up the superclass chain just like processInitParents2, but reads from a single
		// row.
		if (classMapping == null)
			return;
        doInitFields3(classMapping, savedToClass, writer, class2classmap, null, false, "");
		processInitParents3(classMapping.getSuperClassMapping(), savedToClass, writer, class2classmap);
	}

    public void doInitFields3(ClassMapping classMapping, String savedToClass, PrintWriter writer, Map<String, ClassMapping> class2classmap, String parentComponentName, boolean ownClass, String parentComponentNamePrf) {
    	// The system columns are set only for the own class at top level, and only for classes
    	// that are neither kernel nor component.
    	if (parentComponentName == null
    			&& ownClass
        		&& !classMapping.isKernel() && !classMapping.isComponent()) {
            wl(writer, 2, "this.setClassId(rt_.CLASS_ID);");
            wl(writer, 2, "this.setStateId(rt_.STATE_ID);");
            wl(writer, 2, "this.setCollectionId(rt_.COLLECTION_ID);");
    	}

        classMapping.getFields().forEach(field -> {
            // unroll simple and more complicated patterns of the basic types
            String fieldName = StringLibrary.escapeColumnName(field.getColName(classMapping.isSeparateComponent(),parentComponentNamePrf));
            if (isPropertyOrPrimaryKeyField(classMapping, field)) {
                ClassMapping component = getMappingForComponent(classMapping, field);
                if (component != null) {
                    doInitFields3(component, savedToClass, writer, class2classmap,
                            (parentComponentName != null ? parentComponentName+"." :"") + field.getGetterSignature(),
                            ownClass, field.getColNameForTree(fieldName)+"#");
                } else {
                    // Seq fields are guarded by seq, kernel ClassId is skipped at top level, and
                    // simple Boolean fields go through char_bool. All other fields are assigned
                    // the row column directly.
                    boolean isSeq = field.getMetaAsString("seq").length()>0;
                    if (isSeq) wl(writer,2, "if (seq)");
                    if (!field.getAsSuffix().equals("ClassId") || parentComponentName != null || !classMapping.isKernel()) {
                        if (field.isSimpleType() && getTrueTypeName(field, class2classmap).equalsIgnoreCase("java.lang.Boolean")) {
                            wl(writer, (isSeq ? 3 : 2), "this." + (parentComponentName != null ? parentComponentName+ "." : "") + "set" + field.getAsSuffix() + "(" + Constants.CORE_TYPE_RTL + ".char_bool(rt_." + fieldName + "));");
                        } else {
                            wl(writer, (isSeq ? 3 : 2), "this." + (parentComponentName != null ? parentComponentName+ "." : "") + "set" + field.getAsSuffix() + "(rt_." + fieldName + ");");
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void blobSetter(String savedToClass, Field field, String fieldSetter, String owner, ClassMapping classMapping, PrintWriter writer) {
        // Raising the flag makes doSupportMethods give even a component a getDAO() for the
        // connection used below.
        accessToLOB = true;
        String pref_obj_access = getPrefObjAccess(classMapping);
        String f = savedToClass+"."+fieldSetter;
        // The generated setter stores null for a null or NULL argument. Otherwise it keeps the
        // bytes (none if the value was freed and this is not a Ref access), and for an empty
        // wrapped BLOB it stores a new empty LOB. Otherwise it creates a temporary LOB and writes
        // the bytes at position 1, the first position in JDBC LOBs.
        wl(writer,2, "if ((" + field.getEscapedName() + " == null) || " + field.getEscapedName() + ".isNull_booleanValue()) {");
        wl(writer,3, owner + "." + field.getEscapedName() + " = null;");
        wl(writer,3, "return;");
        wl(writer,2, "}");
        wl(writer,2, "boolean isFreedInStruct = !forRef && " + field.getEscapedName() + ".isFreed();");
        wl(writer,2, "byte [] buf = !isFreedInStruct ? " + field.getEscapedName() + ".getBuffer() : new byte[0];");
        wl(writer,2, "{");
        wl(writer,3, "java.sql.Blob theBlob = " + field.getEscapedName() + ".getWrappedBlob();");
        wl(writer,3, "if (theBlob != null)");
        wl(writer,4, "try {");
        wl(writer,5, "if (" + field.getEscapedName() + ".isEmpty().booleanValue()) {");
        wl(writer,6, owner + "." + field.getEscapedName() + " = " + Constants.CORE_TYPE_BLOB + ".generateProxy(" + Constants.CORE_TYPE_BLOB + ".createEmpty(" + pref_obj_access + ".getCurrentConnection()));");
        wl(writer,6, "return;");
        wl(writer,5, "}");
        wl(writer,4, "} catch (Throwable ex1) {");
        // Each failure is rethrown with a message of the form "Class.setter stage cause"; for
        // example "Foo.setPic createTemporary ..." when the temporary LOB cannot be made.
        wl(writer,5, "throw new " + Constants.CORE_TYPE_EXCEPTION + "(\"" + f + " empty \" + ex1.getMessage());");
        wl(writer,4, "}");
        wl(writer,2, "}");
        wl(writer,2, "try {");
        wl(writer,3, owner + "." + field.getEscapedName() + " = " + Constants.CORE_TYPE_BLOB + ".generateProxy(" + Constants.CORE_TYPE_BLOB + ".createTemporary(" + pref_obj_access + ".getCurrentConnection()));");
        wl(writer,2, "} catch (Throwable ex2) {");
        wl(writer,3, "throw new " + Constants.CORE_TYPE_EXCEPTION + "(\"" + f + " createTemporary \" + ex2.getMessage());");
        wl(writer,2, "}");
        wl(writer,2, "if (buf.length == 0)");
        wl(writer,3, "return;");
        wl(writer,2, "else {");
        wl(writer,3, "try {");
        wl(writer,4, owner + "." + field.getEscapedName() + ".setBytes(1, buf);");
        wl(writer,3, "} catch (Throwable ex3) { ");
        wl(writer,4, "throw new " + Constants.CORE_TYPE_EXCEPTION + "(\"" + f + " setBytes \" + ex3.getMessage());");
        wl(writer,3, "}");
        wl(writer,2, "}");
    }

    @Override
    protected void clobSetter(String savedToClass, Field field, String fieldSetter, String owner, ClassMapping classMapping, PrintWriter writer) {
        // Same flow as blobSetter, with a String buffer, CLOB proxies and setString instead of
        // setBytes.
        accessToLOB = true;
        String pref_obj_access = getPrefObjAccess(classMapping);
        String f = savedToClass+"."+fieldSetter;
        wl(writer,2, "if ((" + field.getEscapedName() + " == null) || " + field.getEscapedName() + ".isNull_booleanValue()) {");
        wl(writer,3, owner + "." + field.getEscapedName() + " = null;");
        wl(writer,3, "return;");
        wl(writer,2, "}");
        wl(writer,2, "boolean isFreedInStruct = !forRef && " + field.getEscapedName() + ".isFreed();");
        wl(writer,2, "java.lang.String buf = !isFreedInStruct ? " + field.getEscapedName() + ".getBuffer() : \"\";");
        wl(writer,2, "{");
        wl(writer,3, "java.sql.Clob theClob = " + field.getEscapedName() + ".getWrappedClob();");
        wl(writer,3, "if (theClob != null)");
        wl(writer,4, "try {");
        wl(writer,5, "if (" + field.getEscapedName() + ".isEmpty().booleanValue()) {");
        wl(writer,6, owner + "." + field.getEscapedName() + " = " + Constants.CORE_TYPE_CLOB + ".generateProxy(" + Constants.CORE_TYPE_CLOB + ".createEmpty(" + pref_obj_access + ".getCurrentConnection()));");
        wl(writer,6, "return;");
        wl(writer,5, "}");
        wl(writer,4, "} catch (Throwable ex1) {");
        wl(writer,5, "throw new " + Constants.CORE_TYPE_EXCEPTION + "(\"" + f + " empty \" + ex1.getMessage());");
        wl(writer,4, "}");
        wl(writer,2, "}");
        wl(writer,2, "try {");
        wl(writer,3, owner + "." + field.getEscapedName() + " = " + Constants.CORE_TYPE_CLOB + ".generateProxy(" + Constants.CORE_TYPE_CLOB + ".createTemporary(" + pref_obj_access + ".getCurrentConnection()));");
        wl(writer,2, "} catch (Throwable ex2) {");
        wl(writer,3, "throw new " + Constants.CORE_TYPE_EXCEPTION + "(\"" + f + " createTemporary \" + ex2.getMessage());");
        wl(writer,2, "}");
        wl(writer,2, "if (buf.length() == 0)");
        wl(writer,3, "return;");
        wl(writer,2, "else {");
        wl(writer,3, "try {");
        wl(writer,4, owner + "." + field.getEscapedName() + ".setString(1, buf);");
        wl(writer,3, "} catch (Throwable ex3) { ");
        wl(writer,4, "throw new " + Constants.CORE_TYPE_EXCEPTION + "(\"" + f + " setString \" + ex3.getMessage());");
        wl(writer,3, "}");
        wl(writer,2, "}");
    }

    /**
     * Writes preModified(). For each core-object field whose $id is set, the object or id is
     * rebuilt from that id; preModified is then called on non-null component fields and on the
     * superclass.
     */
    public void doPreModified(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
   	
        wl(writer,1, "/** before hibernate update or insert entity */");
        wl(writer,1, "public void preModified() {");

        classMapping.getFields().forEach(field -> {
            if (isPropertyField(classMapping, field) && !field.isFunctional() && field.isCoreObject()) {
                wl(writer,2, "if (this." + field.getEscapedName() + "$id != null) {");
                wl(writer,3, getTrueTypeName(field, class2classmap) + "." + "Ref" + " ref = new " + getTrueTypeName(field, class2classmap) + "." + "Ref" + "(this." + field.getEscapedName() + "$id);");
                // Without a type_ref the field receives the exact instance. With one, it receives
                // that instance's id as a string or long according to the stored type, or null
                // when no instance is found.
                if (field.getType_ref() == null) {
                    wl(writer, 3, "this." + field.getEscapedName() + " = ref.get$ExactInstance(" + getTrueTypeName(field, class2classmap) + ".class);");
                }
                else {
                    // field.getType_ref() не null: поле хранит идентификатор объекта строкой или числом
                    wl(writer,3, "if(ref!=null){");
                    wl(writer,4, getTrueTypeName(field, class2classmap) + " obj$ = ref.get$ExactInstance(" + getTrueTypeName(field, class2classmap) + ".class);");
                    wl(writer,4, "if(obj$!=null)");
                    if (field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName())) {
                        wl(writer,5, "this." + field.getEscapedName() + " = obj$.getId().getValue();");
                    } else {
                        wl(writer,5, "this." + field.getEscapedName() + " = obj$.getId().getLongValue();");

                    }
                    wl(writer,4, "else");
                    wl(writer,5, "this." + field.getEscapedName() + " = null;");
                    wl(writer,3, "}else");
                    wl(writer,4, "this." + field.getEscapedName() + " = null;");
                }
                wl(writer,2, "}");
            } else if (field.isGeneratedAsProperty() && fieldIsComponent(field)) {
                wl(writer,2, "if (this." + field.getEscapedName() + " != null)");
                wl(writer,3, "this.get" + field.getAsSuffix() + "(false).preModified();");
            }
        });
        wl(writer,2, "super.preModified();");
        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Writes preSave(). Each core-object field is turned into a Ref and resolved back to an object
     * or id, then components and the superclass run their own preSave.
     */
    public void doPreSave(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {

        wl(writer,1, "/** before hibernate update or insert entity */");
        wl(writer,1, "public void preSave() {");

        Integer count = 0;
        for (Field field :  classMapping.getFields()) {
            if (isPropertyField(classMapping, field) && !field.isFunctional() && field.isCoreObject()) {
                // The counter gives each Ref local a distinct name within the one method; for
                // example, the first core field uses ref1 and the second ref2.
                wl(writer,2, getTrueTypeName(field, class2classmap) + "." + "Ref" + " ref" + (++count).toString() + " = new " + getTrueTypeName(field, class2classmap) + "." + "Ref" + "(this." + field.getEscapedName() + ");");
                if (field.getType_ref() == null) {
                    wl(writer, 2, "this." + field.getEscapedName() + " = ref" + count.toString() + ".get$ExactInstance(" + getTrueTypeName(field, class2classmap) + ".class);");
                    // When the target class uses a DAO package other than the business DAO, the
                    // referenced id is also kept in the $id holder.
                    if(isNonBusinessDao(field, class2classmap)) {
                        wl(writer, 2, "this." + field.getEscapedName() + "$id" + " = ref" + count.toString() + ".getId().getValue();");
                    }
                }
                else {
                    // field.getType_ref() не null: поле хранит идентификатор объекта строкой или числом
                    wl(writer,2, "if(ref" + count.toString() + "!=null){");
                    wl(writer,3, getTrueTypeName(field, class2classmap) + " obj$ = ref" + count.toString() + ".get$ExactInstance(" + getTrueTypeName(field, class2classmap) + ".class);");
                    wl(writer,3, "if(obj$!=null)");
                    if (field.getType_ref().equals(DataTypeMapper.getSimpleMetaType("STRING").getName())) {
                        wl(writer,4, "this." + field.getEscapedName() + " = obj$.getId().getValue();");
                    } else {
                        wl(writer,4, "this." + field.getEscapedName() + " = obj$.getId().getLongValue();");

                    }
                    wl(writer,3, "else");
                    wl(writer,4, "this." + field.getEscapedName() + " = null;");
                    wl(writer,2, "}else");
                    wl(writer,3, "this." + field.getEscapedName() + " = null;");
                }
            } else if (field.isGeneratedAsProperty() && fieldIsComponent(field)) {
                wl(writer,2, "if (this." + field.getEscapedName() + " != null)");
                wl(writer,3, "this.get"+field.getAsSuffix()+"(false).preSave();");
            }
        }

        wl(writer,2, "super.preSave();");
        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Writes the public and private writeAttrs overloads, which all funnel into
     * writeAttrs$(cascade, ref, attrs). The defaults are cascade TRUE, ref FALSE and an empty
     * attrs list. The private one-argument form is the one assign calls.
     */
    public void doWriteAttrs(ClassMapping classMapping, PrintWriter writer) {
        wl(writer,1, "@Override");
        wl(writer,1, "public void writeAttrs() {");
        wl(writer,2, "writeAttrs$(" + Constants.CORE_TYPE_BOOLEAN + ".TRUE, " + Constants.CORE_TYPE_BOOLEAN + ".FALSE, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "@Override");
        wl(writer,1, "public void writeAttrs(" + Constants.CORE_TYPE_BOOLEAN + " cascade_) {");
        wl(writer,2, "writeAttrs$(cascade_, " + Constants.CORE_TYPE_BOOLEAN + ".FALSE, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "@Override");
        wl(writer,1, "public void writeAttrs(" + Constants.CORE_TYPE_BOOLEAN + " cascade_, " + Constants.CORE_TYPE_BOOLEAN + " ref_) {");
        wl(writer,2, "writeAttrs$(cascade_, ref_, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "private void writeAttrs$() {");
        wl(writer,2, "writeAttrs$(" + Constants.CORE_TYPE_BOOLEAN + ".TRUE, " + Constants.CORE_TYPE_BOOLEAN + ".FALSE, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "private void writeAttrs$(" + Constants.CORE_TYPE_BOOLEAN + " cascade_) {");
        wl(writer,2, "writeAttrs$(cascade_, " + Constants.CORE_TYPE_BOOLEAN + ".FALSE, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "private void writeAttrs$(" + Constants.CORE_TYPE_BOOLEAN + " cascade_, " + Constants.CORE_TYPE_BOOLEAN + " ref_) {");
        wl(writer,2, "writeAttrs$(cascade_, ref_, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "@Override");
        wl(writer,1, "public void writeAttrs(" + Constants.CORE_TYPE_BOOLEAN + " cascade_, " + Constants.CORE_TYPE_BOOLEAN + " ref_, " + Constants.CORE_TYPE_VARCHAR2 + " attrs_) {");
        wl(writer,2, "writeAttrs$(cascade_, ref_, attrs_);");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "private void writeAttrs$(" + Constants.CORE_TYPE_BOOLEAN + " cascade_, " + Constants.CORE_TYPE_BOOLEAN + " ref_, " + Constants.CORE_TYPE_VARCHAR2 + " attrs_) {");
        wl(writer,1);
        // A null cascade counts as true.
        wl(writer,2, Constants.CORE_TYPE_BOOLEAN + " cascade = new " + Constants.CORE_TYPE_BOOLEAN + "(cascade_== null?true:cascade_.getValue()) ;");

        if (classMapping.getFields().size() > 0) {
            //TODO струкурные аттрибуты реализуются через integer задающий номер функции которую нужно обрабатывать
            // Минимизировать пересоздание объекта r при параметре ref_ == false
            boolean firstRef = true;
            // Functional fields are visited in reverse order. The Ref r is declared once, before
            // the first one found; it wraps this when ref_ is true and is a null Ref otherwise.
            for(int i=classMapping.getFields().size()-1; i >= 0; i--) {
                Field field =  classMapping.getFields().get(i);
                if (field.isFunctional() || field.isFunctionalStruct()) {
                    if(firstRef) {
                    	firstRef = false;
                        String refCls = (new StringBuilder()).append(classMapping.getCanonicalName()).append(".").append("Ref").toString();
                        wl(writer, 2, refCls + " r = ((ref_ != null && ref_.getValue()) ? new " + refCls + "(this) : " + "new " + refCls + "((" + refCls + ")null));");
                    }
                    // The attrfunc meta must contain a dot, because the part after it is the
                    // filter key. For example, "PKG.CALC" runs when attrs_ is null or NULL or
                    // contains ",CALC,".
                    String[] func = field.getMetaAsString("attrfunc").split("\\.");
                    wl(writer, 2, "if (attrs_ == null || attrs_.isNull_booleanValue() || attrs_.instr(\"," + func[1] + ",\").gt(0l).booleanValue())");
                    wl(writer,3, Constants.CORE_TYPE_VALMGR + ".funcMethodValidate(\"" + field.getMetaAsString("attrfunc") + "\", r , this);");
                }
            }
        }
        
        // super if is not Kernel...
        String superClass = null;
        // This chain has no component branch, so a component without an extends meta or string id
        // makes no superclass call.
        if (classMapping.getSuperClass() != null) {
            superClass = classMapping.getSuperClass();
        } else if (classMapping.getMeta("extends") !=null) {
            superClass = classMapping.getMetaAsString("extends");
        } else if (!classMapping.isComponent() && !classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_CLASSOBJECT;
        } else if (classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_KERNELCLASSOBJECT;
        }

        // Non-functional component fields always pass the write on with the original arguments.
        // The superclass is called only when cascade is true.
        classMapping.getFields()
                .stream()
                .filter(f -> isPropertyField(classMapping, f) && !f.isFunctional() && !f.isFunctionalStruct() && fieldIsComponent(f))
                .forEach(f -> wl(writer, 2, "this.get" + f.getAsSuffix() + "(false).writeAttrs(cascade_, ref_, attrs_);"));

        if (superClass != null) {
            wl(writer, 2, "if (cascade.getValue())");
            wl(writer, 3, "super.writeAttrs(cascade_, ref_, attrs_);");
        }
        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Writes readAttrs overloads in the same pattern as writeAttrs, except that the no-argument
     * forms default ref to TRUE. The body sets each functional field from its attribute function,
     * then cascades to components and, when cascade is on, to the superclass.
     */
    public void doReadAttrs(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer,1, "@Override");
        wl(writer,1, "public void readAttrs() {");
        wl(writer,2, "readAttrs$(" + Constants.CORE_TYPE_BOOLEAN + ".TRUE, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "@Override");
        wl(writer,1, "public void readAttrs(" + Constants.CORE_TYPE_BOOLEAN + " cascade_) {");
        wl(writer,2, "readAttrs$(cascade_, " + Constants.CORE_TYPE_BOOLEAN + ".FALSE, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "@Override");
        wl(writer,1, "public void readAttrs(" + Constants.CORE_TYPE_BOOLEAN + " cascade_, " + Constants.CORE_TYPE_BOOLEAN + " ref_) {");
        wl(writer,2, "readAttrs$(cascade_, ref_, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "private void readAttrs$() {");
        wl(writer,2, "readAttrs$(" + Constants.CORE_TYPE_BOOLEAN + ".TRUE, " + Constants.CORE_TYPE_BOOLEAN + ".TRUE, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "private void readAttrs$(" + Constants.CORE_TYPE_BOOLEAN + " cascade_) {");
        wl(writer,2, "readAttrs$(cascade_, " + Constants.CORE_TYPE_BOOLEAN + ".FALSE, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "private void readAttrs$(" + Constants.CORE_TYPE_BOOLEAN + " cascade_, " + Constants.CORE_TYPE_BOOLEAN + " ref_) {");
        wl(writer,2, "readAttrs$(cascade_, ref_, new " + Constants.CORE_TYPE_VARCHAR2 + "());");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "@Override");
        wl(writer,1, "public void readAttrs(" + Constants.CORE_TYPE_BOOLEAN + " cascade_, " + Constants.CORE_TYPE_BOOLEAN + " ref_, " + Constants.CORE_TYPE_VARCHAR2 + " attrs_) {");
        wl(writer,2, "readAttrs$(cascade_, ref_, attrs_);");
        wl(writer,1, "}");
        wl(writer,1);

        wl(writer,1, "private void readAttrs$(" + Constants.CORE_TYPE_BOOLEAN + " cascade_, " + Constants.CORE_TYPE_BOOLEAN + " ref_, " + Constants.CORE_TYPE_VARCHAR2 + " attrs_) {");
        wl(writer,1);
        wl(writer,2, Constants.CORE_TYPE_BOOLEAN + " cascade = new " + Constants.CORE_TYPE_BOOLEAN + "(cascade_== null?true:cascade_.getValue()) ;");
        wl(writer,2, classMapping.getCanonicalName() + " rec = this;");

        classMapping.getFields().stream()
                .filter(field -> field.isFunctional() || field.isFunctionalStruct())
                .forEach(field -> {
            // The same filter key from attrfunc applies. Fields are visited in declaration order,
            // unlike the reverse order in writeAttrs.
            String[] func = field.getMetaAsString("attrfunc").split("\\.");
            wl(writer, 2, "if (attrs_ == null || attrs_.isNull_booleanValue() || attrs_.instr(\"," + func[1] + ",\").gt(0l).booleanValue())");
            // The function result is cast to the runtime simple type for non-component, non-core
            // fields and to the target's Ref otherwise. Functional fields use the two-argument
            // setter with false; structural ones use the one-argument setter.
            wl(writer, 2, "rec.set" + field.getAsSuffix() + "((" + (!field.isComponent() && !field.isCoreObject() ? DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(field, class2classmap)) : (getTrueTypeName(field, class2classmap) + ".Ref")) + ")" + Constants.CORE_TYPE_VALMGR + ".funcMethodExecute(\"" + field.getMetaAsString("attrfunc") + "\", new " + classMapping.getCanonicalName() + "." + "Ref" + "(rec), rec)" + (field.isFunctional() ? ",false" : "") + ");");
        });
        
        // super if is not Kernel...
        String superClass = null;
        if (classMapping.getSuperClass() != null) {
            superClass = classMapping.getSuperClass();
        } else if (classMapping.getMeta("extends") !=null) {
            superClass = classMapping.getMetaAsString("extends");
        } else if (!classMapping.isComponent() && !classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_CLASSOBJECT;
        } else if (classMapping.isStringId()) {
            superClass = Constants.CORE_TYPE_KERNELCLASSOBJECT;
        }

        classMapping.getFields()
                .stream()
                .filter(field -> isPropertyField(classMapping, field) && !field.isFunctional() && !field.isFunctionalStruct() && fieldIsComponent(field))
                .forEach(field -> wl(writer, 2, "this.get" + field.getAsSuffix() + "(false).readAttrs(cascade_, ref_, attrs_);"));

        if (superClass != null) {
            wl(writer, 2, "if (cascade.getValue())");
            wl(writer, 3, "super.readAttrs(cascade_, ref_, attrs_);");
        }

        wl(writer,1, "}");
        wl(writer,1);
    }

    /**
     * Delete method
     */
    public void doDeleteMethod(String savedToClass, PrintWriter writer) {

        wl(writer,1, "/** delete method */");
        wl(writer,1, "@Override");
        wl(writer,1, "public void delete() {");
        wl(writer,2, "if (this.getId().isNull_booleanValue()) return;");
        wl(writer,2, savedToClass + "  obj = this;");
        wl(writer,2, "if (this.isStructure$()) {");
        wl(writer,3, savedToClass+"."+"Ref"+" ref = new "+savedToClass+"."+"Ref"+"(this.getId());");
        wl(writer,3, "obj = ref.get$ExactInstance();");
        wl(writer,2, "}");
        wl(writer,2, "this.getDAO().delete(obj);");
        wl(writer,1, "}");
        wl(writer,1);
    }


    
    private boolean fieldIsCompositeKey(Field field) {
         // Requiring the component registry to hold the type protects the getComponents().get(...)
         // lookups in assign, compareTo and doFieldAccessors from null.
         return field.isCompositeKey() && ClassMapping.getComponents().containsKey(field.getType());
    }

    private boolean isPropertyField(ClassMapping classMapping, Field field) {
        // Property fields exclude class-object fields, primary keys and composite keys.
        // isPropertyOrPrimaryKeyField below differs only in keeping primary keys, which the
        // accessors and row loaders need.
        return field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field) && !field.isPrimaryKey() && !field.isCompositeKey();
    }

    private boolean isPropertyOrPrimaryKeyField(ClassMapping classMapping, Field field) {
        return field.isGeneratedAsProperty() && !isClassObjectField(classMapping, field) && !field.isCompositeKey();
    }

    private void doSetFieldCode(PrintWriter writer, Field field) {
        // One-to-one copy through the plain getter and one-argument setter. It is used by assign
        // for ordinary fields and for the fields of a composite key.
        wl(writer,2, "this.set" + field.getAsSuffix() + "(" + "obj." + field.getGetterSignature() + ");");
    }

}
