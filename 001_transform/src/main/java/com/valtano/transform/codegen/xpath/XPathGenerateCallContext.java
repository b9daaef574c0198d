/*
 * Carries the per-call state used while emitting XQuery text for one output map elem.
 * emitStartTextIfRequired opens the text constructor once. It may then open a saveOutputValue call
 * and at most one conversion wrapper, chosen by data type and padding, and records in public flags
 * what it opened. Each opened call ends with a trailing comma, so the value and the closing text
 * are appended after it.
 */
package com.valtano.transform.codegen.xpath;

import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.struct.RepNode;

public class XPathGenerateCallContext
  extends GenerateCallContext
{
  // The position in the string buffer
  public int _sbPosition;

  // For xpath there are two direct flags we are often interested
  // in, so we keep them as direct fields
  public static final int GP_NAME = 1;
  public static final int GP_VALUE = 2;
  public int _genParameters;
  
  public boolean _needNil;
  
  public boolean _textEmitted;
  
  public boolean _wrapperEmitted;

  public boolean _saveValueEmitted;
  
  public RepNode _repNode;

  public CodeGenContext _context;
  
  // The elem node that we are generating text for, if applicable
  public MapElemNode _mapElemNode;

  /**
   * Appends a run of zeros as long as the elem's min size. For example, a min size of 4 appends
   * "0000", and a min size of 0 or less appends nothing.
   */
  protected void emitPadding(StringBuffer buf, RuntimeElemNode elemNode)
  {
    String pad = "";
    int len = elemNode.getMinSize();
    for (int ii = 0; ii < len; ii++)
      pad += "0";

    buf.append(pad);
  }
  
  public void emitStartTextIfRequired(StringBuffer sb)
  {
    // This guard means the opening is emitted at most once per call context, so repeated calls
    // append nothing.
    if (_textEmitted)
      return;

    _textEmitted = true;
    sb.append("  text { ");

    boolean padOutput = false;
    // A null rep node means no padding
    if (_repNode != null && _repNode.isPadOutput())
    {
      padOutput = true;
    }

    // Save this value if the elem is referenced as output
    if (_context.getCodeGen().getReferencedAsOutput().contains(_mapElemNode))
    {
      _saveValueEmitted = true;
      // The saveOutputValue call is opened with the quoted string form of the map elem as its
      // first argument. The value that follows becomes its second argument.
      RuntimeSupport.emitRuntimeSupportCall(sb, "saveOutputValue");
      sb.append("\n  ('");
      sb.append(_mapElemNode.toString());
      sb.append("',");
    }

    // Only the first matching branch runs. The string and category 100 branches open a wrapper
    // only when padding is on and min size is positive. The date, decimal and category 102
    // branches always open one, so _wrapperEmitted is set in every case where a call is opened.
    if (_mapElemNode.getDataType() == Types.STRING)
    {
      if (padOutput && _mapElemNode.getMinSize() > 0)
      {
        RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputString");
        sb.append("\n  (");
        sb.append(_mapElemNode.getOccurMinTimes());
        sb.append(",");
        sb.append(_mapElemNode.getMinSize());
        sb.append(",");
        _wrapperEmitted = true;
      }
    }
    else if (Types.isCategory(100, _mapElemNode.getDataType()))
    {
      if (padOutput && _mapElemNode.getMinSize() > 0)
      {
        RuntimeSupport.emitRuntimeSupportCall(sb, "formatNumber");
        sb.append("\n  (");
        sb.append(_mapElemNode.getOccurMinTimes());
        sb.append(",'");
        // The pad goes in as a quoted literal. For example, with min occurs 1 and min size 3 the
        // arguments read (1,'000', with the value to follow.
        emitPadding(sb, _mapElemNode);
        sb.append("',");
        _wrapperEmitted = true;
      }
    }
    else if (RuntimeSupport.isNeedsDateConvert(_repNode == null ? null : _repNode.getRepRuntime(),
        _mapElemNode.getDataType()))
    {
      RuntimeSupport.emitRuntimeSupportCall(sb, "convertDataDate");
      // The convertDataDate arguments are false(), the data type, the format, the min and max size
      // and the quoted identifying path, in that order.
      sb.append("\n  (false(),");
      sb.append(_mapElemNode.getDataType());
      sb.append(",");
      sb.append(_mapElemNode.getDataFormat());
      sb.append(",");
      sb.append(_mapElemNode.getMinSize());
      sb.append(",");
      sb.append(_mapElemNode.getMaxSize());
      sb.append(",'");
      sb.append(_mapElemNode.getIdentifyingPath());
      sb.append("',");
      _wrapperEmitted = true;
    }
    else if (_mapElemNode.getDataType() == Types.DECIMAL)
    {
      RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputImpliedDecimal");
      sb.append("\n  (");
      sb.append(_mapElemNode.getOccurMinTimes());
      sb.append(",'");
      // Without padding, the pad argument is the empty literal '', so the argument count stays the
      // same.
      if (padOutput && _mapElemNode.getMinSize() > 0)
      {
        emitPadding(sb, _mapElemNode);
      }
      sb.append("',");
      sb.append(_mapElemNode.getDecimalPositions());
      sb.append(",");
      _wrapperEmitted = true;
      _forceCast = true;
    }
    else if (Types.isCategory(102, _mapElemNode.getDataType()))
    {
      RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputFloat");
      sb.append("\n  (");
      sb.append(_mapElemNode.getOccurMinTimes());
      sb.append(",'");
      if (padOutput && _mapElemNode.getMinSize() > 0)
      {
        emitPadding(sb, _mapElemNode);
      }
      sb.append("',");
      _wrapperEmitted = true;
      _forceCast = true;
    }
  }
}
