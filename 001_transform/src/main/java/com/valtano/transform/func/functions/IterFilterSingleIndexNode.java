package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

/** 
 * A loop filter that returns true for the index indicated in the argument.
 * see superclass for additional information.<p>
 * 
 */
public class IterFilterSingleIndexNode extends IterFilterNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  public static final String INDEX        = "index";

  protected int              _index;

  public IterFilterSingleIndexNode()
  {
    this(null);
  }

  public IterFilterSingleIndexNode(BaseTypeNode baseType)
  {
    super(baseType);
    setName("SingleIndex");
    setHelpId("func_iterfiltersingle");
    setReturnType(1);
    // Set the default index for new objects
    _index = 1;

    // The first param is an input value
    FuncArgNode.createArg(this, "Index", 12, false, true);

  }

  public static final int ARG_INDEX = 0;

  /**
   * Returns the index of element to process.
   * @return int
   */
  public int getIndex()
  {
    return _index;
  }

  /**
   * Sets the index of element to process.
   * @param argIndex The index to set
   */
  public void setIndex(int argIndex)
  {
    _index = argIndex;
  }

  @Override
  public PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor pd[] = 
    { 
      PropertySupport.createPropertyDescriptor(getClass(), INDEX, new Object[]
                               { "shortDescription", Messages.IterFilterSingleIndexNode_IndexOfElem,
                                 "displayName", Messages.IterFilterSingleIndexNode_Index }),
    };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  @Override
  public String exprTreeDisplayString(ExprNode argExpr)
  {
    // The display shows the configured index followed by a closing parenthesis.
    return super.exprTreeDisplayString(argExpr)
                               + Messages.IterFilterSingleIndexNode_0 + _index + ")"; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
