package com.valtano.transform;

import com.valtano.base.CompareTreesContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.MapNodeImpl;
import com.valtano.transform.map.MapRefNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.utillog.Log;

import java.util.List;
import java.util.Map;

/**
 * Carries state through a struct/map tree comparison, validation or fixup pass. Callers read and
 * write its fields directly.
 */
public class TransformCompareTreesContext extends CompareTreesContext
  {
  private static final Log _log = LoggerSupport.makeLogger();

  // The root of the structure (if building struct path, or
  // validating)
  public StructNode        _structNode;

  // The highest common ancestor structure node
  public StructNode        _ancestorStruct;

  // The root map node (if building struct path, or
  // validating)
  public MapNode           _mapNode;

  // The current map reference
  public MapRefNode        _mapRefNode;

  // Execution status used for reporting results
  public ExecutionStatusInternal       _results;

  // The map & struct validation options for the current map
  public int               _mapStructValOptions;

  public int               _condValOptions;

  public int               _uiValidateOptions;

  public int               _totalPathCols;

  // Tells whether the root node of the struct should be skipped
  public boolean           _skipRoot;

  public boolean           _autoFixNamespaceMismatch;

  // Contains info used to help map set inheritance
  public Map               _extractMapMap;

  public ExprHolderNodeImpl.FixupContext _fixupContext;

  public StandardMapNodeImpl.FixupContext _mapInheritFixupContext;

  // Used to find fixups for expression code
  public List<ExprHolderNodeImpl.ExprFixupInfo> _exprFixupInfoList;

  /**
   * Only _mapStructValOptions is decoded here. The other option fields do not appear in the text.
   */
  public String toString()
    {
    return super.toString() + " "
        + MapNodeImpl.validateOptionsToString(_mapStructValOptions)
        + "  struct: " + _structNode + " map: " + _mapNode;
    }
  }
