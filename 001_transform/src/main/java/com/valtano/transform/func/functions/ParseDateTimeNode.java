/*
 * Defines a function node that parses its single string argument into a date/time value using a
 * configurable pattern property. At execution it evaluates argument 0 as a string. It then passes
 * the pattern, that value and the enclosing node's string form to RuntimeSupport.parseDateTime.
 * Until a pattern is set it reports a nonzero attention code, and its tree display then prompts
 * for a pattern instead of showing it.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;

public class ParseDateTimeNode extends FuncNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  public static final String PATTERN = "pattern";

  public static final String HELP_CONTEXT = "func_parsedatetime";

  /**
   * The pattern used to parse the date/time value
   */
  private String _pattern;

  public ParseDateTimeNode()
  {
    this(null);
  }

  public ParseDateTimeNode(BaseTypeNode tree)
  {
    super(tree);

    setName("ParseDateTime");
    setHelpId(HELP_CONTEXT);
    setReturnType(30);

    FuncArgNode.createArg(this, "Value", 2);
  }

  public void setPattern(String pattern)
  {
    _pattern = pattern;
  }

  public String getPattern()
  {
    return _pattern;
  }

  /**
   * Only null counts as missing; an empty pattern returns 0.
   */
  public int needsAttention()
  {
    if (_pattern == null)
    {
      return 3014;
    }
    return 0;
  }

  public Object execute(int returnType,
                        ExprNode exprNode,
                        ExprNode userFuncExpr,
                        ExecuteContext context)
  {
    // The argument is what we need to parse
    ExprNode childNode;

    // userFuncExpr is forwarded both to the argument lookup and to the evaluation below.
    childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    // The argument is evaluated with Types.STRING requested, and the result is cast to String.
    String value = (String) childNode.execute(Types.STRING,
                                              userFuncExpr,
                                              context);

    // The pattern is not checked here; execute relies on needsAttention having flagged a null
    // pattern before it runs.
    return RuntimeSupport.parseDateTime(getPattern(),
                                        value,
                                        exprNode.getEnclosingNode().toString());
  }

  protected PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor pd[] = {
      PropertySupport.createPropertyDescriptor(this.getClass(), PATTERN,
        new Object[] {
          "shortDescription", Messages.ParseDateTimeNode_0,
          "displayName", Messages.ParseDateTimeNode_1
        })
    };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // If there is an error, tell the user what to do
    if (exprNode.needsAttention() > 0)
    {
      return getName() +
        Messages.ParseDateTimeNode_2;
    }
    // The pattern is shown in single quotes: yyyy-MM-dd displays as ParseDateTime 'yyyy-MM-dd'.
    return getName() + " '" + _pattern + "'"; //$NON-NLS-1$
  }
}
