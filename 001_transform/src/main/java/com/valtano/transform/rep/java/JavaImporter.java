package com.valtano.transform.rep.java;

import com.valtano.base.AppRuntime;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.base.filesystem.ZipFromInputStreamHandler;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.expr.ExprParseException;
import com.thoughtworks.xstream.converters.javabean.BeanProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.JVM;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.FileUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

public class JavaImporter extends Importer
{
    private static final Log _log = LoggerSupport.makeLogger();

    protected int _elementsAre;

    protected int _importedStructs;

    protected boolean _importDeprecated;

    protected List<String> _selectedUris;

    protected boolean _includeSubpackages;

    protected BeanProvider _beanProvider;

    protected URLClassLoader _parentClassLoader;

    protected ReflectionProvider _reflectionProvider;

    protected List<String> _classpathUris;

    // Map that stores all of the classes for which we
    // have a struct node. This is used when erroneous classes
    // are specified from the superclass, but only a subclass is
    // processed for some reason.
    private final Map<ClassHolder, StructNode> _classToStruct;

    // Map of classes for which a composite struct has been created
    // from a set of java flat classes.
    protected Map<ClassHolder, StructNode> _compositeClassToStruct;

    // These constants are used both to create attributes in the reptree
    // and to get attributes from the xml

    public static final String CLASS_ATTRIBUTE = "class";

    public static final String KEY_CLASS_ATTRIBUTE = "keyClass";

    public static final String COLLECTION_CLASS_ATTRIBUTE = "collectionClass";

    public static final String VALUE_CLASS_ATTRIBUTE = "valueClass";

    public static final String ID_ATTRIBUTE = "id";

    public static final String REFERENCE_ATTRIBUTE = "reference";

    public static final String NULL_ENTRY_ATTRIBUTE = "nullEntry";

    public static final String COMPOSITE_SUFFIX = "_Composite";

    static final boolean COMPOSITE = true;

    public JavaImporter()
    {
	// Defaults are 1 for elements and 2 for imported structs.
	setElementsAre(getDefaultElementsAre());
	setImportedStructs(getDefaultImportedStructs());
	_classToStruct = new LinkedHashMap<ClassHolder, StructNode>();

	// TO DO: Probably should keep map with the representation
	_compositeClassToStruct = new HashMap<ClassHolder, StructNode>();

	// Subflat subclass import
	_subclassImportType = 3;
	_includeSubpackages = true;
	_importDeprecated = true;
    }

    public static int getDefaultElementsAre()
    {
	return 1;
    }

    public static int getDefaultImportedStructs()
    {
	return 2;
    }

    public int getElementsAre()
    {
	return _elementsAre;
    }

    public void setElementsAre(int elementsAre)
    {
	_elementsAre = elementsAre;
    }

    public int getImportedStructs()
    {
	return _importedStructs;
    }

    public void setImportedStructs(int importedStructs)
    {
	_importedStructs = importedStructs;
    }

    public boolean isImportDeprecated()
    {
	return _importDeprecated;
    }

    public void setImportDeprecated(boolean importDeprecated)
    {
	_importDeprecated = importDeprecated;
    }

    public boolean isIncludeSubpackages()
    {
	return _includeSubpackages;
    }

    public void setIncludeSubpackages(boolean includeSubpackages)
    {
	_includeSubpackages = includeSubpackages;
    }

    public void setClasspathUris(List<String> uris)
    {
	_classpathUris = uris;
    }

    public void setSelectedUris(List<String> uris)
    {
	_selectedUris = uris;
    }

    public void addSelectedUri(String uri)
    {
	if (_selectedUris == null)
	{
	    _selectedUris = new ArrayList<String>();
	}
	_selectedUris.add(uri);
    }

    ClassLoader getParentClassLoader()
    {
	return _parentClassLoader;
    }

    ReflectionProvider getReflectionProvider()
    {
	return _reflectionProvider;
    }

    BeanProvider getBeanProvider()
    {
	return _beanProvider;
    }

    @Override
    protected void reportProgress(String message)
    {
	_pm.subTask(message);
    }

    // The reason we need this is because the name of the classes
    // are the same in the packages, but the classes are not,
    // they are loaded by different classloders and therefore
    // different. This is managed by the equals and hashcode.
    static class ClassHolder
    {
	String _className;

	Class _class;

	ClassHolder(String className)
	{
	    _className = className;
	}

	ClassHolder(Class cls)
	{
	    _className = cls.getName();
	    _class = cls;
	}

	@Override
	public int hashCode()
	{
	    return _className.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    if (getClass() != obj.getClass())
		return false;
	    ClassHolder other = (ClassHolder) obj;

	    if (!_className.equals(other._className))
		return false;

	    return true;
	}

	@Override
	public String toString()
	{
	    return _className;
	}
    }

    // Since we have removed elemgroups there aren't any children when
    // we hookup, so don't need to rename them.
    @Override
    protected boolean hookupSuperclassInheritance()
    {
	return true;
    }

    @Override
    protected void postHookup(ElemNode elemNode, ElemNode inheritedElem)
    {
	// Set the rep of the element if it is possible. If we don't set
	// this, it will keep rechecking because it thinks it is not set,
	// and it won't find it either, so it will try all over and over
	// again. Set to the representation of the element we inherited
	// from.
	elemNode.setElemGroupDataType(inheritedElem);
    }

    @Override
    public StructNode getStructFromNative(Object nativeObj)
    {
	ClassHolder ch = (ClassHolder) nativeObj;
	return _classToStruct.get(ch);
    }

    @Override
    public StructNode getHookupStructFromNative(HookupHolder hh)
    {
	ClassHolder ch = (ClassHolder) hh._nativeObj;

	// Subclass hookups want the real struct of the class, not the composite, so the composite
	// lookup is skipped for them.
	if (!hh._forSubclassing)
	{
	    // See if the superclass is part of big composite subclass with all of common
	    // elements flattened. In this case we get the composite struct and use
	    // that (which has all of the elements already!)
	    StructNode sn = _compositeClassToStruct.get(ch);
	    if (sn != null)
	    {
		return sn;
	    }
	}
	return getStructFromNative(hh._nativeObj);
    }

    public Class getClassFromNative(Object nativeObj)
    {
	ClassHolder ch = (ClassHolder) nativeObj;
	return ch._class;
    }

    @Override
    protected Object getSuperFromNative(Object nativeObj)
    {
	ClassHolder ch = (ClassHolder) nativeObj;
	// Object and interfaces have no superclass, so null ends the superclass walk.
	Class superClass = ch._class.getSuperclass();
	if (superClass == null)
	{
	    return null;
	}
	return new ClassHolder(superClass);
    }

    @Override
    protected Collection getNativeStructs()
    {
	return _classToStruct.values();
    }

    // This is used when an error is encountered introspecting a particular
    // class, so that the information can be provided for the sublcasses
    protected StructNode getStructFromClass(Class cls)
    {
	ClassHolder ch = new ClassHolder(cls);
	return _classToStruct.get(ch);
    }

    protected void mapStructToClass(Class cls, StructNode struct)
    {
	ClassHolder ch = new ClassHolder(cls);
	_classToStruct.put(ch, struct);
    }

    @Override
    protected boolean canBeSubclass(Object nativeObj)
    {
	ClassHolder ch = (ClassHolder) nativeObj;
	int mods = ch._class.getModifiers();
	// Only concrete classes can be chosen as subclasses; an abstract class is never instantiated.
	if ((mods & Modifier.ABSTRACT) == 0)
	{
	    return true;
	}
	return false;
    }

    @Override
    protected String getNativeName(Object nativeObj)
    {
	ClassHolder ch = (ClassHolder) nativeObj;
	return JavaRepNode.getShortClassName(ch._className);
    }

    @Override
    public void setDirPath(String dirPath)
    {
	setupStructDirPath(dirPath);
    }

    // =======================================================================

    protected void importJar(InputStream is) throws IOException, SAXException
    {
	JavaClassFileStructReader.InputStreamClassLoader classLoader = new JavaClassFileStructReader.InputStreamClassLoader(this);
	ZipInputStream zis = new ZipInputStream(is);
	ZipEntry entry = null;
	// Each entry is read fully into memory before the next one; directories and non-class entries
	// are skipped.
	while ((entry = zis.getNextEntry()) != null)
	{
	    String name = ZipFromInputStreamHandler.getZipEntryName(entry);

	    if (!name.endsWith(".class") || ZipFromInputStreamHandler.isZipEntryDir(name))
	    {
		// We are only interested in class files, not dirs
		continue;
	    }

	    ZipFromInputStreamHandler.OffsetHolder oh = new ZipFromInputStreamHandler.OffsetHolder();
	    byte[] bytes = ZipFromInputStreamHandler.getZipEntryBytes(zis, entry, oh);
	    zis.closeEntry();

	    // Only the first oh._offset bytes of the buffer hold the entry data, so the stream is
	    // limited to that length.
	    new JavaClassFileStructReader(this, name, new ByteArrayInputStream(bytes, 0, oh._offset), classLoader);
	}
	zis.close();
    }

    protected void importDirectory(File dir, int depth) throws FileNotFoundException, SAXException
    {
	// listFiles returns null when dir is not a readable directory, which would throw here.
	for (File file : dir.listFiles())
	{
	    if (file.isDirectory())
	    {
		if (isIncludeSubpackages())
		{
		    importDirectory(file, depth + 1);
		}
		continue;
	    }

	    try
	    {
		String lowerName = file.getName().toLowerCase();

		if (lowerName.endsWith(".jar"))
		{
		    InputStream is = new BufferedInputStream(new FileInputStream(file));
		    importJar(is);
		    is.close();
		}
		else if (lowerName.endsWith(".class"))
		{
		    new JavaClassFileStructReader(this, file);
		}
	    }
	    catch (Throwable ex)
	    {
		StatusItemInternal si = (StatusItemInternal) getExecutionStatusInternal().addItem(
		    IStatus.ERROR, 725, ex);
		si.addDescription(201, Messages.JavaImporter_File, file.toString());
	    }
	}
    }

    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception
    {
	// Errors are reported through the execution status, so the import cannot run without one.
	if (_executionStatus == null)
	{
	    Util.impossible("JavaImporter requires a results object");
	}

	_pm = pm;

	JVM jvm = new JVM();
	_reflectionProvider = jvm.bestReflectionProvider();
	_beanProvider = new BeanProvider();

	// A single input source replaces any selected URIs with just that file.
	if (_inputSource != null)
	{
	    File fileToImport = null;

	    fileToImport = XmlUtils.fileFromInputSource(_inputSource);
	    _selectedUris = new ArrayList<String>();
	    _selectedUris.add(fileToImport.toURI().toURL().toString());
	}

	IProject project = getContainerResource().getProject();

	List<String> classpathUris = ClasspathModel.getClasspathList(getEditorApi().getRuntime(), project);

	// TO DO: This should be handled by the caching
	// _parentClassLoader should maintain the classloader
	_parentClassLoader = ClasspathModel.getClassPathClassLoader(project, classpathUris, null);

	// The mapping from URIs to Files must be done by the classpath model,
	// as URIs cannot be created for nonexistent files.
	URL[] urls = ClasspathModel.getClassPathFileUrls(project, _selectedUris);

	for (int i = 0; i < urls.length; i++)
	{
	    try
	    {
		if (urls[i].toString().toLowerCase().endsWith(".jar"))
		{
		    InputStream is = new BufferedInputStream(urls[i].openStream());
		    importJar(is);
		    is.close();
		}
		else
		{
		    File file = FileUtils.urlToFile(urls[i]);

		    if (file.isDirectory())
		    {
			importDirectory(file, 0);
		    }
		    else
		    {
			try
			{
			    new JavaClassFileStructReader(this, file);
			}
			catch (Throwable ex)
			{
			    StatusItemInternal si = (StatusItemInternal) getExecutionStatusInternal().addItem(
				IStatus.ERROR, 725, ex);
			    si.addDescription(201, Messages.JavaImporter_File, file.toString());
			}
		    }
		}
	    }
	    catch (Throwable ex)
	    {
		StatusItemInternal si = (StatusItemInternal) getExecutionStatusInternal().addItem(
		    IStatus.ERROR, 725, ex);
		si.addDescription(201, Messages.JavaImporter_URL, urls[i].toString());
	    }
	}

	// We must close the class loader because if it is a file from
	// a project, it will be locking that file, which prevents
	// it from being modified.
	ClasspathModel.closeClassLoader(_parentClassLoader);

	finishImport();
    }

    String getStructPath(String className, boolean composite)
    {
	if (composite)
	{
	    className = className + COMPOSITE_SUFFIX;
	}

	String structPathName = JavaRepNode.getStructPathFromClassName(getImportedStructs(), className);

	// The struct path is built relative to the container, then mapped to the project root, and the
	// first segment is dropped so the path starts below the project.
	IPath path = new Path(getContainerResource().getProjectRelativePath().toString() + '/' + structPathName);
	path = ResourceHelper.getProjectRootRelativePath(getContainerResource().getProject(), path,
	    _editorApi.getRuntime());
	return path.removeFirstSegments(1).toString();
    }

    StructNode createJavaStruct(String className, boolean composite)
    {
	AppRuntime runtime = getEditorApi().getRuntime();
	String structPath = getStructPath(className, composite);
	IProject project = getContainerResource().getProject();

	// An existing struct at this path is reused, so importing again updates the same struct.
	StructNode _currentStruct = getEditorApi().createOrReuseStruct(project, structPath);

	JavaRepNode javaRep = (JavaRepNode) _currentStruct.addRep(runtime.getNodeTypeManager().getType(
	    NodeTypeNumbers.REP_JAVA), null);

	// REVISIT: We can get rid of these top level attributes since they are repeated
	// on the attribute section
	javaRep.setElementsAre(_elementsAre);
	javaRep.setImportedStructs(_importedStructs);

	return _currentStruct;
    }

    /**
     * Interfaces the import knows map to a concrete class that can be created; any other type is
     * reported as an error and gives null.
     */
    Class collectionClassConverter(Class ifClass)
    {
	// Convert well known interfaces to classes
	if (List.class.isAssignableFrom(ifClass))
	{
	    return ArrayList.class;
	}
	if (Map.class.isAssignableFrom(ifClass))
	{
	    return HashMap.class;
	}
	if (Set.class.isAssignableFrom(ifClass))
	{
	    return HashSet.class;
	}

	StatusItemInternal si = ((ExecutionStatusImpl) getExecutionStatus()).addItem(
	    IStatus.ERROR, 724);
	si.addDescription(Messages.JavaClassFileStructReader_Class, ifClass);
	return null;
    }

    void setupAttributes(ElemNode elemNode, String className, Class keyClass, Class valueClass, Class collectionClass)
    {
	// Always the first attribute
	elemNode.addAttribute(CLASS_ATTRIBUTE, className);

	if (keyClass != null)
	{
	    elemNode.addAttribute(KEY_CLASS_ATTRIBUTE, keyClass.getName());
	}
	if (valueClass != null)
	{
	    elemNode.addAttribute(VALUE_CLASS_ATTRIBUTE, valueClass.getName());
	}

	// The collection attribute is always added, empty when there is no collection class or it
	// cannot be converted, so the attribute list keeps the same shape.
	ElemNode collectionClassAttr = elemNode.addAttribute(COLLECTION_CLASS_ATTRIBUTE, null);
	if (collectionClass != null)
	{
	    collectionClass = collectionClassConverter(collectionClass);
	    if (collectionClass != null)
	    {
		collectionClassAttr.setDefaultValue(collectionClass.getName());
	    }
	}

	// None of these have values as they are only used on instances
	elemNode.addAttribute(NULL_ENTRY_ATTRIBUTE, null);
	elemNode.addAttribute(ID_ATTRIBUTE, null);
	elemNode.addAttribute(REFERENCE_ATTRIBUTE, null);
    }

    protected StructNode createCompositeStruct(ElemNode elemNode, String inheritedClass,
	final StructNode inheritedStructNode, Set<StructNode> structSet,
	List<HookupHolder> additionalHookupHolders)
    {
	// There is no real Java class that corresponds to this struct
	// Create a name based on the existing class
	StructNode newInheritedStructNode = createJavaStruct(inheritedClass, COMPOSITE);
	// Registered before the elements are built so later lookups by this class name, including
	// getHookupStructFromNative, return the composite rather than the original struct.
	_compositeClassToStruct.put(new ClassHolder(inheritedClass), newInheritedStructNode);

	// Now hookup the flat elements, so that there are no expressions here.
	ElemNode rootElem = (ElemNode) elemNode.getBaseTypeNode().createNode();
	rootElem.setStructNode(newInheritedStructNode);
	newInheritedStructNode.setRootElem(rootElem);
	rootElem.setName(inheritedStructNode.getRootElem().getName());
	setupAttributes(rootElem, inheritedClass, null, null, null);

	rootElem.setJavaFlatSubclassRoot(true);

	// TO DO Check this?
	// We won't inherit from anything
	rootElem.setGroupType(1);

	// Hookup all of the flattened elements (i.e. manually do the equivalent of
	// initial inheritance using base struct)
	Set<StructNode> processedStructs = new HashSet<StructNode>();
	Set<String> usedElemNames = new HashSet<String>();
	Map<StructNode, List<String>> elemsToDeleteMap = new HashMap<StructNode, List<String>>();
	final List<StructNode> structsToProcess = new ArrayList<StructNode>();

	// Each pass removes every struct whose superclass is outside the set or already processed; the
	// loop ends when structSet is empty. If two structs in the set inherit from each other,
	// neither is ever removed and this loop never ends.
	while (true)
	{
	    // structSet is emptied by the passes below, so the caller's set must not be reused after
	    // this call.
	    if (structSet.size() <= 0)
	    {
		// Now add all of the elements that represent the subclasses and their
		// expressions. We need to create HookupHolders so that they
		// can later be fully hooked up when all the elements for the
		// inherited element are created.
		StringBuffer choiceText = new StringBuffer();
		choiceText.append("Choice(");

		for (Iterator<StructNode> it = structsToProcess.iterator(); it.hasNext();)
		{
		    final StructNode sn = it.next();

		    // Add the elements to the new inherited struct so that we can
		    // copy them after hooking up the inherited elements.

		    ElemNode structHeaderElem = (ElemNode) elemNode.getBaseTypeNode().createNode();
		    structHeaderElem.setStructNode(newInheritedStructNode);
		    structHeaderElem.setName(sn.getRootElem().getName());
		    structHeaderElem.setGroupType(1);
		    rootElem.insert(structHeaderElem, rootElem.getChildCount());

		    ElemNode inheritedAttrHeader = (ElemNode) sn.getRootElem().findChildByName(
			"Attributes");

		    // Setup the choice value for the class, we'll fill in the expressions
		    // later
		    String className = ((ElemNode) inheritedAttrHeader.findChildByName(CLASS_ATTRIBUTE))
			.getDefaultValue();
		    HookupHolder hh = new HookupHolder(new ClassHolder(className));
		    hh._elemNode = structHeaderElem;
		    hh._forSubclassing = true;

		    // This is called to hookup the choice elements, we delete all of the attributes
		    // that we don't need to keep
		    hh._fixup = new Fixup()
		    {
			@Override
			public void fixup(ElemNode elem, ElemNode inheritedElem)
			{
			    elem.setVisible(false);

			    ElemNode attrHeader = (ElemNode) elem.findChildByName("Attributes");
			    attrHeader.uiDelete();

			    // Now delete all of the child elements that aren't unique to this subclass,
			    // so we don't have a bunch of duplicate elements in the UI
			    for (Iterator<String> it = elemsToDeleteMap.get(sn).iterator(); it.hasNext();)
			    {
				ElemNode elemToDelete = (ElemNode) structHeaderElem.findChildByName(it.next());
				elemToDelete.uiDelete();
			    }
			}
		    };

		    additionalHookupHolders.add(hh);

		    // One choice value per subclass, selected by its class name
		    choiceText.append("ChoiceValue(,Constant([value=\"" + className + "\"]))");
		}

		choiceText.append(")");

		// set up the "class" choice into the new structure
		ElemNode attrHeader = (ElemNode) rootElem.findChildByName("Attributes");
		ElemNode attrElemNode = (ElemNode) attrHeader.findChildByName(CLASS_ATTRIBUTE);

		try
		{
		    attrElemNode.setExprText(6, choiceText.toString());
		}
		catch (ExprParseException e)
		{
		    // Should never happen, this is code we have generated
		    Util.impossible(e);
		}

		// For fixupInheritedStruct to work correctly we need to
		// do something to get part of the inheritance mechanism to work,
		// so for each element which refers to the flat struct, cause
		// the correct inherited information to be copied.
		// We have to do this here because otherwise we can get cycles if
		// subclasses are mixed into the system, so we have to clean up
		// these references now before the real inheritance mechanism
		// gets used.
		addStructInheritFixup(newInheritedStructNode, new Fixup()
		{
		    @Override
		    public void fixup(ElemNode elem, ElemNode inheritedElem)
		    {
			ElemNode header = (ElemNode) elem.findChildByName(("Attributes"));

			ElemNode thisAttrElemNode = (ElemNode) header.findChildByName(CLASS_ATTRIBUTE);

			header = (ElemNode) inheritedElem.findChildByName(("Attributes"));

			ElemNode inheritedAttrElemNode = (ElemNode) header.findChildByName(CLASS_ATTRIBUTE);

			try
			{
			    thisAttrElemNode.setExprText(6, inheritedAttrElemNode
				.getExprText(6));
			}
			catch (ExprParseException e)
			{
			    // Should never happen, this is code we have generated
			    Util.impossible(e);
			}
		    }
		});

		return newInheritedStructNode;
	    }

	    for (Iterator<StructNode> it = structSet.iterator(); it.hasNext();)
	    {
		StructNode sn = it.next();

		// If our inherited struct is part of the subclass set, don't do anything
		// unless the superclass has been processed.
		// If the inherited struct isn't part of the subclass set process it now.
		StructNode superStruct = sn.getRootElem().getInheritsFrom();
		if (structSet.contains(superStruct) && !processedStructs.contains(superStruct))
		{
		    continue;
		}

		// Keep track of elements that are not unique among subclasses

		List<String> elemsToDelete = new ArrayList<String>();
		// Make sure this entry is present, even if nothing goes into it
		elemsToDeleteMap.put(sn, elemsToDelete);
		structsToProcess.add(sn);

		ElemNode snRootElem = sn.getRootElem();
		int len = sn.getRootElem().getChildCount();
		for (int i = 0; i < len; i++)
		{
		    ElemNode childElem = (ElemNode) snRootElem.getChildAt(i);
		    String elemName = childElem.getName();
		    if (elemName.equals("Attributes"))
			continue;

		    // See if we already have this element name, if so we will need to
		    // remove it from the composite collection
		    if (usedElemNames.contains(elemName))
		    {
			elemsToDelete.add(elemName);
		    }
		    else
		    {
			usedElemNames.add(elemName);
		    }
		}

		processedStructs.add(sn);
		it.remove();
	    }
	}
    }

    @Override
    public boolean addSubclassChoice(ElemNode elemNode, HookupHolder hh,
	Map<StructNode, List> structParentToChildElems, Map<StructNode, Set> subclassMap,
	Map<StructNode, String> structToElemNameMap, List<HookupHolder> additionalHookupHolders)
    {
	if (_log.isDebugEnabled())
	    _log.debug("addSubclassChoice: " + elemNode + " subclassMap: " + subclassMap);

	// Don't subclass two levels deep
	if (hh._cloneDepth >= 2)
	{
	    return false;
	}

	// Insertion order of the subclass set decides which subclass keeps a shared element name in
	// the composite, so the order must be stable.
	Set<StructNode> structSet = new LinkedHashSet<StructNode>(); // We need these in a deterministic order

	StructNode inheritedStructNode = getStructFromNative(hh._nativeObj);

	Set<StructNode> ss = subclassMap.get(inheritedStructNode);
	if (ss == null)
	{
	    return false;
	}

	structSet.addAll(ss);

	// Make sure there are no elements in here.
	if (elemNode.getInheritsFrom() != null)
	{
	    Util.impossible();
	}
	if (elemNode.childrenArray().length > 1)
	{
	    // There is something wrong here
	    Util.impossible();
	}

	// Any import type other than 3 builds a plain choice with one case per subclass, sorted for
	// stable output; type 3 builds the composite below.
	if (_subclassImportType != 3)
	{
	    // Make this element a choice
	    elemNode.setGroupType(2);

	    // Sort the list for consistent processing
	    List<StructNode> structList = new ArrayList<StructNode>();
	    structList.addAll(structSet);
	    Collections.sort(structList);

	    // Simply make the choice to all the subclasses, when the subclasses import
	    // they will create their own elements.
	    for (StructNode structNode : structList)
	    {
		ElemNode choiceCaseElem = (ElemNode) elemNode.getBaseTypeNode().createNode();
		choiceCaseElem.setStructNode(elemNode.getStructNode());
		choiceCaseElem.setName(structToElemNameMap.get(structNode));

		// Hook this up as deep as necessary
		hookUpElem(choiceCaseElem, structNode, null, null, true);

		elemNode.insert(choiceCaseElem, elemNode.getChildCount());
	    }
	    return true;
	}

	// The subflat option
	if (hh._forSubclassing)
	{
	    // We don't need to do anything now, the composite struct is set up later
	    return true;
	}

	String inheritedClass = ((ClassHolder) hh._nativeObj)._className;

	// There are a set of elements used to represent all the flat & nested struct elements.
	// First check to see if this set has already been created
	StructNode newInheritedStructNode = _compositeClassToStruct.get(new ClassHolder(inheritedClass));
	// A composite is built once per superclass name; later calls reuse it, so the subclass set
	// given on the first call decides its contents.
	if (newInheritedStructNode == null)
	{
	    newInheritedStructNode = createCompositeStruct(elemNode, inheritedClass, inheritedStructNode, structSet,
		additionalHookupHolders);

	    // Now replace map entry in parent elems since we have new information created in this
	    // procedure
	    List elems = structParentToChildElems.remove(inheritedStructNode);
	    structParentToChildElems.put(newInheritedStructNode, elems);
	}

	// Set up the callback for handling this as a copy hookup of the superclass

	hh._fixup = new Fixup()
	{
	    @Override
	    public void fixup(ElemNode elem, ElemNode inheritedElem)
	    {
		// Mark the element as the root of a flat subclass hierarchy
		elem.setJavaFlatSubclassRoot(true);
	    }
	};

	return true;
    }
}
