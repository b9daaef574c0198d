package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.utillog.Log;

/** 
 * A node that accesses the iteration variable in the enclosing map iteration.
 * see superclass for additional information.<p>
 * 
 */
public class IterCopyNode extends IterRefCopyNode implements UseIterCodeGen
{
  /**
   * This class differs from IterRefCopyNode only in its name, help id, return type and short name.
   */
  private static final Log _log = LoggerSupport.makeLogger();

  public IterCopyNode()
  {
    this(null);
  }

  public IterCopyNode(BaseTypeNode baseType)
  {
    super(baseType);
    setName("LoopCopy");
    setHelpId("func_itercopy");
    setReturnType(268435456);
  }

  /**
   * This short name identifies the function and is distinct from the display name "LoopCopy".
   */
  @Override
  public String getShortName()
  {
    return "iterCopy";
  }

}
