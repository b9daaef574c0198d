/*
 * Extends the expression code generation node with a single _autoEmit flag that callers set and
 * read; generation itself is inherited unchanged.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

/** A branch within a choice */
public class CodeGenChoiceNodeImpl extends CodeGenExprNodeImpl implements
    CodeGenExprNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Stays false until setAutoEmit is called.
   */
  protected boolean        _autoEmit;

  public CodeGenChoiceNodeImpl(BaseTypeNode typeNode)
  {
    super(typeNode);
  }

  public boolean isAutoEmit()
  {
    return _autoEmit;
  }

  public void setAutoEmit(boolean val)
  {
    _autoEmit = val;
  }

}
