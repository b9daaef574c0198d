/*
 * Imports an XML Schema or a DTD into struct nodes by handing the parsing to an
 * XsdImportProcessor. doImportSubclass builds that processor from the importer's inherited state,
 * runs the import and then moves _containerResource to the processor's directory node. Most of the
 * hook methods that Importer calls during hookup forward straight to the processor, so they must
 * not run before doImportSubclass has created it. The namespace type and the validation-warning
 * flag are copied into the processor when it is built, so set them beforehand.
 */
package com.valtano.transform.rep.xml;

import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class XsdImporter extends Importer
{
  private static final Log _log = LoggerSupport.makeLogger();

  protected XsdImportProcessor _xsdImportProcessor;

  /**
   * Starts at the static default; it is read only when the processor is built, so changing it
   * during an import has no effect on that import.
   */
  protected int _useNamespaceType = getDefaultUseNamespaceType();

  protected boolean _showXSDValidationWarnings;

  public XsdImporter()
  {
  }

  public int getUseNamespaceType()
  {
    return _useNamespaceType;
  }

  public void setUseNamespaceType(int useNamespaceType)
  {
    _useNamespaceType = useNamespaceType;
  }

  /**
   * This is the default namespace usage type.
   */
  public static int getDefaultUseNamespaceType()
  {
    return 1;
  }

  public void setDirPath(String dirPath)
  {
    setupStructDirPath(dirPath);
  }

  protected void reportProgress(String msg)
  {
    _xsdImportProcessor.reportProgress(msg);
  }

  /**
   * Returns 1 while no processor exists, so progress sizing can be asked for before the import
   * starts.
   */
  protected int getWorkedPerFile()
  {
    if (_xsdImportProcessor == null)
      return 1;
    return _xsdImportProcessor.getWorkedPerFile();
  }

  public void doImportSubclass(IProgressMonitor monitor) throws Exception
  {
    if (_executionStatus == null)
      Util.impossible("XSDImporter requires a results object");

    // Runs first because _nsContainerNode is passed to the processor constructor on the next
    // lines.
    makeNamespaceContainer();

    // The status is cast to ExecutionStatusImpl, so the results object must be of that class.
    _xsdImportProcessor = new XsdImportProcessor(this,
      (ExecutionStatusImpl)_executionStatus, _editorApi, _createdNodeDirAction,
      _containerResource, _nsContainerNode, _useNamespaceType, monitor);

    _xsdImportProcessor.setShowXSDValidationWarnings(_showXSDValidationWarnings);

    // The character stream is resolved here so that whichever import path runs next can read the
    // input source the same way.
    ResourceHelper.resolveInputSourceCharacterStream(_inputSource);

    // A type whose short name is exactly "dtd" is parsed as a DTD; every other type is read as a
    // schema.
    if (_type.getShortName().equals("dtd"))
      _xsdImportProcessor.importFromDtd(_inputSource);
    else
      _xsdImportProcessor.importFromInputSource(_inputSource);

    // Later Importer steps then use the directory node the processor ended with, not the one set
    // before the import.
    _containerResource = _xsdImportProcessor.getDirNode();
  }

  public StructNode getStructFromNative(Object nativeObj)
  {
    return _xsdImportProcessor.getStructFromNative(nativeObj);
  }

  public Object getNativeFromStruct(StructNode structNode)
  {
    return _xsdImportProcessor.getNativeFromStruct(structNode);
  }

  protected Collection getNativeStructs()
  {
    return _xsdImportProcessor.getNativeStructs();
  }

  protected Object getSuperFromNative(Object nativeObj)
  {
    return _xsdImportProcessor.getSuperFromNative(nativeObj);
  }

  protected boolean canBeSubclass(Object nativeObj)
  {
    return _xsdImportProcessor.canBeSubclass(nativeObj);
  }

  /**
   * The base class map is tried first, and the processor builds its own only when the base one
   * returns false; the result is false only if both fail.
   */
  protected boolean buildSuperSubclassMap()
  {
    if (!super.buildSuperSubclassMap())
      if (!_xsdImportProcessor.buildSuperSubclassMap())
        return false;
    return true;
  }

  protected boolean allowUseChildrenOf()
  {
    return _xsdImportProcessor.allowUseChildrenOf();
  }

  protected boolean approveElemToHookUp(ElemNode elemNode, HookupHolder hh,
    Map<StructNode, Set> subclassMap, StructNode structNode)
  {
    return _xsdImportProcessor.approveElemToHookUp(elemNode, hh, subclassMap, structNode);
  }

  protected void hookupAdditionalElems(
    Map<StructNode, List> structParentToChildElems,
    Map<StructNode, Set> subclassMap, Map<StructNode, String> structToElemNameMap, Set<ElemNode> elemsToValidate)
  {
    _xsdImportProcessor.hookupAdditionalElems(structParentToChildElems, subclassMap,
      structToElemNameMap, elemsToValidate);
  }

  public boolean addSubclassChoice(ElemNode elemNode, HookupHolder hh,
    Map<StructNode, List> structParentToChildElems, Map<StructNode, Set> subclassMap,
    Map<StructNode, String> structToElemNameMap, List<HookupHolder> additionalHookupHolders)
  {
    return _xsdImportProcessor.addSubclassChoice(elemNode, hh, subclassMap, structToElemNameMap);
  }

  protected String getNativeName(Object nativeObj)
  {
    return _xsdImportProcessor.getNativeName(nativeObj);
  }

  public boolean isShowXSDValidationWarnings()
  {
    return _showXSDValidationWarnings;
  }

  public void setShowXSDValidationWarnings(boolean showValidationWarnings)
  {
    _showXSDValidationWarnings = showValidationWarnings;
  }
}
