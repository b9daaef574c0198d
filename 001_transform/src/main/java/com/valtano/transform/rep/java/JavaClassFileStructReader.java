package com.valtano.transform.rep.java;

import com.valtano.base.AppRuntime;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.ImmutableFieldKeySorter;
import com.thoughtworks.xstream.mapper.ImmutableTypesMapper;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Creates java structs from class files, together with the classes they
 * refer to.
 */
public class JavaClassFileStructReader
{

    static class InputStreamClassLoader extends ClassLoader
    {
        protected JavaImporter _importer;

        InputStreamClassLoader(JavaImporter importer)
        {
            super(importer.getParentClassLoader());
            _importer = importer;
        }

        Class fromInputStream(String name, InputStream is)
        {
            // A class already defined by this loader is returned as it is; defining the same name
            // twice would throw a LinkageError.
            Class cls = findLoadedClass(name);
            if (cls != null) {
                return cls;
            }

            // The whole stream is read into memory before defineClass, because defineClass needs a
            // complete byte array. The 16384 byte buffer only sets the chunk size of each read.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byte[] bytes = new byte[16384];

            while (true) {
                int len;
                try {
                    len = is.read(bytes);
                    if (len < 0) {
                        break;
                    }
                    byteOut.write(bytes, 0, len);
                }
                catch (IOException e) {
                    Util.impossible(e);
                }
            }

            // The stream is closed here even though the constructor also closes it later. Any
            // failure to close is only logged.
            try {
                is.close();
            }
            catch (IOException e) {
                _log.warn("Error closing input stream in finding: " + name, e);
            }

            bytes = byteOut.toByteArray();
            try {
                // A null name lets defineClass take the binary name from the class bytes, so a
                // path that does not match the declared class name still defines a class.
                cls = defineClass(null, bytes, 0, bytes.length);
            }
            catch (UnsupportedClassVersionError ex) {
                ExecutionStatusInternal es = (ExecutionStatusInternal)_importer.getExecutionStatus();
                StatusItemInternal si = (StatusItemInternal)es.addItem(IStatus.ERROR,
                        723, ex);
                si.addDescription(Messages.JavaClassFileStructReader_ClassName,
                        name);
            }
            catch (NoClassDefFoundError ex) {
                ExecutionStatusInternal es = (ExecutionStatusInternal)_importer.getExecutionStatus();
                StatusItemInternal si = es.addItem(IStatus.ERROR,
                        721);
                si.addDescription(
                        Messages.JavaClassFileStructReader_ClassNotFound,
                        ex.getMessage());
                si.addDescription(
                        Messages.JavaClassFileStructReader_FileContaining, name);
            }

            return cls;
        }
    }

    private static final Log _log = LoggerSupport.makeLogger();

    // The names of the annotations that are recognized
    public static final String DESCRIPTION_ANNOTATION = "TdmDescription";

    public static final String ORDER_ANNOTATION = "TdmOrder";

    public static final String TYPE_ANNOTATION = "TdmType";

    // The reader that builds the struct of the current class
    StructReader _structReader;

    protected JavaImporter _importer;

    protected FieldDictionary _fieldDictionary;

    // The class that is currently being processed
    protected Class _currentClass;

    // The struct that the current class maps to
    protected StructNode _currentStruct;

    // The list of classes that need to be processed. As we
    // traverse the class, discovering items that need
    // to be processed, they are added to this list
    protected Queue<Class> _classesToProcess;

    protected XStream _xstream;

    protected ImmutableTypesMapper _immutableTypesMapper;

    protected static final String ARRAY_MAPPER_SUFFIX = "-array";

    // This value is used to know whether the field/method
    // is inherited
    protected static final boolean INHERITED = true;

    /**
     * Constructor: Used when the class is already in the file system
     */
    JavaClassFileStructReader(JavaImporter importer, File inFile)
            throws SAXException, IOException, FileNotFoundException
    {
        this(importer, inFile.getCanonicalPath(), new BufferedInputStream(
                new FileInputStream(inFile)), new InputStreamClassLoader(
                importer));
    }

    /**
     * Processes one class and the classes it refers to.
     * 
     * @param importer the import class
     * @param name the name of the class file to be processed, a trailing
     *        ".class" is removed
     * @param inStream the input stream containing the class data, usually from
     *        a jar or zip. Note that closing this stream does not close the
     *        zip.
     */
    JavaClassFileStructReader(JavaImporter importer, String name,
            InputStream inStream, InputStreamClassLoader classLoader)
            throws SAXException
    {

        _importer = importer;

        _xstream = JavaRepNode.createXStream(0, null, null, null, null);
        _immutableTypesMapper = (ImmutableTypesMapper)_xstream.getMapper().lookupMapperOfType(
            ImmutableTypesMapper.class);

        if (name.endsWith(".class")) {
            name = name.substring(0, name.length() - 6);
        }

        _classesToProcess = new LinkedList<Class>();

        Class cls = null;

        // Try the parent-delegating loader first, so a class already visible through the
        // importer's parent class loader is reused and not defined a second time from the stream.
        try {
            cls = classLoader.loadClass(name.replace('/', '.'));
        }
        catch (ClassNotFoundException e) {
            // The class is not known by the given name, so its bytes are defined from the stream.
            // If that fails too, cls stays null and nothing is processed, though the stream is
            // still closed below.
            cls = classLoader.fromInputStream(name, inStream);
        }
        catch (NoClassDefFoundError e) {
            // There was a class name discrepancy between the
            // jar and the class file
            cls = classLoader.fromInputStream(name, inStream);
        }

        // If we got the class, also include the super classes
        if (cls != null) {
            _classesToProcess.add(cls);

            Class superClass = cls.getSuperclass();
            // Walk up the superclasses until Object, queueing each one so its struct is built too.
            // The walk stops at the first superclass whose methods cannot be resolved, and at any
            // class whose name starts with "java".
            while (superClass != null && superClass != Object.class) {
                // Stop at a super class whose methods can't be read
                try {
                    superClass.getDeclaredMethods();
                }
                catch (Throwable e) {
                    break;
                }

                // Don't load java classes
                if (superClass.getName().startsWith("java")) {
                    break;
                }
                _classesToProcess.add(superClass);
                superClass = superClass.getSuperclass();
            }
        }

        // Now process all the classes
        while (true) {
            // The queue can grow while it is drained, because processElem adds the class of every
            // complex element. The loop ends only when no new classes are found. Classes that
            // already have a struct return early in processClass, which keeps the loop from
            // running forever.
            cls = _classesToProcess.poll();
            if (cls != null) {
                processClass(cls);
            }
            else {
                break;
            }
        }

        try {
            inStream.close();
        }
        catch (IOException e) {
            _log.warn("Error closing input stream in finding: " + name, e);
        }
    }

    protected void handleClassNotFound(Class cls, Throwable ex)
    {

        // We might not be able to load the class or an essential
        // object that the class depends on is not available
        ExecutionStatusInternal es = (ExecutionStatusInternal)_importer.getExecutionStatus();
        StatusItemInternal si = (StatusItemInternal)es.addItem(IStatus.ERROR,
                721, ex);
        si.addDescription(201, null, cls.getName());
    }

    /**
     * Processes the entire class into one struct.
     */
    protected void processClass(Class cls) throws SAXException
    {
        // Interfaces, anonymous classes, primitives and Object
        // are not turned into structs.

        try {
            // These reflection calls can throw when dependent classes are missing. Any Throwable
            // here makes the class be skipped without a status item.
            if (cls.isInterface() || cls.isAnonymousClass()
                    || cls.isPrimitive() || cls == Object.class) {
                return;
            }
        }
        catch (Throwable e) {
            return;
        }

        // Immutable builtin types do not need to be processed
        if (_immutableTypesMapper.isImmutableValueType(cls)) {
            return;
        }

        // Check on whether we already have a class for
        // this one
        if (_importer.getStructFromClass(cls) != null) {
            return;
        }

        _importer._pm.subTask(NLS.bind(
                Messages.JavaClassFileStructReader_ReadingClass, cls.getName()));

        // Structure the one root element for this class, named by the class's full name, the
        // name the Java representation's XStream knows it by
        String xmlName = cls.getName();

        try {
            // This throws if the class refers to classes that
            // can't be loaded
            cls.getDeclaredMethods();

            _currentClass = cls;

            if (_log.isDebugEnabled()) {
                _log.debug("processClass: " + cls);
            }
            AppRuntime runtime = _importer.getEditorApi().getRuntime();
            IProject project = _importer.getContainerResource().getProject();

            // The struct is created and mapped to the class before its elements are processed. A
            // field that refers back to this class then finds the existing struct and is not
            // processed again.
            _currentStruct = _importer.createJavaStruct(cls.getName(), false);
            _importer.mapStructToClass(_currentClass, _currentStruct);
            _importer.addProcessedNative(new JavaImporter.ClassHolder(_currentClass));

            _structReader = new StructReader(_currentStruct, project, runtime);

            // The top level element for this class
            ElemNode elemNode = emitClassStartElem(xmlName, cls, null, null,
                    null);

            if (cls != Object.class) {

                // Simply process the fields with no regard to superclasses or
                // subclasses.
                // Or the bean introspection
                List<Class> classList = new ArrayList<Class>();
                classList.add(cls);
                // The list only ever holds cls, so this loop runs once. The elementsAre setting
                // picks bean properties (1) or fields (2); any other value is treated as
                // impossible.
                for (int i = classList.size() - 1; i >= 0; i--) {
                    Class localCls = classList.get(i);
                    switch (_importer.getElementsAre()) {
                    case 1:
                        processClassBeans(localCls, elemNode);
                        break;
                    case 2:
                        processClassFields(localCls, elemNode);
                        break;
                    default:
                        Util.impossible("Invalid elementsAre: "
                                + _importer.getElementsAre());
                    }
                }
            }
        }
        // Catch the exception from getDeclaredMethods() and
        // various missing class messages
        catch (NoClassDefFoundError ex) {
            // When a class cannot be loaded, the end element is never emitted and a status item is
            // recorded. The struct may already exist in a partial state at this point.
            handleClassNotFound(cls, ex);
            return;

        }
        catch (TypeNotPresentException ex) {
            handleClassNotFound(cls, ex);
            return;
        }

        // This closes the root element opened by emitClassStartElem, using the same xmlName.
        _structReader.endElement("", xmlName, "");
        if (_log.isDebugEnabled()) {
            _log.debug("processClass: saved: "
                    + _currentStruct.getResource().getFullPath());
        }
    }

    /**
     * Converts an interface class to the appropriate collection class instance
     * we know about (such as HashMap)
     */
    protected Class collectionClassConverter(Class ifClass)
    {

        // This covers most occurances
        if (List.class.isAssignableFrom(ifClass)) {
            return ArrayList.class;
        }

        if (Map.class.isAssignableFrom(ifClass)) {
            return HashMap.class;
        }

        if (Set.class.isAssignableFrom(ifClass)) {
            return HashSet.class;
        }

        // Only List, Map and Set subtypes are converted. For anything else a status item is added
        // and null is returned, and callers then pass that null on as the element class.
        ExecutionStatusImpl es = (ExecutionStatusImpl)_importer.getExecutionStatus();
        StatusItemInternal si = es.addItem(IStatus.ERROR,
                724);
        si.addDescription(Messages.JavaClassFileStructReader_Class,
                              ifClass);
        return null;
    }

    /**
     * Emits a struct element
     * 
     * @param keyClass will be null if cls is not a map
     * @param valueClass will be null if cls is not a map
     * @param collectionClass the collection class if the element is a
     *        collection, otherwise null
     * @return the ElemNode that is created, may be used to add child elements
     */
    protected ElemNode emitClassStartElem(String xmlName, Class cls,
            Class keyClass, Class valueClass, Class collectionClass)
            throws SAXException
    {

        // Class attributes are added for non-immutable types and for any collection element, even
        // one whose element type is immutable, such as a List of String. Object is always excluded
        // from this.
        boolean needClassAttributes = !_immutableTypesMapper
                .isImmutableValueType(cls)
                || collectionClass != null;

        if (cls == Object.class) {
            needClassAttributes = false;
        }

        _structReader.startElement("", xmlName, "", XmlUtils.EMPTY_ATTR);
        ElemNode elemNode = (ElemNode)_structReader.getCurrentNode();

        // Java primitives are not allowed to be null
        if (!cls.isPrimitive()) {
            elemNode.setNullable(true);
        }

        if (cls == Object.class) {
            // At the top level, object represents anything
            elemNode.setDataType(Types.NONE);
            // Will allow complex types to be filled into it
            elemNode.setGroupType(1);
        }

        if (needClassAttributes) {
            _importer.setupAttributes(elemNode, cls.getName(), keyClass,
                    valueClass, collectionClass);
            // Anything with attributes is nullable
            elemNode.setNullable(true);
        }

        return elemNode;
    }

    /**
     * Gets the appropriate annotation from the given list. Picks out the
     * "value=" items.
     */
    protected String getAnnotation(Annotation[] annotations,
            String annotationName)
    {
        // The value is parsed from the annotation's toString(), which takes the form
        // "...TdmOrder(value=5)", or "...TdmOrder(5)" on newer runtimes. The text after "(value="
        // (or the name and "(") up to the final character is returned, without quotes, so this
        // gives "5". This depends on the annotation having a single value member, and on the
        // format of toString().
        String lookFor = annotationName + "(value=";

        if (annotations == null) {
            return null;
        }

        for (Annotation annotation : annotations) {

            // Matching is done on the end of the type name, so an annotation of the same simple
            // name in any package is recognized.
            if (annotation.annotationType().getName().endsWith(annotationName)) {
                // The value is taken from the toString() of the annotation
                String anString = annotation.toString();
                int start = anString.indexOf(lookFor);
                if (start < 0) {
                    lookFor = annotationName + "(";
                    start = anString.indexOf(lookFor);
                }
                start += lookFor.length();
                String value = anString.substring(start, anString.length() - 1);
                // Newer runtimes put a string value in quotes
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }

        }
        return null;
    }

    /**
     * Processes an individual class making elements for the fields. Handles
     * inheritance by simply finding all fields up the inheritance hierarchy and
     * processing them at the leaf node
     */
    protected void processClassFields(Class cls, ElemNode classElemNode)
            throws SAXException
    {

        // A fresh dictionary is created for each class. fieldsFor also returns inherited fields,
        // so the check against the declaring class marks them as inherited.
        _fieldDictionary = new FieldDictionary(new ImmutableFieldKeySorter());

        for (Iterator iterator = _fieldDictionary.fieldsFor(cls); iterator
                .hasNext();) {
            Field field = (Field)iterator.next();

            // Throw out fields we can't use
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Check for transcient fields
            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }

            // We may have excluded fields that are deprecated
            if (!_importer.isImportDeprecated()
                    && field.isAnnotationPresent(Deprecated.class)) {
                continue;
            }

            String propName = field.getName();
            // Converts the java name to an XML compatible name
            String xmlName = XmlUtils.toXMLName(propName);
            Class paramClass = field.getType();
            processElem(xmlName, paramClass, cls, field.getGenericType(),
                    field.getDeclaringClass() != cls, field.getAnnotations());
        }
    }

    /**
     * Adds a method to the class method map
     */
    protected void addMethod(Map<Integer, Method> methodMap, int i, Method method)
    {

        // We may have excluded methods that are deprecated
        if (!_importer.isImportDeprecated()
                && method.isAnnotationPresent(Deprecated.class)) {
            return;
        }

        // Get the annotation for order if specified.
        // Otherwise just add it in the order that is was found
        int order = i;
        String orderStr = getAnnotation(method.getAnnotations(),
                ORDER_ANNOTATION);
        if (orderStr != null) {
            // If the order annotation is not an integer, NumberFormatException is thrown. A
            // method whose order is already taken is placed at the next free order.
            order = Integer.parseInt(orderStr);
        }
        while (methodMap.containsKey(order)) {
            order++;
        }
        methodMap.put(new Integer(order), method);
    }

    /**
     * Processes an individual class making elements for the bean properties.
     */
    protected void processClassBeans(Class cls, ElemNode classElemNode)
            throws SAXException
    {

        // Get all the properties used for serialization
        PropertyDescriptor[] propertyDescriptors = JavaRepNode.getSerializableProperties(cls);

        // Add methods that we can use using this order map so that we process
        // them in the order that we guarantee to the user.
        // If a property has a setter, the setter is used, otherwise the getter.
        Map<Integer, Method> methodMap = new HashMap<Integer, Method>();

        // The index i is the default order. Setters need exactly one parameter and getters need
        // none; other signatures are dropped without notice.
        for (int i = 0; i < propertyDescriptors.length; i++) {
            // Method we use to retrieve the value
            if (propertyDescriptors[i].getWriteMethod() != null) {
                // Use the setter method. This has the parameter list
                Method method = propertyDescriptors[i].getWriteMethod();
                Class[] params = method.getParameterTypes();
                if (params.length == 1) {
                    // We may have excluded fields that are deprecated
                    if (!_importer.isImportDeprecated()
                            && propertyDescriptors[i].getReadMethod() != null
                            && propertyDescriptors[i].getReadMethod()
                                    .isAnnotationPresent(Deprecated.class)) {
                        continue;
                    }
                    addMethod(methodMap, i, method);
                }
            }
            else if (propertyDescriptors[i].getReadMethod() != null) {
                Method method = propertyDescriptors[i].getReadMethod();
                Class[] params = method.getParameterTypes();
                if (params.length == 0) {
                    addMethod(methodMap, i, method);
                }
            }
        }

        // Save all the keys in order - use Collections class to sort them
        List<Integer> keys = new ArrayList<Integer>();
        keys.addAll(methodMap.keySet());
        // Sorting the integer keys gives the element order: annotated orders mixed with the
        // positions of the descriptors.
        Collections.sort(keys);

        for (Integer key : keys) {
            Method method = methodMap.get(key);

            Class paramClass;
            Type genType;
            String propName;
            try {
                // The property name comes from the method name by removing "set", "get" or "is". A
                // read method with another prefix would have its first two characters cut.
                if (method.getName().startsWith("set")) {
                    paramClass = method.getParameterTypes()[0];
                    genType = method.getGenericParameterTypes()[0];
                    propName = method.getName().substring(3);
                }
                else {
                    paramClass = method.getReturnType();
                    genType = method.getGenericReturnType();
                    // "get", otherwise "is"
                    if (method.getName().startsWith("get")) {
                        propName = method.getName().substring(3);
                    }
                    else {
                        propName = method.getName().substring(2);
                    }
                }

                // Converts the java name to an XML compatible name
                String xmlName = XmlUtils.toXMLName(propName);
                processElem(xmlName, paramClass, cls, genType,
                        method.getDeclaringClass() != cls,
                        method.getAnnotations());
            }
            catch (TypeNotPresentException ex) {
                // We might not be able to load the class or an essential
                // object that the class depends on is not available
                ExecutionStatusInternal es = (ExecutionStatusInternal)_importer
                        .getExecutionStatus();
                StatusItemInternal si = (StatusItemInternal)es.addItem(IStatus.ERROR,
                        721, ex);
                String message = ex.getMessage();
                if (ex.getCause() != null) {
                    message = ex.getCause().getMessage();
                }
                si.addDescription(201, null, message);
            }
        }
    }

    /**
     * Creates an element and processes it
     * 
     * @param paramClass class to be processed (unless it is a java base type)
     * @param enclosingClass the class of the enclosing parent
     * @param genericType if the class is a collection, this is the generic type
     * @param inherited a boolean value that indicates if the field/method is
     *        inherited. If the field/method is inherited, the hookup will be
     *        processed after the entire class hierarchy is processed
     */
    protected void processElem(String xmlName, Class paramClass,
            Class enclosingClass, Type genericType, boolean inherited,
            Annotation[] annotations) throws SAXException
    {

        if (_log.isDebugEnabled()) {
            _log.debug("processElem: " + xmlName + " paramClass: "
                    + paramClass + " genType: " + genericType);
        }

        boolean isLoop = false;
        Class collectionClass = null;
        Class keyClass = null;
        Class valueClass = null;

        // This indicates whether or not we have enough information to define
        // this element
        boolean hasType = false;
        // A Collection with exactly one concrete type argument becomes a repeating element of that
        // argument's type. Raw collections and wildcard or type-variable arguments leave hasType
        // false.
        if (Collection.class.isAssignableFrom(paramClass)) {
            isLoop = true;
            if (genericType instanceof ParameterizedType) {
                Type[] actualTypes = ((ParameterizedType)genericType)
                        .getActualTypeArguments();
                if (_log.isDebugEnabled()) {
                    _log.debug("processElem: actualTypes: "
                            + Util.arrayToString(actualTypes));
                }
                if (actualTypes.length == 1
                        && actualTypes[0] instanceof Class) {
                    collectionClass = paramClass;
                    paramClass = (Class)actualTypes[0];
                    hasType = true;
                }
            }
        }
        else if (Map.class.isAssignableFrom(paramClass)) {
            isLoop = true;
            if (genericType instanceof ParameterizedType) {
                Type[] actualTypes = ((ParameterizedType)genericType)
                        .getActualTypeArguments();
                if (_log.isDebugEnabled()) {
                    _log.debug("processElem: actualTypes: "
                            + Util.arrayToString(actualTypes));
                }
                if (actualTypes.length == 2 && actualTypes[0] instanceof Class
                        && actualTypes[1] instanceof Class) {

                    // A Map is replaced by a concrete map class, for example Map<String,Integer>
                    // becomes HashMap with key String and value Integer. An unsupported interface
                    // results in null here.
                    paramClass = collectionClassConverter(paramClass);
                    keyClass = (Class)actualTypes[0];
                    valueClass = (Class)actualTypes[1];

                    hasType = true;
                }
            }
        }
        else if (paramClass == Calendar.class) {
            // We can't create a struct for "Calendar"
            // so switch it to GregorianCalendar
            paramClass = GregorianCalendar.class;
            hasType = true;
        }
        else {
            hasType = true;
        }

        // A missing type is only reported. The element is still emitted with the raw collection or
        // map class.
        if (!hasType) {
            ExecutionStatusImpl es = ((ExecutionStatusImpl) _importer.getExecutionStatus());
            StatusItemInternal si = es.addItem(IStatus.ERROR,
                    720);
            si.addDescription(Messages.JavaClassFileStructReader_Class,
                    enclosingClass.getName());
            si.addDescription(Messages.JavaClassFileStructReader_Element, xmlName);
            si.addDescription(Messages.JavaClassFileStructReader_Type,
                              paramClass);
        }

        ElemNode elemNode = emitClassStartElem(xmlName, paramClass, keyClass,
                valueClass, collectionClass);

        // Elements are optional
        elemNode.setOccurMinTimes(0);

        // The description annotation is used as the description for
        // the element
        String description = getAnnotation(annotations, DESCRIPTION_ANNOTATION);
        if (description != null) {
            elemNode.setDescription(description);
        }

        // Collections, maps and arrays are unbounded, so -1 is used as the max-occurs value.
        if (isLoop || paramClass.isArray()) {
            elemNode.setOccurMaxTimes(-1);
        }

        // Arrays are typed by their component, so an int[] field becomes a repeating int element.
        if (paramClass.isArray()) {
            // Need to get the component type
            paramClass = paramClass.getComponentType();
        }

        boolean nullable = false;
        // Boxed Number, Boolean and Character keep nullable false here, but emitClassStartElem has
        // already marked every non-primitive element as nullable.
        if (paramClass.isPrimitive()) {
            elemNode.setDataType(Types.javaClassToType(paramClass));
        }
        else if (Number.class.isAssignableFrom(paramClass)
                || Boolean.class.isAssignableFrom(paramClass)
                || String.class.isAssignableFrom(paramClass)
                || Date.class.isAssignableFrom(paramClass)
                || java.sql.Date.class.isAssignableFrom(paramClass)
                || Time.class.isAssignableFrom(paramClass)
                || Timestamp.class.isAssignableFrom(paramClass)
                || Calendar.class.isAssignableFrom(paramClass)
                || BigDecimal.class.isAssignableFrom(paramClass)
                || Character.class.isAssignableFrom(paramClass)) {

            // The equivalent primitive doesn't work for class comparison,
            // so just set these to the
            // same as primitive
            elemNode.setDataType(Types.javaClassToType(paramClass));

            // These have null values where primitives
            // cannot contain null values
            if (String.class.isAssignableFrom(paramClass)
                    || Date.class.isAssignableFrom(paramClass)
                    || java.sql.Date.class.isAssignableFrom(paramClass)
                    || Time.class.isAssignableFrom(paramClass)
                    || Timestamp.class.isAssignableFrom(paramClass)
                    || Calendar.class.isAssignableFrom(paramClass)
                    || BigDecimal.class.isAssignableFrom(paramClass)) {
                nullable = true;
            }
        }
        else if (paramClass.isEnum()) {

            nullable = true;
            elemNode.setDataType(Types.STRING);

            // The enum constants are the choices of the element
            elemNode.setOccurMinTimes(1);
            for (Object constant : paramClass.getEnumConstants()) {
                String enumName = constant.toString();
                _structReader.startElement("", enumName, "",
                        XmlUtils.EMPTY_ATTR);
                ElemNode enumElem = (ElemNode)_structReader.getCurrentNode();
                enumElem.setElemType(ElemNode.ELEM_VALUE);
                _structReader.endElement("", enumName, "");
            }
        }
        else if (Map.class.isAssignableFrom(paramClass) && hasType) {
            nullable = true;
            // Key and value will be hooked up later if necessary
            processElem("key", keyClass, enclosingClass, null, false, null);
            processElem("value", valueClass, enclosingClass, null, false, null);
        }
        else {
            nullable = true;
            // This element is necessarily a description
            elemNode.setGroupType(1);
            // Mark the element so it is hooked up to the struct of
            // its class later; this also records whether the field
            // is inherited
            _importer.addElemToHookUp(elemNode, new JavaImporter.ClassHolder(paramClass),
                    new JavaImporter.ClassHolder(enclosingClass), inherited);

            // The element's class is queued, which widens the import to every class that can be
            // reached through the fields or properties.
            _classesToProcess.add(paramClass);
        }

        // Check for annotations, primitives keep their own type
        if (!paramClass.isPrimitive()) {
            // The type annotation overrides the computed data type with a raw integer. A value
            // that is not numeric throws NumberFormatException.
            String typeStr = getAnnotation(annotations, TYPE_ANNOTATION);
            if (typeStr != null) {
                // Override whatever type that was put on this element
                elemNode.setDataType(Integer.parseInt(typeStr));
            }
        }

        if (nullable) {
            elemNode.setNullable(true);
        }
        _structReader.endElement("", xmlName, "");
    }

}
