/*
 * Shared parent of IterContextEnclosingNode and IterContextNestedNode; it passes the base type to
 * FuncNodeImpl, declares UseIterCodeGen, and adds nothing else.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

public class IterContextNode extends FuncNodeImpl implements UseIterCodeGen
{
  private static final Log _log = LoggerSupport.makeLogger();

  public IterContextNode(BaseTypeNode baseType)
  {
    super(baseType);
  }
}
