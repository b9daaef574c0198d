/*
 * Defines a function node that converts a single input to or from binary form, with the direction
 * chosen by _fromBinary. The constructor creates one argument, Input, which setFromBinary,
 * getDataType and setDataType all address as child 0. The direction decides where the user-facing
 * data type lives: in the return type when reading from binary, and in the argument type when
 * converting to binary. Data type, data format and encoding are exposed as editable properties,
 * and export and import persist the direction flag.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.io.IOException;

public class BinaryConversionNode extends FuncNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  public static final String DATATYPE = "dataType";
  public static final String DATAFORMAT = "dataFormat";
  public static final String ENCODING = "encoding";
  public static final String FROMBINARY = "fromBinary";

  // True for binary -> other, false for other -> binary
  boolean _fromBinary;

  protected int _dataType;

  protected int _dataFormat;

  protected String _encoding;

  public BinaryConversionNode()
  {
    this(null);
  }

  public BinaryConversionNode(BaseTypeNode type)
  {
    super(type);

    // Child 0 is created here, and setFromBinary casts getChildAt(0) without a count check, so it
    // relies on this argument existing.
    FuncArgNode.createArg(this, "Input", 3, false, false);
    _variableArgs = false;
    _dataFormat = 0;
  }

  /**
   * True for binary -> other, false for other -> binary
   */
  public boolean isFromBinary()
  {
    return _fromBinary;
  }

  public void setFromBinary(boolean fromBinary)
  {
    _fromBinary = fromBinary;
    FuncArgNode funcArg = (FuncArgNode) getChildAt(0);
    // Both types are reset for the chosen direction, e.g. true gives argument type 3 and return
    // type 2, so any data type set earlier is overwritten. Call setDataType only after choosing
    // the direction.
    if (fromBinary) {
      funcArg.setArgType(3);
      setReturnType(2);
    }
    else {
      funcArg.setArgType(2);
      setReturnType(3);
    }
  }

  public int getDataType()
  {
    // Like setDataType, the funcarg type when converting to binary
    if (!_fromBinary && getChildCount() > 0) {
      return ((FuncArgNode) getChildAt(0)).getArgType();
    }
    return getReturnType();
  }

  public void setDataType(int dataType)
  {
    if (_fromBinary) {
      setReturnType(dataType);
    }
    else {
      // Change the funcarg type
      if (getChildCount() > 0) {
        FuncArgNode funcArg = (FuncArgNode) getChildAt(0);
        funcArg.setArgType(dataType);
      }
    }
  }

  public int getDataFormat()
  {
    return _dataFormat;
  }

  public void setDataFormat(int dataFormat)
  {
    _dataFormat = dataFormat;
  }

  public String getEncoding()
  {
    return _encoding;
  }

  public void setEncoding(String encoding)
  {
    _encoding = encoding;
  }

  protected PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor[] pd = {
        PropertySupport.createPropertyDescriptor(getClass(), DATATYPE, new Object[] {
            "displayName", "Data Type" }),
        PropertySupport.createPropertyDescriptor(getClass(), DATAFORMAT, new Object[] {
            "displayName", "Data Format" }),
        PropertySupport.createPropertyDescriptor(getClass(), ENCODING, new Object[] {
            "displayName", "Encoding" }), };
    // The three descriptors are merged with the superclass descriptors by
    // PropertySupport.combinePds.
    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  private static final int CURRENT_VERSION = 1;

  public void doExport(ImportExportContext context) throws IOException
  {
    int version = CURRENT_VERSION;
    context.exportVersion(NodeTypeNumbers.FUNC_BINARYCONVERTNODE, version);

    if (version >= 1) {
      context.exportPropBoolean(_fromBinary, FROMBINARY);
    }

    super.doExport(context);
  }

  public void doImportProperties(ImportExportContext context) throws IOException
  {
    int version = context.importVersion(NodeTypeNumbers.FUNC_BINARYCONVERTNODE, CURRENT_VERSION);
    if (version >= 1) {
      _fromBinary = context.importPropBoolean(FROMBINARY);
    }
    super.doImportProperties(context);
  }

}
