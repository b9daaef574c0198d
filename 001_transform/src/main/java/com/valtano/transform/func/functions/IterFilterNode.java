package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

/** 
 * Base class for all loop filter functions.
 * see superclass for additional information.<p>
 * 
 */
public class IterFilterNode extends FuncNodeImpl implements UseIterCodeGen
{
  /**
   * Base class for loop filters; it adds no behaviour of its own.
   */
  private static final Log _log = LoggerSupport.makeLogger();

  public IterFilterNode(BaseTypeNode baseType)
  {
    super(baseType);
  }

}
