/*
 * Represents a Java object structure in the transform model and builds the XStream instances that
 * read and write such objects. buildSpecialHandlingList walks runtime element nodes, loads the
 * named classes through the context class loader, and records implicit collections, choices, flat
 * subclasses and forced root names as SpecialHandlingInfo entries. createXStream turns that list
 * into an XStream with the mapper chain from setupMappers, its registered converters with attached
 * choice and flat-subclass field converters, and implicit collection mappings. The elementsAre
 * mode (bean properties or declared fields) decides both the converter set and how
 * getDefinedInTypes finds the class that declares an element. Lookup failures are added to the
 * execution status, and the methods then return null or empty class arrays.
 */
package com.valtano.transform.rep.java;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.expr.ExprNode;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.valtano.transform.external.xstream.converters.FieldConverter;
import com.valtano.transform.external.xstream.converters.SupportsFieldConverter;
import com.thoughtworks.xstream.converters.extended.ISO8601DateConverter;
import com.thoughtworks.xstream.converters.extended.ISO8601GregorianCalendarConverter;
import com.thoughtworks.xstream.converters.javabean.BeanProvider;
import com.thoughtworks.xstream.converters.javabean.JavaBeanConverter;
import com.thoughtworks.xstream.converters.javabean.PropertyDictionary;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.valtano.transform.external.xstream.core.ConversionExceptionHandler;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.core.DefaultConverterLookup;
import com.thoughtworks.xstream.core.util.PrioritizedList;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.mapper.AnnotationMapper;
import com.thoughtworks.xstream.mapper.CachingMapper;
import com.thoughtworks.xstream.mapper.DefaultImplementationsMapper;
import com.thoughtworks.xstream.mapper.DefaultMapper;
import com.thoughtworks.xstream.mapper.EnumMapper;
import com.thoughtworks.xstream.mapper.ImmutableTypesMapper;
import com.thoughtworks.xstream.mapper.ImplicitCollectionMapper;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.OuterClassMapper;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.functions.ChoiceNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.ExecutionStatus;

/**
 * Model node for a Java representation; most of its logic is static helpers that the runtime uses
 * to configure XStream for one set of element nodes.
 */
public class JavaRepNode extends RepNode {

  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Namespace identifier for the Java representation.
   */
  public static final String REP_NAMESPACE_JAVA = "urn:valtano:rep:java";

  /**
   * Mode in which elements map to JavaBean properties; setupConverters then registers the bean
   * converter and getDefinedInTypes matches read methods by XML name.
   */
  public static final int ELEMENTS_BEANS = 1;

  /**
   * Mode in which elements map to declared fields, matched by exact field name through the class
   * hierarchy.
   */
  public static final int ELEMENTS_FIELDS = 2;

  /**
   * Import modes for the struct path built from a class name; see getStructPathFromClassName.
   */
  public static final int IMPORT_FLAT = 1;

  public static final int IMPORT_QUALIFIED = 2;

  public static final int IMPORT_QUALIFIED_AS_FOLDERS = 3;

  /**
   * One of the IMPORT_ constants; kept on the node rather than in the runtime, and written and
   * read by doExport and doImportProperties.
   */
  private int _importedStructs;

  /**
   * The same object as the inherited _runtime, held with its concrete type so elementsAre can be
   * stored in it.
   */
  protected JavaRepRuntimeImpl _javaRuntime;

  /**
   * Clears the flag that makes findClass fail on purpose, so one test's setting does not carry
   * into the next.
   */
  public static void resetTest() {
    _testThrowClassNotFound = false;
  }

  @Override
  public boolean isSupportsHighlighting() {
    return false;
  }

  /**
   * Creates the runtime first, because setElementsAre writes straight into it; both modes then
   * start from the JavaImporter defaults.
   */
  public JavaRepNode(BaseTypeNode parent) {
    super(parent);
    _runtime = _javaRuntime = new JavaRepRuntimeImpl(parent.findType(695));
    _runtime.setName(getName());
    setElementsAre(JavaImporter.getDefaultElementsAre());
    setImportedStructs(JavaImporter.getDefaultImportedStructs());
  }

  public void setElementsAre(int elementsAre) {
    _javaRuntime.setElementsAre(elementsAre);
  }

  public int getElementsAre() {
    return _javaRuntime.getElementsAre();
  }

  public void setImportedStructs(int value) {
    _importedStructs = value;
  }

  public int getImportedStructs() {
    return _importedStructs;
  }

  /**
   * Maps a qualified class name to a struct path: for "a.b.Car", IMPORT_FLAT gives "Car",
   * IMPORT_QUALIFIED gives "a.b.Car" and IMPORT_QUALIFIED_AS_FOLDERS gives "a/b/Car". With no dot,
   * flat mode returns the whole name because lastIndexOf gives -1 and the substring starts at 0.
   */
  public static String getStructPathFromClassName(int importedStructs,
    String claszz) {
    switch (importedStructs) {
    case IMPORT_FLAT:
      return claszz.substring(claszz.lastIndexOf(".") + 1);
    case IMPORT_QUALIFIED:
      return claszz;
    case IMPORT_QUALIFIED_AS_FOLDERS:
      return claszz.replace('.', '/');
    default:
      // Any other mode value is reported through Util.impossible, and null is then returned.
      Util.impossible("Invalid getImportedStructs() value: " + importedStructs);
      return null;
    }
  }

  /**
   * Returns the part after the last dot, so "a.b.Car" gives "Car" and "Car" is returned unchanged.
   */
  public static String getShortClassName(String name) {
    int lastDot = name.lastIndexOf('.');
    if (lastDot == -1) {
      return name;
    }
    else {
      return name.substring(lastDot + 1);
    }
  }

  // Xstream specific

  private static final PropertyDictionary PROPERTY_DICTIONARY = new PropertyDictionary();

  /**
   * @return the bean properties of the class that XStream's bean converter writes (those with a
   *         getter and a setter), in XStream's order
   */
  public static PropertyDescriptor[] getSerializableProperties(Class cls) {
    // One dictionary is shared by every call, so the property lookup is not rebuilt per call.
    List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
    for (Iterator it = PROPERTY_DICTIONARY.propertiesFor(cls); it.hasNext();) {
      PropertyDescriptor pd = (PropertyDescriptor)it.next();
      // Read-only and write-only properties are dropped, since the bean converter could not both
      // write and read them back.
      if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
        properties.add(pd);
      }
    }
    return properties.toArray(new PropertyDescriptor[properties.size()]);
  }

  /**
   * Builds the XStream mapper chain from the inside out: each wrapper delegates to the one it
   * wraps, so the last wrapper created sees each lookup first. The converter lookup must also be a
   * ConverterRegistry, because the annotation mapper registers converters found in annotations.
   */
  public static Mapper setupMappers(JVM jvm, ConverterLookup converterLookup,
    ReflectionProvider reflectionProvider,
    ClassLoaderReference classLoaderReference) {
    DefaultMapper dm = new DefaultMapper(classLoaderReference);
    Mapper mapper = dm;
    mapper = new ImplicitCollectionMapper(mapper, reflectionProvider);
    mapper = new OuterClassMapper(mapper);
    mapper = new DefaultImplementationsMapper(mapper);
    mapper = new EnumMapper(mapper);
    mapper = new ImmutableTypesMapper(mapper);
    mapper = new AnnotationMapper(mapper, (ConverterRegistry)converterLookup,
        converterLookup, classLoaderReference, reflectionProvider);
    // Caches the results of the inner mappers, so the mappers below it are not repeated for the
    // same lookup.
    mapper = new CachingMapper(mapper);
    // Outermost mapper, so it can be looked up to force the root name
    mapper = new OaklandXmlFriendlyMapper(mapper);
    return mapper;
  }

  /**
   * One unit of special XStream handling found on an element. The fields used depend on _type:
   * implicit collections use owner types, item type and element name; choice and flat subclass
   * entries use owner types, element name, element node and, for map owners, a qualifier;
   * force-root entries use only the root name.
   */
  public static class SpecialHandlingInfo {

    public static int SPECIAL_IMPLICIT_COLLECTION = 1;

    public static int SPECIAL_CHOICE = 2;

    public static int SPECIAL_FLAT_SUBCLASS = 3;

    public static int SPECIAL_FORCE_ROOT = 4;

    /**
     * One of the SPECIAL_ constants above.
     */
    int _type;

    /**
     * Classes that own the element; may be empty when the owner class could not be found.
     */
    Class[] _ownerTypes;

    /**
     * Class of the collection items; null when the element has no usable class attribute.
     */
    Class _itemType;

    String _elemName;

    /**
     * Set only when the owner is a Map, to the name of the child element while _elemName holds the
     * parent's name.
     */
    String _qualifier;

    RuntimeElemNode _elemNode;

    /**
     * Root element name to force on the mapper; set only for SPECIAL_FORCE_ROOT.
     */
    String _forceRootName;

    @Override
    public String toString() {
      return "Type: " + _type + " Owner: " + Util.arrayToString(_ownerTypes)
          + " item: " + _itemType + " elem: " + _elemName + " qual: "
          + _qualifier;
    }

  }

  /**
   * Loads the class without running its static initializers; for an array class name such as
   * "[La.b.Car;" it returns the component class. A missing class is recorded as error 1300, and
   * null is returned.
   */
  protected static Class classFromString(String className,
    RuntimeElemNode elemNode, ExecutionStatusInternal es) {
    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Class cls = Class.forName(className, false, cl);
      if (cls.isArray()) {
        cls = cls.getComponentType();
      }
      return cls;
    }
    catch (ClassNotFoundException e) {
      StatusItemImpl si = (StatusItemImpl)es.addItem(IStatus.ERROR, 1300, e);
      si.setText(NLS.bind(Messages.JavaRepNode_classNotFound,
          new Object[] { elemNode.getFullIdentifyingPath(),
              elemNode.getStructUserName() }));
      return null;
    }
  }

  /**
   * Returns null when the class attribute has no choice expression, and an empty array when a
   * choice value is not a constant or its class cannot be loaded, so callers never get a partly
   * filled array.
   */
  protected static Class[] getFlatSubclasses(RuntimeElemNode elemNode,
    RuntimeElemNode parentElem, RuntimeElemNode parentClassAttr,
    ExecutionStatusInternal es) {

    // This is a flattened subclass
    // In order to find out the actual classes we look at
    // the value expression for the parent class elem

    ExprNode valueExpr = parentClassAttr.getExpr(6);

    if (valueExpr == null || !(valueExpr.getFunc() instanceof ChoiceNode)) {
      return null;
    }

    // A list of classes corresponding to each choice
    int argCount = valueExpr.getArgCount(null);
    // One slot per choice argument, in choice order.
    Class[] classes = new Class[argCount];

    for (int i = 0; i < argCount; i++) {
      // Get the arg that corresponds to each choice (skip the choice expr)
      ExprNode choiceValueExpr = (ExprNode)valueExpr.getArgValue(i, null);
      // Now skip the choice expr for the value
      ExprNode classArg = (ExprNode)choiceValueExpr.getArgValue(1, null);
      // Now get the expr for the value that must be a constant
      // e.g. automobile
      classArg = (ExprNode)classArg.getArgValue(0, null);
      if (!(classArg.getFunc() instanceof ConstNode)) {
        StatusItemImpl si = es.addItem(IStatus.ERROR, 1305);
        si.addNode(parentElem);
        si.addDescription(
            NLS.bind(Messages.JavaRepNode_ExpectedConstant, "Constant",
                "ChoiceValue"),
            "class");
        // Returns an empty array instead of the classes found so far, so a single bad choice
        // leaves no owner classes at all.
        return new Class[0];
      }

      ConstNode constNode = (ConstNode)classArg.getFunc();
      Class cls = classFromString(constNode.getValue(), elemNode, es);
      if (cls == null) {
        return new Class[0];
      }
      classes[i] = cls;
    }

    return classes;
  }

  /**
   * Finds the Java class or classes owning elemNode from a "class" attribute on the parent or,
   * when the parent has none, on the grandparent. A default value on that attribute gives exactly
   * one class; otherwise the attribute's choice expression gives one class per flat subclass. On
   * every failure an error is recorded and an empty array is returned, so callers can index into
   * the result only after checking its length.
   */
  protected static Class[] getParentClass(RuntimeElemNode elemNode,
    ExecutionStatusInternal es) {

    RuntimeElemNode parentElem = (RuntimeElemNode)elemNode.getParentBaseNode();

    if (parentElem == null) {
      // We better find a parent, otherwise we don't know the necessary
      // class
      StatusItemImpl si = es.addItem(IStatus.ERROR, 1305);
      si.addNode(elemNode);
      si.addDescription(Messages.JavaRepNode_NoParentElement, "");
      return new Class[0];
    }

    // For a grandparent match, parentElem is reassigned below, so later errors and
    // getFlatSubclasses refer to the grandparent.
    RuntimeElemNode parentClassAttr = parentElem.getAttribute("class");

    // Try the grandparent
    if (parentClassAttr == null) {
      parentElem = (RuntimeElemNode)parentElem.getParentBaseNode();
      if (parentElem == null) {
        // We better find a parent, otherwise we don't know the necessary
        // class
        StatusItemImpl si = es.addItem(IStatus.ERROR, 1305);
        si.addNode(elemNode);
        si.addDescription(Messages.JavaRepNode_NoParentElement, "");
        return new Class[0];
      }
      parentClassAttr = parentElem.getAttribute("class");
      if (parentClassAttr == null) {
        // We better find a parent, otherwise we don't know the necessary
        // class
        StatusItemImpl si = es.addItem(IStatus.ERROR, 1305);
        si.addNode(parentElem);
        si.addDescription("Attribute", "class");
        return new Class[0];
      }
    }

    // A fixed class name on the attribute takes precedence over any choice expression.
    if (parentClassAttr.getDefaultValue() != null) {
      // Found it
      Class cls = classFromString(parentClassAttr.getDefaultValue(), elemNode,
          es);
      if (cls != null) {
        return new Class[] { cls };
      }
      return new Class[0];
    }

    Class[] retClasses = getFlatSubclasses(elemNode, parentElem,
        parentClassAttr, es);
    if (retClasses != null) {
      return retClasses;
    }
    // Should not get here
    StatusItemImpl si = es.addItem(IStatus.ERROR, 1305);
    si.addNode(parentElem);
    si.addDescription(Messages.JavaRepNode_EmptyDefaultValue, "class");
    return new Class[0];
  }

  /**
   * Like classFromString, but failures are marked transient and carry a "when processing" prefix;
   * any other Throwable during loading, such as a failing class initializer, is recorded as error
   * 306 with the class name.
   */
  private static Class findClass(String className, RuntimeElemNode elemNode,
    ExecutionStatusInternal es) {
    try {
      Class cls = Class.forName(className, false, Thread.currentThread()
          .getContextClassLoader());
      // We get the component type of the class for arrays
      if (cls.isArray()) {
        return cls.getComponentType();
      }
      // Test hook that simulates a missing class after a successful load.
      if (_testThrowClassNotFound) {
        throw new ClassNotFoundException("test");
      }
      return cls;
    }
    catch (ClassNotFoundException e) {
      StatusItemImpl si = (StatusItemImpl)es.addItem(IStatus.ERROR, 1300, e);
      si.setText(
          NLS.bind(Messages.JavaRepNode_whenProcessing,
              new Object[] { elemNode.getFullIdentifyingPath(),
                  elemNode.getStructUserName() })
              + " " + Messages.JavaRepNode_classNotFound);
      si.setTransient(true);
    }
    catch (Throwable t) {
      StatusItemImpl si = (StatusItemImpl)es.addItem(IStatus.ERROR, 306, t);
      si.setText(NLS.bind(Messages.JavaRepNode_whenProcessing,
          new Object[] { elemNode.getFullIdentifyingPath(),
              elemNode.getStructUserName() }));
      si.addDescription(Messages.JavaRepNode_className, className);
      si.setTransient(true);
    }

    // The failure has been recorded in the execution status
    return null;
  }

  /**
   * Appends to specialHandlingList the entries one element needs: an implicit collection when it
   * has a collectionClass default, a forced root name when it is a flat-subclass root at the
   * document root, and a choice or flat-subclass entry when it is a non-root choice group (group
   * type 2) or flat-subclass root. One element can add more than one entry.
   */
  public static void buildSpecialHandlingList(List specialHandlingList,
    RuntimeElemNode elemNode, ExecutionStatusInternal es) {

    // XSTREAM specific
    // This element has a collectionClass specified
    // it also might need an implicit collection,
    // if the collectionClass has a recognized super class.

    Class itemType = null;

    // Item class is only necessary if we are using implicit collections
    RuntimeElemNode collectionAttr = elemNode.getAttribute("collectionClass");
    RuntimeElemNode classAttr = elemNode.getAttribute("class");

    String className = null;
    // Class names starting with "[" are JVM array descriptors and are not used as item types, so
    // itemType stays null.
    if (classAttr == null || (className = classAttr.getDefaultValue()) == null
        || className.startsWith("[")) {
      // don't use non class fields
    }
    else {
      itemType = findClass(classAttr.getDefaultValue(), elemNode, es);
      // When the class cannot be loaded, no entries at all are added for this element.
      if (itemType == null) {
        // The error has already been recorded
        return;
      }
    }

    Class[] ownerTypes = null;
    if (collectionAttr != null && collectionAttr.getDefaultValue() != null) {
      // This must be an implicit collection
      // class needs to be calculated
      ownerTypes = getParentClass(elemNode, es);
      SpecialHandlingInfo ic = new SpecialHandlingInfo();
      ic._type = SpecialHandlingInfo.SPECIAL_IMPLICIT_COLLECTION;
      ic._ownerTypes = ownerTypes;
      ic._itemType = itemType;
      ic._elemName = elemNode.getName();
      ic._elemNode = elemNode;
      specialHandlingList.add(ic);
    }

    // XSTREAM specific
    boolean flatRoot = elemNode.isJavaFlatSubclassRoot();
    if (flatRoot && elemNode.isRoot()) {
      SpecialHandlingInfo ic = new SpecialHandlingInfo();
      ic._type = SpecialHandlingInfo.SPECIAL_FORCE_ROOT;
      ic._forceRootName = elemNode.getName();
      specialHandlingList.add(ic);
    }

    if ((flatRoot || elemNode.getGroupType() == 2) && !elemNode.isRoot()) {
      ownerTypes = getParentClass(elemNode, es);
      SpecialHandlingInfo ic = new SpecialHandlingInfo();
      ic._type = flatRoot ? SpecialHandlingInfo.SPECIAL_FLAT_SUBCLASS
          : SpecialHandlingInfo.SPECIAL_CHOICE;
      // See if a any of the owner types are maps, if so, then
      // this is a flat element - call the owner type the
      // element the class element
      if (ownerTypes.length > 0 && Map.class.isAssignableFrom(ownerTypes[0])) {
        RuntimeElemNode parentElemNode = (RuntimeElemNode)elemNode
            .getParentBaseNode();
        ic._ownerTypes = getParentClass(parentElemNode, es);
        ic._elemName = parentElemNode.getName();
        ic._elemNode = parentElemNode;
        ic._qualifier = elemNode.getName();
        specialHandlingList.add(ic);
      }
      else {
        ic._ownerTypes = ownerTypes;
        ic._elemName = elemNode.getName();
        ic._elemNode = elemNode;
        specialHandlingList.add(ic);
      }
    }
  }

  /**
   * Serializes the object with a fresh default XStream, indented when pretty is true and otherwise
   * through JavaDisplayWriter.
   */
  public static void objectToStream(Object object, Writer sw, boolean pretty) {
    HierarchicalStreamWriter o;
    if (pretty) {
      o = new PrettyPrintWriter(sw);
    }
    else {
      o = new JavaDisplayWriter(sw);
    }
    XStream xsShow = new XStream((ReflectionProvider)null);
    try {
      xsShow.setMode(1002);
      xsShow.marshal(object, o);
    }
    finally {
      // Flushing in finally writes out whatever was marshalled even when marshal throws.
      o.flush();
    }
  }

  /**
   * Adds each choice and flat-subclass entry to the field converters whose slot in the parallel
   * types array holds the entry's type. With types {SPECIAL_CHOICE, SPECIAL_FLAT_SUBCLASS}, a
   * choice entry goes to cc[0] once for each class returned by getDefinedInTypes. Returns true if
   * anything was added.
   */
  protected static boolean addToFieldConverter(FieldConverter[] cc,
    int[] types, List<SpecialHandlingInfo> specialHandlingList,
    int elementsAre, MapExecutionContextInternal ec, BeanProvider bp) {

    boolean found = false;
    for (Iterator it = specialHandlingList.iterator(); it.hasNext();) {
      SpecialHandlingInfo ici = (SpecialHandlingInfo)it.next();
      if (ici._type == SpecialHandlingInfo.SPECIAL_CHOICE
          || ici._type == SpecialHandlingInfo.SPECIAL_FLAT_SUBCLASS) {

        Class[] definedInTypes = getDefinedInTypes(ec
            .getExecutionStatusInternal(), ici._elemNode, elementsAre,
            ici._ownerTypes, ici._elemName, bp);
        for (int i = 0; i < definedInTypes.length; i++) {
          for (int ccInd = 0; ccInd < cc.length; ccInd++) {
            if (ici._type == types[ccInd]) {
              found = true;
              cc[ccInd].add(definedInTypes[i], ici._elemName, ici._qualifier);
            }
          }
        }
      }
    }

    return found;
  }

  /**
   * Builds a configured XStream for one execution. The mapper chain is created before the XStream
   * so that the same converter lookup serves as both lookup and registry, and so that the
   * force-root mapper can be found in it later. Special handling entries are applied in two
   * places: choice and flat-subclass entries while converters are set up, and implicit collection
   * and force-root entries after construction.
   */
  public static XStream createXStream(final int elementsAre,
    HierarchicalStreamDriver hd, List<SpecialHandlingInfo> specialHandlingList,
    ConversionExceptionHandler exceptionHandler,
    final MapExecutionContextInternal ec) {

    // Shared by every getDefinedInTypes call made for this XStream.
    final BeanProvider bp = new BeanProvider();

    // The mapper chain is built first and handed to the XStream ready made
    JVM jvm = new JVM();
    ReflectionProvider reflectionProvider = jvm.bestReflectionProvider();
    ClassLoaderReference classLoaderReference = new ClassLoaderReference(Thread.currentThread()
        .getContextClassLoader());
    DefaultConverterLookup converterLookup = new DefaultConverterLookup();
    Mapper mapper = JavaRepNode.setupMappers(jvm, converterLookup, reflectionProvider,
        classLoaderReference);
    XStream xs = new XStream(reflectionProvider, hd, classLoaderReference, mapper,
        converterLookup, converterLookup) {

      // XStream calls this during its own construction to register converters; ones registered at
      // a higher priority are tried first.
      @Override
      protected void setupConverters() {
        // elementsAre is a local variable
        Converter converter = null;

        // We only use the bean converter when we are not using
        // @Field for reflection
        if (elementsAre == ELEMENTS_BEANS) {
          converter = new JavaBeanConverter(getMapper());
          registerConverter(converter, PRIORITY_NORMAL);
        }

        // Dates and calendars are written in ISO 8601 ahead of any general converter.
        registerConverter(new ISO8601DateConverter(), PRIORITY_VERY_HIGH);
        registerConverter(new ISO8601GregorianCalendarConverter(),
            PRIORITY_VERY_HIGH);

        OaklandMapConverter mapConverter = new OaklandMapConverter(getMapper(), ec);
        registerConverter(mapConverter, PRIORITY_VERY_HIGH);

        // XStream's default converters are registered here, between the custom high-priority ones
        // and the reflection converter below.
        super.setupConverters();
        // Registered after XStream's own reflection converter at the same priority, so used first
        OaklandReflectionConverter reflectionConverter = new OaklandReflectionConverter(getMapper(),
            getReflectionProvider());
        registerConverter(reflectionConverter, PRIORITY_VERY_LOW);

        // We always add the field converters, just to makes sure there
        // isn't something which was omitted via bad mapping

        if (specialHandlingList != null) {
          // Runs after all converters exist so every converter that supports field converters gets
          // a fresh choice and flat-subclass pair.
          // XStream does not list its converters: the candidates are the ones registered here
          List<Converter> list = Arrays.asList(converter, mapConverter, reflectionConverter);

          // In field mode, converter is still null when the list is built; instanceof is false for
          // null, so that entry is skipped.
          Iterator it = list.iterator();
          while (it.hasNext()) {
            converter = (Converter)it.next();
            if (converter instanceof SupportsFieldConverter) {
              // Each converter gets its own pair of field converters, so they do not share added
              // entries.
              ChoiceConverter cc = new ChoiceConverter();
              FlatSubclassConverter fsc = new FlatSubclassConverter();
              FieldConverter[] fcs = new FieldConverter[] { cc, fsc };
              ((SupportsFieldConverter)converter).setFieldConverters(fcs);
              addToFieldConverter(fcs, new int[] {
                  SpecialHandlingInfo.SPECIAL_CHOICE,
                  SpecialHandlingInfo.SPECIAL_FLAT_SUBCLASS },
                  specialHandlingList, elementsAre, ec, bp);
            }
          }
        }
      }
    };

    // The exception handler, when given, is tied to the execution context so conversion errors can
    // be reported there.
    ReferenceByIdCopyMarshallingStrategy strategy = new ReferenceByIdCopyMarshallingStrategy();
    if (exceptionHandler != null) {
      strategy.setExceptionHandler(ec, exceptionHandler);
    }

    xs.setMarshallingStrategy(strategy);

    if (specialHandlingList != null) {
      for (Iterator it = specialHandlingList.iterator(); it.hasNext();) {
        SpecialHandlingInfo ici = (SpecialHandlingInfo)it.next();
        // Registers the element name as both the field name and the item element name on every
        // class that defines it, with the recorded item type.
        if (ici._type == SpecialHandlingInfo.SPECIAL_IMPLICIT_COLLECTION) {
          Class[] definedInType = getDefinedInTypes(ec
              .getExecutionStatusInternal(), ici._elemNode, elementsAre,
              ici._ownerTypes, ici._elemName, bp);
          if (definedInType != null) {
            for (int j = 0; j < definedInType.length; j++) {
              xs.addImplicitCollection(definedInType[j], ici._elemName,
                  ici._elemName, ici._itemType);
            }
          }
          else {
            return xs;
          }
        }
        else if (ici._type == SpecialHandlingInfo.SPECIAL_FORCE_ROOT) {
          OaklandXmlFriendlyMapper m;
          // Relies on setupMappers having placed this mapper in the chain.
          m = (OaklandXmlFriendlyMapper)xs.getMapper().lookupMapperOfType(
              OaklandXmlFriendlyMapper.class);
          m.setForceRootName(ici._forceRootName);
        }
      }
    }

    return xs;
  }

  /**
   * Records a fatal, transient status item (1304) for an element whose field or property was not
   * found, listing the field name and each class searched.
   */
  private static void addNoProperty(ExecutionStatusInternal es,
    String fieldName, Class[] definedIn, RuntimeElemNode elemNode, Exception e) {
    StatusItemInternal si = es.addItem(ExecutionStatus.FATAL, 1304);
    si.addNode(elemNode);
    if (e != null) {
      si.setException(e);
    }
    // Could be a programming error
    si.setTransient(true);
    si.addDescription(
        com.valtano.transform.runtime.rep.Messages.JavaRepRuntimeImpl_Field,
        fieldName);
    for (int i = 0; i < definedIn.length; i++) {
      si.addDescription(
          com.valtano.transform.runtime.rep.Messages.JavaRepRuntimeImpl_Class,
          definedIn[i].getName());
    }
  }

  /**
   * Returns, for each owner class, the owner itself and also the superclass that actually declares
   * the element when that differs. For a field "wheels" declared in Vehicle and an owner Car
   * extending Vehicle, the result is {Car, Vehicle}. When nothing is found, a fatal item is
   * recorded and an empty array is returned.
   */
  private static Class[] getDefinedInTypes(ExecutionStatusInternal es,
    RuntimeElemNode elemNode, int elementsAre, Class[] definedInClasses,
    String fieldName, BeanProvider beanProvider) {

    // Make sure this field name for each class
    // Once we find it, look in the containing class (the superclass)
    List<Class> retClasses = new ArrayList<Class>();
    // Go through all the defined in classes
    for (int classInd = 0; classInd < definedInClasses.length; classInd++) {
      Class definedIn = definedInClasses[classInd];
      Class definedInLook = definedIn;

      // Field mode walks up the superclasses calling getDeclaredField with the exact element name
      // until it reaches Object.
      if (elementsAre == JavaRepNode.ELEMENTS_FIELDS) {
        Field field = null;
        // Keep looking to the top of the class hierachy
        while (definedInLook != Object.class) {
          try {
            field = definedInLook.getDeclaredField(fieldName);
            retClasses.add(definedIn);
            if (definedIn != field.getDeclaringClass()) {
              retClasses.add(field.getDeclaringClass());
            }
            break;
          }
          catch (SecurityException e) {
            // Stop looking when access is denied
            break;
          }
          catch (NoSuchFieldException e) {
            // Move along, it must be in a superclass
          }
          definedInLook = definedInLook.getSuperclass();
        }
        // A field missing from the whole hierarchy ends the outer loop, so later owner classes are
        // not searched.
        if (field == null) {
          // This will get us out of the loop - it should not happen
          break;
        }
      }
      else {
        // Be smarter about XML name's and using bean introspection
        propertyLoop: while (definedInLook != Object.class) {
          PropertyDescriptor[] propertyDescriptors = getSerializableProperties(definedInLook);
          for (int i = 0; i < propertyDescriptors.length; i++) {
            if (propertyDescriptors[i].getReadMethod() != null) {
              Method method = propertyDescriptors[i].getReadMethod();
              Class[] params = method.getParameterTypes();
              if (params.length != 0) {
                continue;
              }
              // Drops the first three characters of the method name, so getFirstName gives
              // FirstName before conversion to an XML name.
              String propName = method.getName().substring(3);
              String xmlName = XmlUtils.toXMLName(propName);
              if (xmlName.equals(fieldName)) {
                retClasses.add(definedIn);
                if (definedIn != method.getDeclaringClass()) {
                  retClasses.add(method.getDeclaringClass());
                }
                // Leaves both loops at the first match, so only the nearest matching property in
                // the hierarchy counts for this owner class.
                break propertyLoop;
              }
            }
          }
          definedInLook = definedInLook.getSuperclass();
        }
      }
    }

    if (retClasses.size() == 0) {
      addNoProperty(es, fieldName, definedInClasses, elemNode, null);
      return new Class[0];
    }

    // The array passed in is only a type hint; the list is not empty here, so a correctly sized
    // array is returned.
    return retClasses.toArray(new Class[1]);
  }

  /**
   * Map types always get a class attribute, even java.util ones; primitives and any class whose
   * name starts with "java" (such as java.lang.String) do not; every other class, such as a.b.Car,
   * does.
   */
  public static boolean useClassAttribute(Class cls) {

    if (Map.class.isAssignableFrom(cls)) {
      return true;
    }

    // Builtin types
    if (cls.isPrimitive() || cls.getName().startsWith("java")) {
      return false;
    }

    return true;
  }

  public static final boolean PRETTY = true;

  /**
   * Version written on export; imports compare stored versions against it.
   */
  private static final int CURRENT_VERSION = 4;

  /**
   * Version read in doImportProperties and used later by doImportObjects, so properties must be
   * imported before objects.
   */
  private int _version;

  public static boolean _testThrowClassNotFound;

  @Override
  public void doExport(ImportExportContext context) throws IOException {
    int version = CURRENT_VERSION;
    context.exportVersion(NodeTypeNumbers.REP_JAVA, version);
    // Written before the superclass export so the property order matches what doImportProperties
    // reads back.
    context.exportPropInt(getImportedStructs(), "importedStructs");

    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context)
    throws IOException {

    _version = context.importVersion(NodeTypeNumbers.REP_JAVA, CURRENT_VERSION);
    // Streams from version 1 on carry importedStructs; older ones keep the default set in the
    // constructor.
    if (_version >= 1) {
      setImportedStructs(context.importPropInt("importedStructs"));
    }

    super.doImportProperties(context);
  }

  @Override
  public void doImportObjects(ImportExportContext context) throws IOException {

    super.doImportObjects(context);

    // Only version 2 streams hold class path URLs, read as strings until null marks the end and
    // then saved through ClasspathModel.
    if (_version == 2) {
      // We are using old format, with the class path URLS
      // Import them and convert to the new format
      List urls = new ArrayList();
      while (true) {
        String url = context.importString("classPathUrls");
        if (url == null) {
          break;
        }
        urls.add(url);
      }
      ClasspathModel.saveClasspathList(getRuntime(), context.getProjectNode(),
          urls);
    }
  }
}
