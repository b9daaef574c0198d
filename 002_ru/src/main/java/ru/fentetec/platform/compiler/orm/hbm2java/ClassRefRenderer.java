/*
 * Generates the Java source of a static nested class named Ref, a typed reference to an ORM
 * entity, from a ClassMapping and the map of all class mappings. render picks the superclass
 * clause, then builds fields, constructors, property accessors, assign and copy, and the lifecycle
 * methods, in that order. It can add table and nested-table child classes, and it adds id
 * conversion methods for composite ids. The generated members share the fields value$ (an unsaved
 * new instance), valueRef$ (the last loaded instance), and the cached classId$, stateId$ and
 * collectionId$ used before anything is loaded. Most generated operations load the instance
 * through get$ExactValueRef inside a try block, and their catch for
 * BusinessObjectNotFoundException calls shift$ValueClass and then repeats the same call.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.fentetec.platform.business.runtime.archive.ArchiveCondition;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.business.runtime.type.IBaseInstance;
import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.datatype.DataTypeMapper;
import ru.fentetec.platform.compiler.orm.util.ArchUtils;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Holds the settings that vary between outer services: the doTable switch and the service data
 * handed on to the nested table renderer.
 */
public class ClassRefRenderer extends BasicRenderer {
    /**
     * Defaults to true; when false, render skips both child-class renderers, so the generated Ref
     * gets no table or nested-table classes.
     */
    private boolean doTable=true;

    /**
     * Forwards the constructor's archiveCondition parameter, so it is only valid inside generated
     * constructors that declare a parameter with that name.
     */
    private static final String CALL_SUPER_CONSTRUCTOR = "super(archiveCondition);";
    /**
     * Fixes the archive condition to ACTUAL and forwards a parameter named id, so it only fits the
     * single-argument id constructors.
     */
    private static final String CALL_SUPER_CONSTRUCTOR2 = "super(id, ArchiveCondition.ACTUAL);";

    /**
     * Signature fragments with a leading space and a trailing comma, placed between a parameter
     * type and the next parameter type in generated signatures.
     */
    private static final String NEW_STATE = " newState,";
    private static final String QUAL = " qual,";
    /**
     * Outer service name with "$Ref" appended, for example "Svc" becomes "Svc$Ref"; it is passed
     * only to ClassRefNestedTableRenderer.
     */
    private String serviceName;
    /**
     * Passed unchanged to ClassRefNestedTableRenderer; this renderer does not read it.
     */
    private Map<String, Collection<String>> services;

    /**
     * The services map is stored as given, so later changes to it by the caller are also seen by
     * the nested table renderer.
     */
    public ClassRefRenderer(String outerServiceName, Map<String, Collection<String>> services) {
        // внутренний класс сервиса это имя сервиса+"$Ref"
        this.serviceName = outerServiceName + "$" + "Ref";
        this.services = services;
    }

    @Override
    public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) throws Exception {
        setSubClassLevel(1);
    	
        wl(writer, 0);
        wl(writer, 0, "/** @author Core ORM CodeGenerator */");

        // The branches are checked in priority order: composite id first, then a mapped
        // superclass, then the "extends" meta, then the core class ref. A component mapping with a
        // non-string id matches no branch and gets no extends clause. For example, superclass
        // "Base" gives " extends Base.Ref".
        String ext = "";
        if (classMapping.isWithCompositeId()) {
            ext = " extends RefWithCompositeId<" + savedToClass + "ExtId" + ", " + savedToClass + "IntId" + ">";
        } else if (classMapping.getSuperClass() != null) {
            ext = " extends " + classMapping.getSuperClass() + "." + "Ref";
        }
        else if (classMapping.getMeta("extends") != null){
        	ext = " extends " + classMapping.getMetaAsString("extends") + "." + "Ref";
        }
        else if (!( classMapping.isComponent()||classMapping.isStringId() ) ){
            ext = " extends " + Constants.CORE_TYPE_CLASSREF;
        }
        else if (classMapping.isStringId()){
            ext = " extends " + Constants.CORE_TYPE_KERNELCLASSREF;
        }

        wl(writer, 0, "public static class Ref" + ext);
        wl(writer, 0, "{");
        wl(writer, 0);

        // Fields come first because every later generated member reads or writes value$,
        // valueRef$, entityClasses or the cached id fields declared here.
        doFields(savedToClass, writer, classMapping.getPartAttrs());
        // Constructors come before accessors; assign, copy and the lifecycle methods rely on the
        // copy constructor Ref(Ref) produced here.
        doConstructors(savedToClass, classMapping, class2classmap, writer);

        doFieldAccessors(classMapping, class2classmap, writer, savedToClass);
        doAssignMethod(savedToClass, classMapping, class2classmap, writer);
        doCopyMethod(savedToClass, classMapping, class2classmap, writer);
        doInitMethod(savedToClass, classMapping, class2classmap, writer);


        // Both child renderers receive the same mapping and writer, so their classes end up nested
        // inside this Ref before its closing brace.
        if (doTable) {
        	doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, writer, new ClassRefTableRenderer());
            if (!classMapping.isWithCompositeId()) {
                // вложенные коллекции генерируются только для классов без составного идентификатора
            		doChildClass(savedToPackage, savedToClass, classMapping, class2classmap, writer
            				, new ClassRefNestedTableRenderer(serviceName, services));
            	
            }
        }

        // Only composite-id mappings need toExtId and toIntId conversions; these come last, just
        // before the class body is closed.
        if (classMapping.isWithCompositeId()) {
            doIdMethods(savedToClass, classMapping, class2classmap, writer);
        }


        wl(writer, 0, "}");
    }

    /**
     * Builds call text such as "get$ExactValueRef(false, true)". A force value of true makes the
     * generated method reload valueRef$ on every call instead of reusing the cached instance.
     */
    private String getCallGetExactValueRef(boolean exactly, boolean force){
        return "get$ExactValueRef("+exactly+", "+force+")";
    }

    /**
     * The generated copy delegates to the copy constructor Ref(Ref). That constructor deep-copies
     * a pending value$ but shares the cached valueRef$ and the cached ids.
     */
    public void doCopyMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer, 1, "@Override");
    	wl(writer, 1,  "public Ref copy() {");
        wl(writer, 2, "return new Ref(this);");
        wl(writer, 1, "}");
        wl(writer, 1);
    }

    /**
     * Generates two assign overloads. The one taking an entity writes other into a freshly loaded
     * instance and ignores a missing object. The one taking a Ref copies the other reference's
     * state. Given null, both reset the id to an empty id object of the mapping's id type.
     */
    public void doAssignMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
    	wl(writer, 1, "/** assign method */");
        wl(writer, 1, "public void assign(" + savedToClass + " other) {");
        wl(writer, 2, "if (other==null)");

        // Shared prefix; the argument added after it picks Varchar2, Number or the composite IntId
        // type, so the empty id matches the mapping's id type.
        String codeThisSetId = "this.setId(new ";
        if (!classMapping.isWithCompositeId()) {
        	if (classMapping.isStringId())
        		wl(writer, 3, codeThisSetId + Constants.CORE_TYPE_VARCHAR2 + "());");
        	else
                wl(writer, 3, codeThisSetId + Constants.CORE_TYPE_NUMBER + "());");
        } else {
            wl(writer, 3, codeThisSetId + savedToClass + "IntId" + "());");
        }
        
        // When the reference has neither an id nor a pending value, the generated method does
        // nothing, because there is no target to copy into.
        wl(writer, 2, "else if (this.id != null || this.value$ != null) {");
        wl(writer, 3, "try {");
        // Passes force=true so that other is assigned into a freshly loaded instance and not into
        // a stale cached one.
        wl(writer, 4, getCallGetExactValueRef(false, true)+".assign(other);"); 
        wl(writer, 3, "} catch (ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException ignored) {");
        wl(writer, 3, "}");
        wl(writer, 2, "}");
        wl(writer, 1, "}");
        wl(writer, 1);

        
    	wl(writer, 1, "/** assign method */");
        wl(writer, 1, "public void assign(" + savedToClass + "." + "Ref" + " other) {");
        wl(writer, 2, "if (other==null)");
        
        if (!classMapping.isWithCompositeId()) {
        	if (classMapping.isStringId()) {
        		// For a null Ref, simple ids are set from the core null constant, converted to the
        		// id type, rather than to a freshly constructed value.
        		wl(writer, 3, "this.setId(" + Constants.CORE_TYPE_NULL + ".toVarchar2());");
        	} else {
                wl(writer, 3, "this.setId(" + Constants.CORE_TYPE_NULL + ".toNumber());");
        	}
        } else {
            wl(writer, 3, codeThisSetId + savedToClass + "IntId" + "());");
        }
        
        // If other holds an unsaved value$, it is deep-copied and this reference's cache is
        // dropped. Otherwise value$ is cleared and other's cached instance and cached class, state
        // and collection ids are shared.
        wl(writer, 2, "else{");
        wl(writer, 3, "this.setId(other.getId());");
        wl(writer, 3, "if (other.get$Value() != null){");
        wl(writer, 4, "this.value$ = other.get$Value().copy();");
        wl(writer, 4, "remove$ValueRef();");
        wl(writer, 3, "}else{");
        wl(writer, 4, "this.value$ = null;");
        wl(writer, 4, "this.valueRef$ = other.get$ValueRef();");
        wl(writer, 4, "this.classId$ = other.classId$;");
        wl(writer, 4, "this.stateId$ = other.stateId$;");
        wl(writer, 4, "this.collectionId$ = other.collectionId$;");
        wl(writer, 3, "}");
        wl(writer, 2, "}");
        wl(writer, 1, "}");
        wl(writer, 1);
    }

    /**
     * Generates an overriding disconnect whose body contains only a commented-out statement, so
     * calling it has no effect.
     */
    public void doDisconnect(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer, 1, "@Override");
        wl(writer, 1, "public void disconnect() {");
        wl(writer, 2, "//setId(getId());");
        wl(writer, 1, "}");
        wl(writer, 1);
    }

    /**
     * With DAO generation on, operations go through this.getDAO(), which doInitMethod generates
     * under the same setting. Otherwise the mapping supplies the access prefix text.
     */
    private String getPrefObjAccess(ClassMapping classMapping){
        String access;
        if (getConfigurator().isGenDAO_booleanValue()) {
            access = "this.getDAO()";
        } else {
            access = classMapping.getPrefObjAccess();
        }

        return access;
    }

    /**
     * Generates the value and cache accessors, entity-class queries, factory methods, lock,
     * refresh, delete, save, the class, state and collection id accessors, and the qualifier-based
     * value get and set. It returns before the state methods for kernel mappings.
     */
    public void doInitMethod(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
    	
    	wl(writer, 1, "/** get value */");
    	wl(writer, 1, "protected " + savedToClass + " get$Value() {");
    	wl(writer, 2, "return this.value$;");
    	wl(writer, 1, "}");
    	wl(writer, 1);

    	wl(writer, 1, "/** get value */");
    	wl(writer, 1, "private " + savedToClass + " get$ValueRef() {");
    	wl(writer, 2, "return this.valueRef$;");
    	wl(writer, 1, "}");
    	wl(writer, 1);
    	
        wl(writer, 1, "/** get value */");
        wl(writer, 1, getAccessModifierGetExactValueRef() + " " + 
        	savedToClass + " get$ExactValueRef(boolean exactly, boolean force) {");
        // valueRef$ is reloaded when force is true, when nothing is cached yet, or when the cached
        // instance reports that it needs a refresh. Otherwise the cached instance is returned.
        wl(writer, 2, "if (force || valueRef$ == null || valueRef$.isNeedRefresh$()) {");
        wl(writer, 3, "valueRef$ = get$ExactInstance(" + savedToClass + ".class, exactly);");
        wl(writer, 2, "}");
        wl(writer, 2, "return valueRef$;");
        wl(writer, 1, "}");
        wl(writer, 1);
        
    	// Each catch clause built by catchBlock calls this before retrying the failed operation.
    	wl(writer, 1, "private void shift$ValueClass() {");
    	wl(writer, 2, "shift$ValueClass(" + savedToClass + ".class);");
    	wl(writer, 1, "}");
        wl(writer, 1);
        
        // Registers the import so that the simple name IBaseInstance used in the generic bound
        // below resolves in the generated file.
        classMapping.getImports().add(IBaseInstance.class.getCanonicalName());

        // Picks the external id type for the bound. A numeric id gives the platform Number
        // canonical name; a composite id on "Order" gives "OrderExtId".
        String classExtIdName = null;
        if (!classMapping.isWithCompositeId()){
            classExtIdName = classMapping.isStringId() ? Varchar2.class.getCanonicalName() : ru.fentetec.platform.core.runtime.type.Number.class.getCanonicalName();
        }
        else{
            classExtIdName = savedToClass+"ExtId";
        }
        // For a numeric id this gives "T extends
        // IBaseInstance<ru.fentetec.platform.core.runtime.type.Number>".
        String classT = "T extends " + IBaseInstance.class.getSimpleName() + "<" + classExtIdName+">";
        wl(writer, 1, "@Override");
        wl(writer, 1, "public <" + classT + "> Class<? extends T>[] get$EntityClasses(Class<T> targetClass) {");
        
        // A root class answers every target class with its own entityClasses. A class with a
        // superclass or an "extends" meta answers only for its own class and delegates other
        // targets to the parent Ref.
        if (classMapping.getSuperClass() == null && classMapping.getMeta("extends") == null){
        	wl(writer, 2, "return (Class<? extends T>[]) entityClasses;");
        } else {
            wl(writer, 2, "if (" + savedToClass + ".class == targetClass)");
            wl(writer, 3, "return (Class<? extends T>[]) entityClasses;");
            wl(writer, 2, "else");
            wl(writer, 3, "return super.get$EntityClasses(targetClass);");
        }
        wl(writer, 1, "}");
        wl(writer, 1);
        
        wl(writer, 1, "@Override");
        wl(writer, 1, "protected <" + classT + "> Class<T> get$TargetClass() {");
        wl(writer, 2, "return (Class<T>) " + savedToClass + ".class;");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** Возвращает непустой массив ORM-классов, на объекты которых может указывать ссылка данного класса. */");
        wl(writer, 1, "public static Class<?>[] get$$EntityClasses() {");
        wl(writer, 2, "return entityClasses;");
        wl(writer, 1, "}");
        wl(writer, 1);        

        wl(writer, 1, "/** get value */");
    	wl(writer, 1, "public " + savedToClass + " get$Instance() {");
        wl(writer, 2, "return get$Instance(false);");
     	wl(writer, 1,  "}");
        wl(writer, 1);


    	wl(writer, 1, "/** get value */");
    	// If no instance is found, a fresh unsaved object is returned with its class id set.
    	// Otherwise a copy is returned; readAttrs is called on it only when the mapping has
    	// functional attributes and funcInit is false.
    	wl(writer, 1, "public " + savedToClass + " get$Instance(boolean funcInit) {");
        wl(writer, 2, savedToClass + " obj = get$ExactInstance(" + savedToClass + ".class);");
        wl(writer, 2, "if (obj == null) {");
        wl(writer, 3, "obj = new " + savedToClass + "();");
        wl(writer, 3, "obj.setClassId(\"\");");
        wl(writer, 3, "return obj;");
        wl(writer, 2, "} else {");
        wl(writer, 3, savedToClass + " obj2 = new " + savedToClass + "(obj);");
        if (classMapping.hasFuncAttributes()) {
            wl(writer, 3, "if(funcInit) return obj2;");
        	wl(writer, 3, "obj2.readAttrs();");
        }
        wl(writer, 3, "return obj2;");
        wl(writer, 2, "}");
     	wl(writer, 1,  "}");
        wl(writer, 1);

        // super.remove$Value runs first, and the pending value$ is then dropped so hasNewInstance
        // reports false.
        wl(writer, 1, "@Override");
        wl(writer, 1, "protected void remove$Value() {");
        wl(writer, 2, "super.remove$Value();");
        wl(writer, 2, "value$ = null;");
     	wl(writer, 1,  "}");
        wl(writer, 1);

        // Clears valueRef$ after the base class cleanup, so the next get$ExactValueRef call loads
        // the instance again.
        wl(writer, 1, "@Override");
        wl(writer, 1, "public void remove$ValueRef() {");
        wl(writer, 2, "super.remove$ValueRef();");
        wl(writer, 2, "valueRef$ = null;");
        wl(writer, 1,  "}");
        wl(writer, 1);
        

        // Resolves the Ref subclass registered for classId through childrenRef$ and creates the
        // new instance on that object; the returned reference is not this one.
        wl(writer, 1, "public " + savedToClass + "." + "Ref" + " newInstance(" + Constants.CORE_TYPE_VARCHAR2 + " classId) {");

            wl(writer, 2, "Ref ref = " + Constants.CORE_TYPE_CLASSREF + ".childrenRef$(classId,Ref.class);");
            wl(writer, 2, "return ref.newInstance();");
            wl(writer, 1, "}");

        wl(writer, 1);

        wl(writer, 1, "public " + savedToClass + "." + "Ref" + " newInstance() {");
        // Refuses an already initialised reference. It creates value$ with the class's initial
        // state id, runs init and drops the cache, returning this for chaining. Nothing is
        // persisted until save().
        wl(writer, 2, "if (this.id!=null) throw new "+Constants.CORE_TYPE_CORE_RUNRIME_EXEPTION+"(\"Instance already initialized\");");
        wl(writer, 2, "this.value$ = new " + savedToClass + "();");
        wl(writer, 2, "this.value$.setStateId(new "+ Constants.CORE_TYPE_VARCHAR2+"(this.value$.initialStateId));");
        wl(writer, 2, "this.value$.init();");
        wl(writer, 2, "remove$ValueRef();");
        wl(writer,2,"return this;");
        wl(writer, 1, "}");
        wl(writer, 1);

        if (getConfigurator().isGenDAO_booleanValue()) {
            // The class-id meta is embedded as a string literal, so the generated getDAO always
            // looks up the DAO of the mapping's own class id.
            String classId = MetaAttributeHelper.getMetaAsString(classMapping.getMeta("class-id"));
            wl(writer, 1, "@Override");
            wl(writer, 1, "public " + Constants.DEFAULT_BUSINESS_DAO + " getDAO() {");
            wl(writer, 2, "return " + Constants.DATA_SOURCE_SERVICE + ".getClassDAO(\"" + classId + "\");");
            wl(writer, 1, "}");
            wl(writer, 1);
        }

        String pref_obj_access = getPrefObjAccess(classMapping);
        
        // Adds a second null test for the lock$ overloads: a numeric id equal to 0, a string id
        // equal to "0", or a composite id that reports isNull. For example, a Ref with numeric id
        // 0 makes every lock$ overload below return at once.
        String isNullIdentifier = null;
        if (!classMapping.isWithCompositeId()){
            isNullIdentifier = classMapping.isStringId() ? "this.id.equals(\"0\")" : "this.id.longValue() == 0";
        }
        else {
            isNullIdentifier = "this.id.isNull_booleanValue()";
        }
        // Shared early-exit line for the four lock$ overloads with parameters; the no-argument
        // lock$, refresh$ and delete test only for a null id.
        String codeReturnForNull = "if (this.id == null || " + isNullIdentifier + ") return;";
        // Adds the lock mode import so the short type name in the lock$ signatures resolves.
        classMapping.getImports().add(Constants.CORE_TYPE_LOCK_MODE);
        wl(writer, 1, "@Override");
		wl(writer, 1, "public void lock$(" + Constants.CORE_TYPE_LOCK_MODE_NAME + " lockMode){");
        wl(writer, 2, codeReturnForNull);
        // Each lock overload follows the same shape: open a try, lock the freshly loaded instance
        // with the same arguments, and on not-found shift the value class and call itself again.
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, pref_obj_access + ".lock(" + getCallGetExactValueRef(false, true) + ",lockMode);");
        // The retry text repeats the generated method call with the same argument names, so the
        // second attempt goes through the same guard and lock path.
        catchBlock(classMapping, savedToClass, writer, false, 2, "lock$(lockMode)");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
		wl(writer, 1, "public void lock$(" + Constants.CORE_TYPE_LOCK_MODE_NAME + " lockMode, " + Constants.CORE_TYPE_NUMBER + " wait){");
        wl(writer, 2, codeReturnForNull);
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, pref_obj_access + ".lock(" + getCallGetExactValueRef(false, true) + ",lockMode,wait);");
        catchBlock(classMapping, savedToClass, writer, false, 2, "lock$(lockMode,wait)");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
		wl(writer, 1, "public void lock$(" + Constants.CORE_TYPE_LOCK_MODE_NAME + " lockMode, " + "boolean" + " force){");
        wl(writer, 2, codeReturnForNull);
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, pref_obj_access + ".lock(" + getCallGetExactValueRef(false, true) + ",lockMode,force);");
        catchBlock(classMapping, savedToClass, writer, false, 2, "lock$(lockMode, force)");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
		wl(writer, 1, "public void lock$(" + Constants.CORE_TYPE_LOCK_MODE_NAME + " lockMode, " + "boolean" + " force, " + Constants.CORE_TYPE_NUMBER + " wait){");
        wl(writer, 2, codeReturnForNull);
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, pref_obj_access + ".lock(" + getCallGetExactValueRef(false, true) + ",lockMode,force,wait);");
        catchBlock(classMapping, savedToClass, writer, false, 2, "lock$(lockMode, force, wait)");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
		// Only marks the freshly loaded instance as needing a refresh; the next cached read
		// through get$ExactValueRef then loads it again.
		wl(writer, 1, "public void refresh$(){");
        wl(writer, 2, "if (this.id == null) return;");
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, getCallGetExactValueRef(false, true) +".setNeedRefresh$(true);");
        catchBlock(classMapping, savedToClass, writer, false, 2, "refresh$()");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
		wl(writer, 1, "public void lock$(){");
        wl(writer, 2, "if (this.id == null) return;");
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, pref_obj_access + ".lock(" + getCallGetExactValueRef(false, true) + ");");
        catchBlock(classMapping, savedToClass, writer, false, 2, "lock$()");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "@Override");
		// Deletes the freshly loaded instance. Afterwards the cache is dropped and id set to null,
		// and this runs after the try/catch, so it also follows a retried delete.
		wl(writer, 1, "public void delete(){");
        wl(writer, 2, "if (this.id == null) return;");
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, pref_obj_access + ".delete(" + getCallGetExactValueRef(false, true) +");");
        catchBlock(classMapping, savedToClass, writer, false, 2, "delete()");
        wl(writer, 2, "remove$ValueRef();");
        wl(writer,2,"this.id = null;");
        wl(writer, 1, "}");
        wl(writer, 1);

        // не генерим для классов ядра
        if (!getConfigurator().getKernelClasses().containsKey(classMapping.getMetaAsString("class-id"))) {

            // getSn and getSu are generated only for classes whose class-id is not registered
            // among the configurator's kernel classes.
            wl(writer, 1, "@Override");
    		wl(writer, 1, "public " + Constants.CORE_TYPE_NUMBER + " getSn(){");
            wl(writer, 2, "if (this.id == null) return new " + Constants.CORE_TYPE_NUMBER + "();");
            // With get=true the catch clause returns the retried call's result, so the generated
            // method has a return on every path.
            tryBlock(classMapping, savedToClass, writer, true, 2);
            wl(writer, 3, "return " + getCallGetExactValueRef(false, true) +".getSn();");
            catchBlock(classMapping, savedToClass, writer, true, 2, "getSn()");
            wl(writer, 1, "}");
            wl(writer, 1);

            wl(writer, 1, "@Override");
            wl(writer, 1, "public " + Constants.CORE_TYPE_NUMBER + " getSu(){");
            wl(writer, 2, "if (this.id == null) return new " + Constants.CORE_TYPE_NUMBER + "();");
            tryBlock(classMapping, savedToClass, writer, true, 2);
            wl(writer, 3, "return " + getCallGetExactValueRef(false, true) +".getSu();");
            catchBlock(classMapping, savedToClass, writer, true, 2, "getSu()");
            wl(writer, 1, "}");
            wl(writer, 1);
        }

        // newInstance runs first so that value$ is set and the guard in setCollectionId does not
        // skip the call.
        wl(writer, 1, "public " + savedToClass + "." + "Ref" + " newInstanceInCollection(" + Constants.CORE_TYPE_NUMBER + " collectionId) {");
        wl(writer, 2, "this.newInstance();");
        wl(writer, 2, "this.setCollectionId(collectionId);");
        wl(writer,2,"return this;");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public " + savedToClass + "." + "Ref" + " newInstanceInCollection(" + Constants.CORE_TYPE_NUMBER + " collectionId,"
        + Constants.CORE_TYPE_VARCHAR2 + " classId) {");
        // Acts on the reference returned by newInstance(classId), which is a Ref of the subclass
        // for classId, and returns that reference rather than this.
        wl(writer, 2,  savedToClass + "." + "Ref" + " ref = newInstance(classId);");
        wl(writer, 2, "ref.setCollectionId(collectionId);");
        wl(writer,2,"return ref;");
        wl(writer, 1, "}");
        wl(writer, 1);


        // Saves only a pending new instance: an existing id or a missing value$ makes the
        // generated save return without doing anything.
        wl(writer, 1, "public void save() {");
        wl(writer, 2, "if (this.id != null) return;");
        wl(writer, 2, "if (this.value$ == null) return;");
        // Applies only to string-id mappings that are neither row-id nor kernel: an empty id is
        // filled from the runtime library's next_value before saving.
        if (classMapping.isStringId() && !classMapping.isRowId() && !classMapping.isKernel()) {
            wl(writer, 2, "if (this.value$.getId().isNull_booleanValue()) {");
            wl(writer, 3, "this.value$.setId("+Constants.CORE_TYPE_RTL+".next_value());");
            wl(writer, 2, "}");
        }

        // When archive partitioning is enabled and the meta class is partitioned, the pending
        // value is copied into a new object of the ACTUAL partition's entity class. That copy is
        // saved, and the reference takes its id.
        if (ArchUtils.arc_2mca_enabled &&
                classMapping.getMetaClass().isPartition()) {
            // Indexes partAttrs by the ACTUAL ordinal, so partAttrs must be ordered by
            // ArchiveCondition ordinals.
            String classActName = classMapping.getPartAttrs()[ArchiveCondition.ACTUAL.ordinal()].getEntityClassName();
            wl(writer, 2, classActName+" obj = new " + classActName + "();");
            wl(writer, 2, "this.value$.copy(obj);");
            wl(writer, 2, "obj.save$();");
            wl(writer, 2, "this.setId(obj.getId());");
        } else {
            wl(writer, 2, "this.value$.save$();");
            wl(writer, 2, "this.setId(this.value$.getId());");
        }

        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public boolean hasNewInstance() {");
        wl(writer,2,"return this.value$ != null;");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public void setCollectionId(" + Constants.CORE_TYPE_NUMBER + " id) {");
        // The guard skips references that have neither an id nor a pending value.
        wl(writer, 2, "if (this.id == null && this.value$ == null) return;");
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, ""+getCallGetExactValueRef(false, true)+".setCollectionId(id);");
        catchBlock(classMapping, savedToClass, writer, false, 2, "setCollectionId(id)");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public void setClassId(" + Constants.CORE_TYPE_VARCHAR2 + " classId) {");
        wl(writer, 2, "if (this.id == null) return;");
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, ""+getCallGetExactValueRef(false, true)+".setClassId(classId);");
        catchBlock(classMapping, savedToClass, writer, false, 2, "setClassId(classId)");
        wl(writer, 1, "}");
        wl(writer, 1);

        // The three $-suffixed setters fill the caches read before any load. A null argument
        // clears the cache, and collectionId$ is kept only when the number fits a long; otherwise
        // it is cleared.
        wl(writer, 1, "public void setClassId$(" + Constants.CORE_TYPE_VARCHAR2 + " classId) {");
        wl(writer, 2, "this.classId$ = null;");
        wl(writer, 2, "if (classId != null)");
        wl(writer, 3, "this.classId$ = classId.getValue();");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public void setStateId$(" + Constants.CORE_TYPE_VARCHAR2 + " stateId) {");
        wl(writer, 2, "this.stateId$ = null;");
        wl(writer, 2, "if (stateId != null)");
        wl(writer, 3, "this.stateId$ = stateId.getValue();");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public void setCollectionId$(" + Constants.CORE_TYPE_NUMBER + " collectionId) {");
        wl(writer, 2, "this.collectionId$ = null;");
        wl(writer, 2, "if (collectionId != null && collectionId.isLong())");
        wl(writer, 3, "this.collectionId$ = collectionId.getLongValue();");
        wl(writer, 1, "}");
        wl(writer, 1);


        // Before an id or a pending value exists, the cached collectionId$ is returned, or an
        // empty Number when nothing is cached. After that, the value is read from the loaded
        // instance.
        wl(writer, 1, "public " + Constants.CORE_TYPE_NUMBER + " getCollectionId() {");
        wl(writer, 2, "if (this.id == null && this.value$ == null) {");
        wl(writer, 3, "if (this.collectionId$ != null)");
        wl(writer, 4, "return new " + Constants.CORE_TYPE_NUMBER + "(this.collectionId$);");
        wl(writer, 3, "else");
        wl(writer, 4, "return new " + Constants.CORE_TYPE_NUMBER + "();");
        wl(writer, 2, "}");
        tryBlock(classMapping, savedToClass, writer, true, 2);
        wl(writer, 3, "return "+getCallGetExactValueRef(false, true)+".getCollectionId();");
        catchBlock(classMapping, savedToClass, writer, true, 2, "getCollectionId()");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public " + Constants.CORE_TYPE_VARCHAR2 + " getClassId() {");
        // A class without subclasses always reports its own class-id meta as a constant. A class
        // with subclasses must ask the loaded instance, because the reference may point at a
        // subclass object.
        if (classMapping.getSubclasses().isEmpty()) {
            wl(writer, 2, "return new " + Constants.CORE_TYPE_VARCHAR2 + "(\"" + classMapping.getMetaAsString("class-id") + "\");");
        } else {
            wl(writer, 2, "if (this.id == null) {");
            wl(writer, 3, "if (this.classId$ != null)");
            wl(writer, 4, "return new " + Constants.CORE_TYPE_VARCHAR2 + "(this.classId$);");
            wl(writer, 3, "else");
            wl(writer, 4, "return new " + Constants.CORE_TYPE_VARCHAR2 + "();");
            wl(writer, 2, "} else {");
            wl(writer, 3, "try {");
            wl(writer, 4, "return "+getCallGetExactValueRef(false, true)+".getClassId();");
            // Any exception, not only not-found, yields an empty Varchar2 here, so getClassId
            // never propagates a load failure.
            wl(writer, 3, "} catch(java.lang.Exception e) {");
            wl(writer, 4, "return new " + Constants.CORE_TYPE_VARCHAR2 + "();");
            wl(writer, 3, "}");
            wl(writer, 2, "}");
        }
        wl(writer, 1, "}");
        wl(writer, 1);

        // Looks up the qualified value on the exactly-typed instance, using this reference's class
        // id, and returns an empty Varchar2 when no instance is found.
        wl(writer, 1, "public " + Constants.CORE_TYPE_VARCHAR2 + " get$value(" + Constants.CORE_TYPE_VARCHAR2 + " qual) {") ;
        doGetValue(savedToClass, writer) ;
        wl(writer, 2, "return " + Constants.CORE_TYPE_VALMGR + ".get$value(obj, qual, this.getClassId());");
        wl(writer, 1, "}");
        wl(writer, 1);
        
        // For string ids the class argument cl is ignored. For numeric ids a null or empty cl
        // falls back to the one-argument form, and composite ids throw.
        wl(writer, 1, "public " + Constants.CORE_TYPE_VARCHAR2 + " get$value(" + Constants.CORE_TYPE_VARCHAR2 + QUAL + Constants.CORE_TYPE_VARCHAR2 + " cl) {"   );
            if (!classMapping.isWithCompositeId()){// для составного идентификатора не реализовано
                if (classMapping.isStringId()){
                    wl(writer, 2, "return get$value(qual);");
                }
                else{
                    wl(writer, 2, "if ((cl == null) || cl.isNull_booleanValue())");
                    wl(writer, 3, "return get$value(qual);");
                    doGetValue(savedToClass, writer) ;
                    // In this branch the id is numeric, so the conditional always appends
                    // ".toVarchar2()" and the value manager receives the id as text together with
                    // cl and the class-id meta.
                    wl(writer, 2, "return " + Constants.CORE_TYPE_VALMGR + ".get$value(obj, qual, obj.getClassId(), obj.getId()" + (classMapping.isStringId() ? "" : ".toVarchar2()") + ", cl, \"" + MetaAttributeHelper.getMetaAsString(classMapping.getMeta("class-id")) + "\");");
                }
            }
            else{
                wl(writer, 2, "throw new RuntimeException(\"CompositeId. Not implemented\");");
            }
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public void set$value(" + Constants.CORE_TYPE_VARCHAR2 + QUAL +  Constants.CORE_TYPE_VARCHAR2 + " value) {"   );
        // Passes exactly=true, so the value is set only on an instance of exactly this class.
        doSetValue(savedToClass, writer, true) ;
        wl(writer,2,Constants.CORE_TYPE_VALMGR + ".set$value(obj, qual, val, this.getClassId());"   );
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "public void set$value(" + Constants.CORE_TYPE_VARCHAR2 + QUAL +  Constants.CORE_TYPE_VARCHAR2 + " value," +  Constants.CORE_TYPE_VARCHAR2 + " cl) {"   );
            if (!classMapping.isWithCompositeId()){
                if (classMapping.isStringId()){
                    wl(writer, 2, "set$value(qual, value);");
                }
                else{
                    wl(writer, 2, "if ((cl == null) || cl.isNull_booleanValue()) {");
                    wl(writer, 3, "set$value(qual, value);");
                    wl(writer, 3, "return;");
                    wl(writer, 2, "}");
                    doSetValue(savedToClass, writer, false) ;
                    // check_qual resolves which object the qualifier points to for the given class
                    // cl; getObject fetches that object, and the value is then set on it rather
                    // than on obj.
                    wl(writer, 2, Constants.CORE_TYPE_VARCHAR2 + " res = new " + Constants.CORE_TYPE_VARCHAR2 + "("+Constants.CORE_TYPE_VALMGR + ".check_qual(obj.getId()" + (classMapping.isStringId() ? ""  : ".toVarchar2()") + ", obj.getClassId(), qual, cl,\"" + MetaAttributeHelper.getMetaAsString(classMapping.getMeta("class-id"))+ "\"));");
                    wl(writer, 2, "Object obj2 = "+Constants.CORE_TYPE_VALMGR + ".getObject(obj.getId()" + (classMapping.isStringId() ? ""  : ".toVarchar2()") + ", res);");
                    wl(writer, 2, Constants.CORE_TYPE_VALMGR + ".set$value(obj2, qual, val, this.getClassId());"   );
                }
            }
            else{
                wl(writer, 2, "throw new RuntimeException(\"CompositeId. Not implemented\");");
            }
        wl(writer, 1, "}");
        wl(writer, 1);

        // Kernel mappings end here, without state id accessors or changeState methods.
        if (classMapping.isKernel()) return;

        wl(writer, 1, "public " + Constants.CORE_TYPE_VARCHAR2 + " getStateId() {");
        // Same fallback as getCollectionId: with no id and no pending value, the cached stateId$
        // is returned, or an empty Varchar2.
        wl(writer, 2, "if (this.id == null && this.value$ == null) {");
        wl(writer, 3, "if (this.stateId$ != null)");
        wl(writer, 4, "return new " + Constants.CORE_TYPE_VARCHAR2 + "(this.stateId$);");
        wl(writer, 3, "else");
        wl(writer, 4, "return new " + Constants.CORE_TYPE_VARCHAR2 + "();");
        wl(writer, 2, "}");
        tryBlock(classMapping, savedToClass, writer, true, 2);
        wl(writer, 3, "return "+getCallGetExactValueRef(false, true)+".getStateId();");
        catchBlock(classMapping, savedToClass, writer, true, 2, "getStateId()");
        wl(writer, 1, "}");
        wl(writer, 1);

         wl(writer, 1, "public void setStateId(" + Constants.CORE_TYPE_VARCHAR2 + " id) {");
         // The guard skips references that have neither an id nor a pending value.
         wl(writer, 2, "if (this.id == null && this.value$ == null) return;");
        tryBlock(classMapping, savedToClass, writer, false, 2);
        wl(writer, 3, ""+getCallGetExactValueRef(false, true)+".setStateId(id);");
        catchBlock(classMapping, savedToClass, writer, false, 2, "setStateId(id)");
         wl(writer, 1, "}");
         wl(writer, 1);

        String codeChangeState = " changeState(";
        // A pending new instance is saved before the state change, so the transition is applied to
        // a persisted object; an empty reference returns an empty Boolean.
        wl(writer, 1, "public "+  Constants.CORE_TYPE_BOOLEAN + codeChangeState +  Constants.CORE_TYPE_VARCHAR2 + " newState) {") ;
        wl(writer, 2, "if (this.id == null && this.value$ == null) return new " + Constants.CORE_TYPE_BOOLEAN + "();");
        tryBlock(classMapping, savedToClass, writer, true, 2);
        wl(writer, 3, "if (this.hasNewInstance()) this.save();");
        wl(writer, 3, "return "+getCallGetExactValueRef(false, true)+".changeState(newState);");
        catchBlock(classMapping, savedToClass, writer, true, 2, "changeState(newState)");
        wl(writer, 1, "}");
        wl(writer, 1);

        {
            // Like the one-argument form but forwards methodName to the instance's changeState.
            wl(writer, 1, "public "+  Constants.CORE_TYPE_BOOLEAN + codeChangeState +  Constants.CORE_TYPE_VARCHAR2 + NEW_STATE + Constants.CORE_TYPE_VARCHAR2 + " methodName) {");
                wl(writer, 2, "if (this.id == null && this.value$ == null) return new " + Constants.CORE_TYPE_BOOLEAN + "();");
                tryBlock(classMapping, savedToClass, writer, true, 2);
                wl(writer, 3, "if (this.hasNewInstance()) this.save();");
                wl(writer, 3, "return "+getCallGetExactValueRef(false, true)+".changeState(newState,methodName);");
            catchBlock(classMapping, savedToClass, writer, true, 2, "changeState(newState, methodName)");
            wl(writer, 1, "}");
            wl(writer, 1);
        }

        {
            // Adds classId to the forwarded arguments and keeps the same save-before-change order.
            wl(writer, 1, "public "+  Constants.CORE_TYPE_BOOLEAN + codeChangeState +  Constants.CORE_TYPE_VARCHAR2 + NEW_STATE + Constants.CORE_TYPE_VARCHAR2 + " methodName," +  Constants.CORE_TYPE_VARCHAR2 + " classId) {");
                wl(writer, 2, "if (this.id == null && this.value$ == null) return new " + Constants.CORE_TYPE_BOOLEAN + "();");
                tryBlock(classMapping, savedToClass, writer, true, 2);
                wl(writer, 3, "if (this.hasNewInstance()) this.save();");
                wl(writer, 3, "return "+getCallGetExactValueRef(false, true)+".changeState(newState,methodName,classId);");
            catchBlock(classMapping, savedToClass, writer, true, 2, "changeState(newState, methodName, classId)");
            wl(writer, 1, "}");
            wl(writer, 1);
        }

        {
            // The widest overload; it forwards checkAccess as well, with the same guard and retry.
            wl(writer, 1, "public "+  Constants.CORE_TYPE_BOOLEAN + codeChangeState +  Constants.CORE_TYPE_VARCHAR2 + NEW_STATE + Constants.CORE_TYPE_VARCHAR2 + " methodName," +  Constants.CORE_TYPE_VARCHAR2 + " classId," + Constants.CORE_TYPE_BOOLEAN + " checkAccess) {");
                wl(writer, 2, "if (this.id == null && this.value$ == null) return new " + Constants.CORE_TYPE_BOOLEAN + "();");
                tryBlock(classMapping, savedToClass, writer, true, 2);
                wl(writer, 3, "if (this.hasNewInstance()) this.save();");
                wl(writer, 3, "return "+getCallGetExactValueRef(false, true)+".changeState(newState,methodName,classId,checkAccess);");
            catchBlock(classMapping, savedToClass, writer, true, 2, "changeState(newState, methodName, classId, checkAccess)");
        wl(writer, 1, "}");
        wl(writer, 1);
        }
    }

    /**
     * Prologue shared by the generated set$value methods. It copies value into a fresh Varchar2 so
     * a null argument becomes an empty value, loads the instance with the given exactly flag and
     * forced reload, and returns if none is found.
     */
    private void doSetValue(String savedToClass, PrintWriter writer, boolean exactly){
        wl(writer, 2, "this.checkRefresh$();");
        wl(writer,2,Constants.CORE_TYPE_VARCHAR2 + " val = new " + Constants.CORE_TYPE_VARCHAR2 + "();"   );
        wl(writer,2,"if (value != null) val.assign(value);"   );
        wl(writer, 2, savedToClass + " obj = " + getCallGetExactValueRef(exactly, true) + ";");
        wl(writer, 2, "if (obj == null) return;");
    }
    /**
     * Prologue for get$value: exactly=true with a forced reload; a missing instance yields an
     * empty Varchar2 instead of a call to the value manager.
     */
    private void doGetValue(String savedToClass, PrintWriter writer){
        wl(writer, 2, "this.checkRefresh$();");
        wl(writer, 2, savedToClass + " obj = " + getCallGetExactValueRef(true, true) + ";");
        wl(writer, 2, "if (obj == null) return new " + Constants.CORE_TYPE_VARCHAR2 + "();");
    }

    /**
     * The configurator decides whether get$ExactValueRef is visible to subclasses; otherwise it
     * stays private to this Ref.
     */
    private String getAccessModifierGetExactValueRef(){
        return getConfigurator().isParentGetWithCheckRef() ? "protected" : "private";
    }

    /**
     * Generates constructors in chains: each short form delegates to the form with
     * ArchiveCondition.ACTUAL. For composite ids, ExtId-based constructors replace the Number,
     * Varchar2, String, Long and BigDecimal ones.
     */
    public void doConstructors(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        classMapping.getAllFieldsForFullConstructor();

        wl(writer, 1, "/** default constructor */");
        wl(writer, 1, "public Ref() {");
        wl(writer, 2, "this(ArchiveCondition.ACTUAL);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(ArchiveCondition archiveCondition) {");
        wl(writer, 2, CALL_SUPER_CONSTRUCTOR);
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + savedToClass + " inst) {");
        wl(writer, 2, "this(inst,ArchiveCondition.ACTUAL);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + savedToClass + " inst, ArchiveCondition archiveCondition) {");
        wl(writer, 2, CALL_SUPER_CONSTRUCTOR);

    	// The try/catch wrapper is produced only for simple ids. margin grows by one when the try
    	// opens, so the catch and closing lines, written at margin - 1, match the try line.
    	boolean catchNotFound = !classMapping.isWithCompositeId();
    	int margin = 2; 
    	if (catchNotFound) {
    		wl(writer, margin++, "try {");
    	}
    	
        wl(writer, margin, "if (inst == null || inst.getIdentifier() == null)");
        wl(writer, margin + 1, "return;");
        wl(writer, margin,  "setId(inst.getIdentifier());");

        if (catchNotFound) {
        	// Recovers the id from the exception's identifier text instead of failing. For numeric
        	// ids "42" becomes 42L through Long.valueOf; text that is not a number would make
        	// Long.valueOf throw.
        	wl(writer, margin - 1, "} catch (" + BusinessObjectNotFoundException.class.getCanonicalName() + " e) {");
        	wl(writer,  margin, "java.lang.String id = e.getIdentifier().toString();");
        	if (classMapping.isStringId()) {
            	wl(writer,  margin, "setId(id);");
        	} else {
            	wl(writer,  margin, "setId(java.lang.Long.valueOf(id));");
        	}
        	
            wl(writer, margin - 1, "}");
        }

        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + savedToClass + "." + "Ref" + " ref) {");
        wl(writer, 2, "this(ref, ArchiveCondition.ACTUAL);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        // Copy constructor: takes the other reference's id, deep-copies its pending value$ if
        // present, and shares its cached instance and its cached class, state and collection ids.
        wl(writer, 1, "public Ref(" + savedToClass + "." + "Ref" + " ref, ArchiveCondition archiveCondition) {");
        wl(writer, 2, CALL_SUPER_CONSTRUCTOR);
        wl(writer, 2, "if (ref != null){");
        wl(writer, 3, "this.setId(ref.getId());");
        wl(writer, 3, "if (ref.get$Value() != null)");
        wl(writer, 4, "this.value$ = ref.get$Value().copy();");
        wl(writer, 3, "else");
        wl(writer, 4, "this.value$ = null;");
        wl(writer, 3, "this.valueRef$ = ref.get$ValueRef();");
        wl(writer, 3, "this.classId$ = ref.classId$;");
        wl(writer, 3, "this.stateId$ = ref.stateId$;");
        wl(writer, 3, "this.collectionId$ = ref.collectionId$;");
        wl(writer, 2, "}");
        wl(writer, 1, "}");
        wl(writer, 1);

        // Composite ids get ExtId-based constructors and the method returns here, so none of the
        // Number, String, Long or BigDecimal constructors below are generated for them.
        if (classMapping.isWithCompositeId()) {
            wl(writer, 1, "/** constructor */");
            wl(writer, 1, "public Ref(" + savedToClass + "ExtId" + " id) {");
            wl(writer, 2, CALL_SUPER_CONSTRUCTOR2);
            wl(writer, 1, "}");
            wl(writer, 1);

            wl(writer, 1, "/** constructor */");
            wl(writer, 1, "public Ref(Varchar2 serializedId) {");
            wl(writer, 2, "super(new "+savedToClass+"ExtId"+"(serializedId), ArchiveCondition.ACTUAL);");
            wl(writer, 1, "}");
            wl(writer, 1);


            // ищем поле идентификатора
            Optional<Field> identifierField = getIdentifierField(classMapping);

            // Adds a constructor taking each key component separately, when an identifier field
            // exists. For key fields a and b on "Order" it builds "this(new OrderExtId(a, b));",
            // keeping field order.
            identifierField.ifPresent(f -> {

                ClassMapping identifierMapping = ClassMapping.getComponents().get(identifierField.get().getType());

                wl(writer, 1, "/** constructor */");
                wl(writer, 1, "public Ref(" + getParamsIdentifier(class2classmap, identifierMapping) + "){");
                // вызов конструктора с компосиц. идентификатором (отношением)
                wl(writer, 2, "this(new " + savedToClass + "ExtId" + "(" +
                        identifierMapping.getFields().stream().map(Field::getEscapedName).collect(Collectors.joining(", ")) + "));");
                wl(writer, 1, "}");
                wl(writer, 1);
            });
            return;
        }

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + (classMapping.isStringId() ? Constants.CORE_TYPE_VARCHAR2 : Constants.CORE_TYPE_NUMBER) + " id) {");
        wl(writer, 2, CALL_SUPER_CONSTRUCTOR2);
        wl(writer, 1, "}");
        wl(writer, 1);

        // Shared signature tail; the type placed in front decides between Varchar2, Number,
        // String, Long or BigDecimal.
        String constructorFields = " id, ArchiveCondition archiveCondition) {";
        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + (classMapping.isStringId() ? Constants.CORE_TYPE_VARCHAR2 : Constants.CORE_TYPE_NUMBER) + constructorFields);
        wl(writer, 2, "super(id,archiveCondition);");
        wl(writer, 1, "}");
        wl(writer, 1);

        // конструкторы от java-значения идентификатора

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + (classMapping.isStringId() ? "java.lang.String" : "java.lang.Long") + " id) {");
        wl(writer, 2, CALL_SUPER_CONSTRUCTOR2);
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + (classMapping.isStringId() ? "java.lang.String" : "java.lang.Long") + constructorFields);
        wl(writer, 2, "super(id, archiveCondition);");
        wl(writer, 1, "}");
        wl(writer, 1);

        // BigDecimal constructors exist only for numeric ids.
        if (!classMapping.isStringId()) {
            wl(writer, 1, "/** constructor */");
            wl(writer, 1, "public Ref(java.math.BigDecimal id) {");
            wl(writer, 2, CALL_SUPER_CONSTRUCTOR2);
            wl(writer, 1, "}");
            wl(writer, 1);

            wl(writer, 1, "/** constructor */");
            wl(writer, 1, "public Ref(java.math.BigDecimal" + constructorFields);
            wl(writer, 2, "super(id,archiveCondition);");
            wl(writer, 1, "}");
            wl(writer, 1);
        }
    }

    /**
     * Declares entityClasses from the partition attributes in their given order. Two parts A and B
     * give "{A.class, B.class}", and an empty array gives "{}".
     */
    public void doFields(String savedToClass, PrintWriter writer, ArchUtils.ClassPartAttributes[] partAttrs) {
        wl(writer, 1, "private static final long serialVersionUID = 1L;");
        wl(writer, 1);
        
        String strEntityClasses = "";
        for (int i=0;i<partAttrs.length;i++) {
        	strEntityClasses += partAttrs[i].getEntityClassName() + ".class";
        	// Adds a separator after every element except the last.
        	if (i<partAttrs.length-1) {
            	strEntityClasses += ", ";
        	}
        }
        wl(writer, 1, "private static Class<?>[] entityClasses = {"+strEntityClasses+"};");
        wl(writer, 1);
        
    	// All cache fields start null, which the generated guards read as no pending value,
    	// nothing loaded and nothing cached.
    	wl(writer, 1, "private " + savedToClass + " value$ = null;");
    	wl(writer, 1, "private " + savedToClass + " valueRef$ = null;");
    	wl(writer, 1, "private java.lang.String classId$ = null;");
    	wl(writer, 1, "private java.lang.Long collectionId$ = null;");
    	wl(writer, 1, "private java.lang.String stateId$ = null;");
    	wl(writer, 1);
    }

    /**
     * Opens the try block only; the mapping, class name and get flag do not change the text
     * produced.
     */
    private void tryBlock(ClassMapping classMapping, String savedToClass, PrintWriter writer, boolean get, int outline) {
        wl(writer, outline, "try {");
    }

    /**
     * On a not-found error the generated code shifts the value class and repeats callString. With
     * get=true the repeated call's result is returned, so getters still return a value.
     */
    private void catchBlock(ClassMapping classMapping, String savedToClass, PrintWriter writer, boolean get, int outline, String callString) {
        wl(writer, outline, "} catch(ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException e$) {");
        wl(writer, outline + 1, "shift$ValueClass();");
        wl(writer, outline + 1, (get ? "return " : "") + callString + ";");
        wl(writer, outline, "}");
    }

    /**
     * Builds a getter or setter body that delegates to the loaded instance. Composite-id
     * components use this.id directly, and functional fields fall back to the value manager when
     * the object is missing.
     */
    private void writeProperty(ClassMapping classMapping, String savedToClass, PrintWriter writer, boolean get, Field field, String type) {
        String methodCallString = "";

        if (get) {
            methodCallString = field.getGetterSignature();
        } else {
            // For suffix "Name" and escaped name "name" the setter call is "setName(name)".
            methodCallString = "set" + field.getAsSuffix() + "(" + field.getEscapedName() + ")";
        }

        // Mappings that are themselves composite ids have no instance to load; their accessors
        // read and write the fields of this.id.
        if (classMapping.isCompositeId()) {
            doWriteProperty4KeyField(classMapping, savedToClass, methodCallString, writer, get, field, type);
            return;
        }

        tryBlock(classMapping, savedToClass, writer, get, 2);
        if (field.isFunctional()) {
            tryBlock(classMapping, savedToClass, writer, get, 3);
            // Functional fields use exactly=true and force=false, so the cached instance is reused
            // unless it needs a refresh.
            wl(writer, 4, (get ? "return " : "") + getCallGetExactValueRef(true, false) + "." + methodCallString + ";");
            wl(writer, 3, "} catch(ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException e$) {");
            // When the object is missing, a blank record and a blank Ref are built. For setters
            // the new value is first applied to the record, then the attrfunc function is run:
            // funcMethodExecute for getters, funcMethodValidate for setters.
            wl(writer, 4, classMapping.getCanonicalName() + " rec$ = new " + classMapping.getCanonicalName() + "();");
            String refClass = classMapping.getCanonicalName() + "." + "Ref";
            wl(writer, 4, refClass + " ref$ = new "+refClass+"();");
            if (!get) {
                wl(writer, 4, "rec$." + methodCallString + ";");
            }
            wl(writer, 4, (get ? type+" val$ = (" + type + ")" : "") + Constants.CORE_TYPE_VALMGR + "." + (get ? "funcMethodExecute" : "funcMethodValidate") + "(\"" + field.getMetaAsString("attrfunc") + "\", ref$, rec$);");
            wl(writer, 4, (get ? "return val$;" : "return;"));
            wl(writer, 3, "}");
        } else {
            String methodCallString4Structure = "";
            if (field.isCoreObject() && !field.isFunctional()){
                // Only getter text contains "()", so a getter such as "getOwner()" becomes
                // "getOwner(archiveCondition)" and setter text is left as it is.
                methodCallString4Structure = methodCallString.replace("()", "(archiveCondition)");
            }
            else {
                if (!get && isBlobClob(field)){
                    // Blob and clob setters pass an extra true argument to the instance's setter.
                    methodCallString4Structure =  "set" + field.getAsSuffix() + "(" + field.getEscapedName() + ", true)";
                }
                else{
                    methodCallString4Structure = methodCallString;
                }

            }

            // Plain properties use exactly=false and force=false, so the cached instance is reused
            // unless it needs a refresh.
            wl(writer, 3, (get ? "return " : "") + getCallGetExactValueRef(false, false) + "." + methodCallString4Structure + ";");
        }
        // The retry repeats the plain call text, without the archiveCondition or blob/clob
        // changes.
        catchBlock(classMapping, savedToClass, writer, get, 2, methodCallString);
    }

    /**
     * Getters return an empty value when id is null, otherwise a new value built from the id
     * field. Setters create an IntId if needed and return early when the value is unchanged,
     * meaning equal or both null. Otherwise they update the field and call setId again.
     */
    private void doWriteProperty4KeyField(ClassMapping classMapping, String savedToClass, String propString, PrintWriter writer,
                                          boolean get, Field field, String type) {
        String fieldName = field.getEscapedName();
        if (get) {
            wl(writer, 2, "if (this.id == null) {");
            wl(writer, 3, "return new "+type+"();");
            wl(writer, 2, "}");
            wl(writer, 2, "return new "+type+"(this.id." + fieldName +");");
        } else {
            wl(writer, 2, "if (this.id == null) {");
            wl(writer, 3, "this.setId(new " + savedToClass + "IntId" + "());");
            wl(writer, 2, "}");
            wl(writer, 2,"if ((" + fieldName + "!=null && " + fieldName + ".eq(this.id."+field.getGetterSignature()+").booleanValue()) || (" + fieldName + " == null && this.id." + fieldName + " == null)) {");
            wl(writer, 3, "return;");
            wl(writer, 2, "}");
            wl(writer, 2, "this.id.set" +field.getAsSuffix() + "(" + fieldName + ");");
            wl(writer, 2, "this.setId(this.id);");
        }
    }

    private void writePrimaryKeyProperty(ClassMapping classMapping, String savedToClass, Field field, PrintWriter writer) {
        // A null or empty key is ignored, and so is a key equal to the current id, so setting the
        // same id twice does nothing.
        wl(writer, 2, "if (" + field.getEscapedName()+" == null || "+field.getEscapedName()+".isNull_booleanValue()) return;");
        wl(writer, 2, "if (this.id != null && "+field.getEscapedName()+".eq(this.id).booleanValue()) return;");
        // A pending instance is given the new id and saved; save itself returns early if this
        // reference already has an id.
        wl(writer, 2, "if (this.get$Value() != null) {");
        wl(writer, 3, "this.get$Value().setId("+field.getEscapedName() + ");");
        wl(writer, 3, "this.save();");
        wl(writer, 2, "}");
        // The cache is dropped before switching the id, so the next read loads the object with the
        // new key.
        wl(writer, 2, "remove$ValueRef();");
        wl(writer, 2, "setId(" + field.getEscapedName() + ");");
    }

    /**
     * Generates a getter and setter for each eligible field, plus getJavaName for non-component
     * mappings. For a composite key field it recurses into the component mapping, keeping the same
     * savedToClass, so the key parts get accessors on this Ref.
     */
    public void doFieldAccessors(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer, String savedToClass) {
        final boolean hasQualRT = classMapping.hasQualRT();

        classMapping.getFields().forEach(field -> {
            if (field.isCompositeKey() && ClassMapping.getComponents().containsKey(field.getType()))
                // для кп в нем уже нет полей как таковых, а только одни геттеры к полям-компонентам ключа
                doFieldAccessors(ClassMapping.getComponents().get(field.getType()), class2classmap, writer, savedToClass);
            // Skips fields not generated as properties, class-object fields and composite keys;
            // composite keys were handled by the recursion above.
            if (!field.isGeneratedAsProperty() || isClassObjectField(classMapping, field, true) || field.isCompositeKey())
                return;

            // Access scope comes from field meta and defaults to public; setters use "scope-set"
            // in the same way.
            String getAccessScope = getFieldScope(field, "scope-get", "public");

            String rtType = null;

            if (field.getMeta("field-description") != null) {
                wl(writer, 1, "/** \n" + toJavaDoc(field.getMetaAsString("field-description"), 4) + "     */");
            }

            String trueType = getTrueTypeName(field, class2classmap);
            String typeProperty = null;

            // в RT-режиме геттеров и сеттеров простые типы заменяются RT-типами
            if (configurator.isGetterSetterRTMode() && field.isSimpleType()) {
                // In RT mode a simple field's getter and setter use the RT type mapped from the
                // field's type; rtType being non-null later selects the RT setter branch.
                rtType = DataTypeMapper.convertSimpleMetaType2RTType(trueType);

                typeProperty = rtType;
            } else {
				// Object-valued fields that are not marked "structure" are exposed as the target's
				// Ref type rather than the entity type.
				typeProperty = field.isCoreObject() && !field.getMetaAsBool("structure") ?
						trueType + "." + "Ref" :
						trueType;
			}

            wl(writer, 1, getAccessScope + " " + typeProperty + " " + field.getGetterSignature() + " {");

            // For composite ids an id object that reports itself null also counts as empty.
            String conditionCheckForNullId = !classMapping.isWithCompositeId() ? "this.id == null" : "(this.id == null || this.id.isNull_booleanValue())";

            // An empty reference with no pending value returns a new empty value of the property
            // type, skipped for composite-id components since they read this.id.
            if (!classMapping.isCompositeId()) {
                wl(writer, 2, "if (" + conditionCheckForNullId + " && this.get$Value() == null)");
                wl(writer, 3, "return new " + typeProperty + "();");
            }

            writeProperty(classMapping, savedToClass, writer, true, field, typeProperty);

            wl(writer, 1, "}");
            wl(writer, 1);

            // дополнительно генерируем второй геттер, если тип геттера "is"
            if (field.getGetterType().equals("is")) {
                if (field.getMeta("field-description") != null) {
                    wl(writer, 1, "/** \n" + toJavaDoc(field.getMetaAsString("field-description"), 4) + "     */");
                }
                wl(writer, 1, getAccessScope + " " + typeProperty + " " + field.getGetterSignature2() + " {");
                wl(writer, 2, "return "+ field.getGetterSignature() +";");
                wl(writer, 1, "}");
                wl(writer, 1);
            }

            String setAccessScope = getFieldScope(field, "scope-set", "public");

            if (rtType != null) {
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + rtType + " " + field.getEscapedName() + ") {");

                // As for the getter, the empty-reference guard is omitted for composite-id
                // components, which always have an id to write into.
                if (!classMapping.isCompositeId()) {
                    wl(writer, 2, "if (" + conditionCheckForNullId + " && this.get$Value() == null) ");
                    wl(writer, 3, "return;");
                }

                // Primary key setters switch which object the reference points to instead of
                // writing a field.
                if (field.isPrimaryKey()) {
                    writePrimaryKeyProperty(classMapping, savedToClass, field, writer);
                } else {
                    writeProperty(classMapping, savedToClass, writer, false, field, rtType);
                }

                wl(writer, 1, "}");
                wl(writer, 1);
            } else {
                // The non-RT setter takes the field's true type and always includes the
                // empty-reference guard.
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + trueType + " " + field.getEscapedName() + ") {");
                wl(writer, 2, "if (" + conditionCheckForNullId + " && this.get$Value() == null) return;");
                if (field.isPrimaryKey()) {
                    writePrimaryKeyProperty(classMapping, savedToClass, field, writer);
                } else {
                    writeProperty(classMapping, savedToClass, writer, false, field, trueType);
                }
                wl(writer, 1, "}");
                wl(writer, 1);
            }


            // Object-valued fields get one more setter overload that accepts the target's Ref,
            // using the same guard and delegation.
            if (field.isCoreObject()) {
                // для объектной фичи еще один сетер (воспринимающий ссылку)
                String ref = trueType + "." + "Ref";
                wl(writer, 1, setAccessScope + " void set" + field.getAsSuffix() + "(" + ref + " " + field.getEscapedName() + ") {");
                wl(writer, 2, "if (" + conditionCheckForNullId + " && this.get$Value() == null) return;");
                writeProperty(classMapping, savedToClass, writer, false, field, ref);
                wl(writer, 1, "}");
                wl(writer, 1);
            }
        });


        wl(writer, 1);

        // getJavaName maps a qualifier to a member name. With runtime qualifiers it reads
        // qualsMap, and a subclass falls back to the parent when the key is absent. Without them
        // the name is computed by StringLibrary.makeMemberName.
        if (!classMapping.isCompositeId()) {
            wl(writer, 1, "public java.lang.String getJavaName (java.lang.String qual) {");
        if (hasQualRT) {
            if (classMapping.getSuperClass() != null) {
                wl(writer, 2, "java.lang.String res;");
                wl(writer, 2, "if ((res = qualsMap.get(qual)) == null)");
                    wl(writer, 3, "return super.getJavaName(qual);");
                wl(writer, 2, "else");
                wl(writer, 3, "return res;");
            } else {
                wl(writer, 2, "return qualsMap.get(qual);");
            }
        } else {
            wl(writer, 2, "return StringLibrary.makeMemberName(qual,true,false);");
        }
        wl(writer,1,"}");
        wl(writer,1);
        }
    }
    /**
     * Generates methods only when the mapping has an identifier field. setId(Ref) copies the other
     * reference's id, and toExtId and toIntId convert between the id forms, turning null into an
     * empty id object.
     */
    private void doIdMethods(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        // ищем поле идентификатора
        Optional<Field> identifierField = getIdentifierField(classMapping);

        identifierField.ifPresent(f -> {
            wl(writer, 1, "public void setId(" + classMapping.getGeneratedName() + "." + "Ref" + " ref) {");
            wl(writer, 2, "super.setId(ref.id);");
            wl(writer, 1, "}");
            wl(writer, 1);

            wl(writer, 1, "@Override");
            wl(writer, 1, "public " + savedToClass + "ExtId" + " toExtId(" + savedToClass + "IntId" + " id) {");
            wl(writer, 2, "return id == null ? " + "new " + savedToClass + "ExtId" + "() : id.toExtId();");
            wl(writer, 1, "}");
            wl(writer, 1);

            wl(writer, 1, "@Override");
            wl(writer, 1, "public " + savedToClass + "IntId" + " toIntId(" + savedToClass + "ExtId" + " id) {");
            wl(writer, 2, "return id == null ? " + "new " + savedToClass + "IntId" + "() : id.toIntId();");
            wl(writer, 1, "}");
            wl(writer, 1);
        });

    }

    /**
     * Must be called before render to take effect, since render reads doTable once while
     * generating.
     */
    public void setDoTable(boolean doTable) {
        this.doTable = doTable;
    }

    public boolean isDoTable() {
        return doTable;
    }
}
