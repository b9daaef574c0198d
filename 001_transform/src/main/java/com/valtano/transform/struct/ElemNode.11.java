package com.valtano.transform.struct;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.Types;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.JavaUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  protected StructNode _structNode;

  /**
   * Saved original copy of this element.
   */
  protected ElemNode _savedOrigCopy;

  /**
   * Saved original copy of this element at the inheritsFrom level.
   */
  protected ElemNode _savedOrigCopyAtInheritsFrom;

  protected ElemNode _savedDerivedCopy;

  protected ElemNode _recursiveInheritElem;

  /**
   * The incarnation number of the inherited struct at the last time that this
   * element inherited from it.
   */
  protected int _inheritsFromIncarnation;

  /**
   * The time that this element was last initialized from its inheritsFrom
   * struct.
   */
  protected long _inheritsFromTimestamp;

  /**
   * The count of the derived things that are different from the original.
   */
  protected int _differentFromInheritedCount;

  /**
   * The names of the text properties, by text index 0-5.
   */
  public static final String[] TEXT_PROP_NAMES = { "longDesc", "purpose",
      "semantics", "comments", "userNotes", "exampleValue" };

  protected String _templateAnchor;
  /**
   * Version this thing was imported at.
   */
  private int _version;

  /**
   * This is any iteration indicators, return null if this element is not an
   * iterator.
   */
  public String getIterText()
  {
    // Max of 0 or 1 means the element does not repeat, so there is no suffix. A max of -1 means
    // unbounded: min 0, max -1 gives " (0:*)", and min 1, max 3 gives " (1:3)". The leading space
    // lets callers append it directly after the name.
    if (_occurMaxTimes == 0 || _occurMaxTimes == 1)
    {
      return null;
    }

    StringBuffer sb = new StringBuffer();
    sb.append(" (");
    sb.append(Integer.toString(_occurMinTimes));
    sb.append(":");
    if (_occurMaxTimes == -1)
    {
      sb.append("*");
    }
    else
    {
      sb.append(Integer.toString(_occurMaxTimes));
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Returns an iterator of the children of this node that should be displayed
   * in relationship format. This may return children other than just the direct
   * children. The children of invisible nodes are included.
   */
  public Iterator getDiagramChildren()
  {
    List children = new ArrayList();
    // Pass off the work to a local method
    processDiagramChildren(children, false);
    return children.iterator();
  }

  /**
   * Returns an iterator of the attributes of this node that should be displayed
   * in relationship format. This may return children other than just the direct
   * children. The children of invisible nodes are included.
   */
  public Iterator getDiagramAttributes()
  {
    List children = new ArrayList();
    // Pass off the work to a local method
    processDiagramChildren(children, true);
    return children.iterator();
  }

  /**
   * Return the appropriate children for diagram attributes or elements, based
   * on the particular boolean.
   */
  protected void processDiagramChildren(List children, boolean attributes)
  {
    int len = getReadOnlyChildCount();
    for (int i = 0; i < len; i++)
    {
      ElemNode child = (ElemNode)getReadOnlyChildAt(i);
      // Type 5 children are skipped together with all of their descendants, because there is no
      // recursion into them.
      if (child.getElemType() == 5)
      {
        // This element type is not shown in diagrams.
        continue;
      }

      // An invisible child is never listed itself. Its own children are listed in its place,
      // flattened to this level.
      if (child.isVisible() == false)
      {
        child.processDiagramChildren(children, attributes);
      }
      else
      {
        // Only produce the kind of element requested.
        if ((attributes && child.getElemType() == 1)
            || (!attributes && child.getElemType() != 1))
        {
          children.add(child);
        }
      }
    }
  }

  /**
   * Sets the namespace of this element to the namespace uri of the other
   * element, which must be found in the namespace containers of this struct.
   */
  public void copyNamespaceUriFrom(ElemNode otherElem)
  {
    String nsUri = otherElem.getNamespaceUri();
    // With no URI on the other element, this element's namespace index is left unchanged.
    if (nsUri == null)
    {
      return;
    }

    XmlRepRuntimeImpl xmlRep = getAndCheckXmlRepRuntime();
    NamespaceNode nsNode = getStructNode().getNsHolderDelegate(this)
        .findNamespaceByUri(nsUri, xmlRep);
    // The URI must be known to this struct's namespace containers, otherwise a DesignException 114
    // is thrown.
    if (nsNode == null)
    {
      String error = NLS.bind(Messages.ElemNode_NamespaceUriNotFoundInNamespaceContainer,
          new Object[] {nsUri, getStructNode().getNsHolderDelegate(this).getNamespaceContainerNodes(xmlRep), otherElem.getStructNode() });
      throw new DesignException(114,
          error);
    }
    setNamespaceIndex(getStructNode().addElemNamespace(nsNode, this));
  }

  @Override
  public Object cloneNoChildren(int reason)
  {
    ElemNode elemNode = (ElemNode)super.cloneNoChildren(reason);
    // Every clone counts as an element creation, whatever the reason.
    TransformCounters.getCurrent_2()._elemCreation++;
    if (reason == 1)
    {
      // Reset the icon type and drop the saved copies from the clone
      setIconType(-1);
      elemNode.clearoutSavedCopies();
    }
    return elemNode;
  }

  @Override
  public void postCloneFixup(BaseNode structNode, int level)
  {
    _structNode = (StructNode)structNode;
    // Only the top of the cloned tree starts the inheritance fixup and validation. The fixup
    // recurses over all children itself, so each element is handled exactly once.
    if (level == 0)
    {
      // This will make a copy of the inheritance objects for a complete
      // copy when appropriate.
      postCloneInheritanceFixup(false /*
                                       * inherits set to true if needed in the
                                       * recursion
                                       */);
      conditionalValidateAfterModified(0);
    }
    // This runs at every level, unlike the inheritance fixup.
    fixupProjectNode();

    super.postCloneFixup(structNode, level);
  }

  /**
   * If this node is still inheriting from the source, and it has saved copies
   * inherited from the source, then we need to clone those copies.
   */
  private void postCloneInheritanceFixup(boolean parentInherits)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("postCloneInheritanceFix: " + this + " parentInherits: "
          + parentInherits);
    }

    // Reset the icon based on the inheritance
    setIconType(-1);

    // parentInherits is passed on to the children and becomes true below any element that has
    // inheritsFrom, even with copy rule 0. Such an element drops its own pointers, yet its
    // descendants keep theirs.
    boolean thisInherits = parentInherits;

    if (hasInheritsFrom())
    {
      parentInherits = true;
      if (getInheritsFromCopyRule() != 0)
      {
        thisInherits = true;
      }
    }

    if (thisInherits == false)
    {
      // If we are not inheriting, or our ancestors are not inheriting,
      // then remove the pointers
      _log.debug("postCloneInheritanceFix: clearing inheritance pointers");
      setInheritedElem(null);
      setInheritedElemAtInheritsFrom(null);
      setSavedOrigCopy(null);
      setSavedOrigCopyAtInheritsFrom(null);
    }
    else
    {
      // If this is still inheriting, but there are saved copies,
      // then we need to make them point to the copies
      if (_savedOrigCopy != null)
      {
        // Saved copies are cloned with reason 1, which clears the clone's own saved copies. The
        // new element therefore does not share saved copies with the source, and no nested copies
        // are carried.
        ElemNode clonedElem = (ElemNode)_savedOrigCopy
            .cloneNode(1);
        setSavedOrigCopy(clonedElem);
      }
      if (_savedOrigCopyAtInheritsFrom != null)
      {
        ElemNode clonedElem = (ElemNode)_savedOrigCopyAtInheritsFrom
            .cloneNode(1);
        setSavedOrigCopyAtInheritsFrom(clonedElem);
      }

      if (_savedDerivedCopy != null)
      {
        ElemNode clonedElem = (ElemNode)_savedDerivedCopy
            .cloneNode(1);
        setSavedDerivedCopy(clonedElem);
      }
    }

    // Recurse
    int len = getAllChildCount();
    // The recursion passes parentInherits, not thisInherits. An inheriting parent with copy rule 0
    // still lets its children keep their pointers.
    for (int i = 0; i < len; i++)
    {
      ((ElemNode)getAllChildAt(i)).postCloneInheritanceFixup(parentInherits);
    }
  }

  /**
   * Re-establishes the inheritance pointer to the struct of this project and
   * does the same for the saved derived copy.
   */
  protected void fixupProjectNode()
  {
    if (getInheritsFromFile() != null)
    {
      StructNode inheritsFrom = getInheritsFrom();

      // This is an identity comparison. Inheritance status is only reset when the reference
      // resolves to a different object for this project.
      StructNode newInheritsFrom = (StructNode)fixReferenceForThisProject(inheritsFrom);

      // If they are different, then set the new inheritance information
      if (inheritsFrom != newInheritsFrom)
      {
        setInheritsFromWithStatus(newInheritsFrom);
      }
    }

    if (_savedDerivedCopy != null)
    {
      _savedDerivedCopy.fixupProjectNode();
    }
  }

  /**
   * Allows conditional validation while exporting.
   */
  @Override
  public String exportToPrintableXmlString(boolean exportChildren)
      throws IOException
  {
    // The finally block always ends the allow state, even when the export throws.
    startCondValidateAllow();
    try
    {
      return super.exportToPrintableXmlString(exportChildren);
    }
    finally
    {
      endCondValidateAllow();
    }
  }

  public static IPath getPackageBase(IPath packagePath, IFile file)
  {
    // The first segment and the file name are dropped from the project-relative path. That many
    // trailing segments are then removed from packagePath. Example: file "src/a/b/X.xsd" gives
    // "a/b" (2 segments), so packagePath "com/x/a/b" becomes "com/x".
    IPath thisPath = file.getProjectRelativePath()
        .removeFirstSegments(1).removeLastSegments(1);

    IPath packageBase = packagePath.removeLastSegments(thisPath.segmentCount());
    return packageBase;

  }

  void writeJavaDescription(int order, String indentSpaces,
      String packageBase, Writer os) throws IOException
  {
    if (getDescription() != null) {
      os.write(indentSpaces + "@" + packageBase + "."
        + "TdmDescription" + "(\"" + getDescription() + "\")\n");
    }
    os.write(indentSpaces + "@" + packageBase + "." + "TdmOrder"
        + "(\"" + order + "\")\n");
    // Data types 0 and 2 produce no TdmType annotation.
    if (getDataType() != 0 && getDataType() != 2)
    {
      os.write(indentSpaces + "@" + packageBase + "." + "TdmType"
        + "(\"" + getDataType() + "\")\n");
    }
  }

  void writeJavaField(int order, String indentSpaces, String packageBase,
      String className, String qualName, Writer os) throws IOException
  {
    // Need to convert the type package names
    packageBase = packageBase.replace("/", ".");
    // The same annotations are written three times: before the field, the getter and the setter.
    writeJavaDescription(order, indentSpaces, packageBase, os);
    String array = "";
    // A max above 1, or -1 for unbounded, makes the field an array. A max of 0 or 1 gives a single
    // value.
    if (getOccurMaxTimes() > 1 || getOccurMaxTimes() == -1) {
      array = "[]";
    }
    String fieldName = JavaUtils.fixJavaFieldName(qualName).toLowerCase();
    // The property name is the lowercased field name capitalized, e.g. "name" gives getName and
    // setName.
    String propertyName = PropertySupport.capitalize(fieldName);
    os.write(indentSpaces + "public " + className + array + " " + fieldName
        + ";\n");
    writeJavaDescription(order, indentSpaces, packageBase, os);
    os.write(indentSpaces + "public " + className + array + " get"
        + propertyName + "() {\n");
    os.write(indentSpaces + "  return " + fieldName + ";\n");
    os.write(indentSpaces + "}\n");
    writeJavaDescription(order, indentSpaces, packageBase, os);
    os.write(indentSpaces + "public void set" + propertyName + "("
        + className + array + " " + fieldName + ") {\n");
    os.write(indentSpaces + "  this." + fieldName + " = "
        + fieldName + ";\n");
    os.write(indentSpaces + "}\n");    
  }

  /**
   * Write out java code for this element.
   */
  @Override
  public void exportToJava(int indent, IPath packagePath, String packageBase,
      Writer os) throws IOException
  {
    String indentSpaces = Util.indent(indent);
    String qualName = getQualifiedNameIgnoreCase();
    // Group nodes become either a field typed by the inherited struct's class, or an inner class
    // holding the children.
    if (getGroupType() != 0)
    {
      StructNode inherited = getInheritsFrom();
      if (inherited != null)
      {
        inherited.getRootElem();

        // Now determine the path
        IPath inheritedPath = getInheritsFromFile().getProjectRelativePath()
            .removeFirstSegments(1).removeLastSegments(1);

        // Prepend the package base
        inheritedPath = new Path(packageBase).append(inheritedPath);
        // The package path is lowercased, but the class name taken from the file name is not.
        // Example: packageBase "com/x" and inherits file "src/types/Addr.xsd" give "com/x/types".
        // If the fixed class name is Addr, the field type is "com.x.types.Addr".
        inheritedPath = new Path(inheritedPath.toString().toLowerCase());
        String path = BaseTypeNode.removeExtensionStatic((getInheritsFromFile()).getName());
        path = JavaUtils.fixJavaClassName(path);
        inheritedPath = inheritedPath.append(path);
        writeJavaField(getPositionInParent(), indentSpaces, packageBase,
            inheritedPath.toString().replace("/", "."), qualName, os);

        return;
      }

      // Not inherited, write out an inner class holding the children
      String className = JavaUtils.fixJavaClassName("C" + qualName + "_"
              + indent);

      os.write(indentSpaces + "public class " + className + " {\n");
      int len = getChildCount();
      for (int i = 0; i < len; i++)
      {
        // Children are written inside the inner class, two spaces further in.
        getChildAt(i).exportToJava(indent + 2,
          packagePath, packageBase, os);
      }
      os.write(indentSpaces + "}\n");
      writeJavaField(getPositionInParent(), indentSpaces, packageBase, className, qualName, os);
      return;
    }

    // Outside of groups, element types other than 0 produce no Java output.
    if (getElemType() != 0)
    {
      // Only elements are written out here
      return;
    }

    // This is a value
    if (getDataType() > 0)
    {
      writeJavaField(getPositionInParent(), indentSpaces, packageBase,
        Types.typeToJavaClass(getDataType()).getName(), qualName, os);
    }
    else
    {
      // This text is written without indentation directly into the Java output.
      os.write("unknown type: " + getName() + "\n");
    }
  }

  /**
   * Return a qualified named that must be unique within the parent NOTE: If we
   * get really paranoid, this should detect out of order parsing and take the
   * position into account.
   */
  private String getQualifiedNameIgnoreCase()
  {
    // The root has no siblings, so its plain name is used.
    BaseNode parentNode = getParentBaseNode();
    if (parentNode == null)
    {
      return getName();
    }

    // Counts the preceding siblings with the same name, plus this one
    int index = 0;

    int childLen = parentNode.getChildCount();
    for (int j = 0; j < childLen; j++)
    {
      BaseNode childNode = parentNode.getChildAt(j);

      if (this == childNode)
      {
        index++;
        // Once we find ourselves we can stop, later siblings don't matter
        break;
      }

      // Names are compared ignoring case. With siblings "A", "B", "a" before this "A", the index
      // is 3 and the result is "A[3]". The first occurrence never gets a suffix.
      if (getName().equalsIgnoreCase(childNode.getName()))
      {
        index++;
      }
    }

    if (index > 1)
    {
      return getName() + "[" + index + "]";
    }
    else
    {
      return getName();
    }
  }

  @Override
  protected Object propValueFromString(String propName, Class type,
      String value)
  {
    // useChildrenOf is the path of an element in this struct
    if (propName.equals("useChildrenOf"))
    {
      // The value is resolved as an element path through the struct node, so a struct node must
      // already be set.
      return getStructNode().findElem(value);
    }

    return super.propValueFromString(propName, type, value);
  }

  @Override
  protected boolean isExprReparseAllowed()
  {
    // Expression parsing is only done when there is a struct node
    if (_structNode != null)
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean isRemoveExprAllowed()
  {
    if (getElemType() != 5)
    {
      return true;
    }
    return false;
  }

  @Override
  public void doExport(ImportExportContext context) throws IOException
  {
    // This must match the current version given to importVersion in doImportProperties. Every
    // "_version >=" gate there depends on it.
    int version = 21;
    boolean print = context.isPrintable();

    context.exportVersion(167, version);

    // conflict is always exported as false.
    context.exportPropBoolean(false, "conflict");

    context.exportPropBoolean(isIgnoreInheritedAdditions(),
        "ignoreInheritedAdditions");

    context.exportPropBoolean(isDifferentFromInheritedFlag(0),
        "differentFromInherited");
    context.exportPropBoolean(isDifferentFromInheritedFlag(128),
        "differentFromInheritedAtInheritsFrom");
    context.exportPropInt(_differentFromInheritedCount, "differentFromInheritedCount");
    context.exportPropInt(_inheritsFromIncarnation, "inheritsFromIncarnation");

    // The children of an inherited element are not exported unless printing
    // or the element differs from what it inherits and needs no inherit init.
    if (print || _inheritsFromFile == null || isDifferentFromInherited()
        && !isNeedInheritInit()) {
      setChildrenExported(true);
    } else {
      if (_log.isDebugEnabled())
      {
        _log.debug("doExport: " + this + " - skipping export of children");
      }
      setChildrenExported(false);
    }

    if (_recursiveInheritElem != null) {
      // The element is exported only as a path, which is resolved against this element's struct on
      // import. So it has to belong to the same struct.
      if (_recursiveInheritElem.getStructNode() != getStructNode())
      {
        Util.impossible("RecursiveInheritElem not in this struct");
      }
      context.exportPropString(_recursiveInheritElem.getIdentifyingPath(), "recursiveInheritElem");
    }

    context.exportObject(_structNode, "structNode");
    context.exportObject(_savedOrigCopy, "savedOrigCopy");
    // Indexes 0-5 match TEXT_PROP_NAMES. Null texts are not written.
    for (int i = 0 ; i <= 5 ; i++) {
      if (getText(i) != null) {
        context.exportString(getText(i), TEXT_PROP_NAMES[i]);
      }
    }
    context.exportString(_templateAnchor, "templateAnchor");
    context.exportObject(_savedDerivedCopy, "savedDerivedCopy");
    context.exportPropLong(_inheritsFromTimestamp, "inheritsFromTimestamp");
    context.exportPropBoolean(isNeedInheritInit(), "needInheritInit");
    context.exportPropBoolean(isInheritsInThisStruct(), "inheritsInThisStruct");
    context.exportObject(_savedOrigCopyAtInheritsFrom, "savedOrigCopyAtInheritsFrom");
    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context)
  throws IOException
  {
    _version = context.importVersion(167, 21);

    super.doImportProperties(context);

    if (_version >= 6)
    {
      setDifferentFromInheritedFlag(context.importPropBoolean("differentFromInherited"), 0);
      setDifferentFromInheritedFlag(context.importPropBoolean("differentFromInheritedAtInheritsFrom"), 128);
      _differentFromInheritedCount = context.importPropInt("differentFromInheritedCount");
      _inheritsFromIncarnation = context.importPropInt("inheritsFromIncarnation");
      setIgnoreInheritedAdditions(context.importPropBoolean("ignoreInheritedAdditions"));
    }

    if (_version >= 11)
    {
      _inheritsFromTimestamp = context.importPropLong("inheritsFromTimestamp");
      setNeedInheritInit(context.importPropBoolean("needInheritInit"));
    }
    else
    {
      // Before version 11, noChildrenExported served as the marker that inheritance init was
      // needed.
      if (context.importPropBoolean("noChildrenExported"))
      {
        // Older versions marked this with noChildrenExported
        setNeedInheritInit(true);
      }
    }
    if (_version >= 12) {
      setInheritsInThisStruct(context.importPropBoolean("inheritsInThisStruct"));
    } else {
      // All elements that have inheritance pointers at this point
      // are in this struct
      setInheritsInThisStruct(true);

      // The old difference flag and count are not kept; an element that was
      // marked different is only marked as maybe different
      if (isDifferentFromInheritedFlag()) {
        setMaybeDifferentFromInherited(true);
      }
      setDifferentFromInheritedFlag(false, 0);
      _differentFromInheritedCount = 0;
    }

    if (_version >= 18) {
      String path = context.importPropString("recursiveInheritElem");
      if (path != null) {
        // Set up as much as we can now, the rest will be done in doImportObjects
        Map tempStorage = context.createTempStorageMap(this);
        tempStorage.put("recursiveInheritElem", path);
      }
    }

    // Before version 13, group type 5 is converted to group type 0.
    if ((_version < 13) && (_groupType == 5))
    {
      _groupType = 0;
    }

    if (_version < 14)
    {
      // Before version 14 the data type was stored in an older long encoding. Two values map to a
      // type plus a data format, and the rest are converted through Types.
      long oldType = context.importPropLong("dataType");
      if (oldType == 131072L) {
        setDataType(31);
        setDataFormat(301);
      } else if (oldType == 262144L) {
        setDataType(32);
        setDataFormat(401);
      } else {
        setDataType(Types.getTypeFromOldType(oldType));
      }
    }
    else
    {
      _dataType = context.importPropInt("dataType");
    }

    if (_version < 15) {
      // Handle the backward compatibility of the copy rules
      switch (_inheritsFromCopyRule) {
      case 1:
        _inheritsFromCopyRule = 31;
        break;

      case 2:
        _inheritsFromCopyRule = 16;
        break;

      default:
        break;
      }
    }

    // Bit 0x10 set on versions before 16 also sets bit 4.
    if (_version < 16 && ((_inheritsFromCopyRule & 0x10) != 0))
    {
      // If relationship was set, make sure it is restricted at the
      // same level.
      _inheritsFromCopyRule |= 4;
    }

    // Before version 17, groups may have carried a data type; it is cleared.
    if (_version < 17 && _dataType != 0 && _groupType != 0)
    {
      // Groups carry no data type
      _dataType = 0;
    }
  }

  @Override
  public void doImportObjects(ImportExportContext context) throws IOException
  {
    boolean runtimeOnly = context.getRuntime().isRuntimeOnly();

    if (_version >= 6)
    {
      _structNode = (StructNode)context.importObject("structNode");
      _savedOrigCopy = (ElemNode)context.importObject("savedOrigCopy");
      for (int i = 0 ; i <= 5 ; i++) {
        String text = context.importString(TEXT_PROP_NAMES[i]);
        // Texts are still read when runtime-only so that the import consumes them. They are just
        // not stored.
        if (!runtimeOnly) {
          setText(i, text);
        }
      }
      _templateAnchor = context.importString("templateAnchor");
      
      // Element objects are only imported here when the runtime element node version is 0.
      if (getRuntimeElemNodeVersion() == 0)
      {
        doImportElemObjects(context);
      }
    }
    if (_version >= 10)
    {
      _savedDerivedCopy = (ElemNode)context.importObject("savedDerivedCopy");
    }
    if (_version >= 12)
    {
      _savedOrigCopyAtInheritsFrom = (ElemNode)context.importObject("savedOrigCopyAtInheritsFrom");
    }

    // Only versions up to 17 carry a separate defaultValue entry.
    if (_version <= 17) {
      // Versions 17 and earlier stored the default value here
      String defaultValue = context.importString("defaultValue");
      if (defaultValue != null) {
        setDefaultValue(defaultValue);
      }
    }

    if (_version >= 18)
    {
      Map tempStorage = context.getTempStorageMap(this);
      if (tempStorage != null) {
        String path = (String)tempStorage.get("recursiveInheritElem");
        if (path != null) {
          // The path is only resolved when a struct node was imported. Otherwise the element stays
          // unset.
          if (_structNode != null) {
            _recursiveInheritElem = _structNode.findElem(path, false);
            if (_recursiveInheritElem != null) {
              if (_recursiveInheritElem.getStructNode() != getStructNode()) {
                Util.impossible("RecursiveInheritElem not in this struct");
              }
            }
          }
        }
        // The temp storage is destroyed whether or not the path resolved.
        context.destroyTempStorageMap(this);
      }
    }

    super.doImportObjects(context);

    // Files older than version 18 have their last validation marker invalidated.
    if (_version < 18) {
      invalidateLastSIValidated();
    }
  }

  /**
   * The display string for lists, with the struct at the front of the string.
   */
  public String listDisplayString()
  {
    if (getStructNode() == null)
    {
      return "<no struct> " + getIdentifyingPath();
    }
    else
    {
      return getStructNode().listDisplayString() + " " + getIdentifyingPath();
    }
  }

  /**
   * This is the displayed string for the thing in the tree.
   */
  @Override
  public String treeDisplayString()
  {
    return treeDisplayString(null);
  }

  /**
   * This allows the tree to change the display string for this
   * thing.
   */
  public String treeDisplayString(String iterText)
  {
    if (getName() == null)
    {
      return "";
    }

    // Add the iteration factors if needed
    if (!isRoot() && iterText == null)
    {
      iterText = getIterText();
    }

    String name = getQualifiedName(2, getName(), 0);
    String desc = getDescription();

    if (iterText == null)
    {
      if (desc != null)
      {
        // Two spaces separate the name, with any iteration text, from the description.
        return name + "  " + desc;
      }
      return name;
    }
    if (desc != null)
    {
      return name + iterText + "  " + desc;
    }
    else
    {
      return name + iterText;
    }
  }

  @Override
  public String toString()
  {
    try
    {
      // The path is built with conditional validation ignored. The finally block restores the
      // previous state even if building the path throws.
      startCondValidateIgnore();
      return getIdentifyingPath();
    }
    finally
    {
     endCondValidateIgnore();
    }
  }

  /**
   * The copy utility is always needed for copy rule 24.
   */
  @Override
  public boolean isCopyUtilityNeeded()
  {
    if (getInheritsFromCopyRule() == 24)
    {
      return true;
    }
    return super.isCopyUtilityNeeded();
  }
}
