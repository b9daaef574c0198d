/*
 * Implements a date-time arithmetic function node with a selector (_what) naming the unit to add
 * and two arguments: an amount and a date-time value. The constructor registers both arguments in
 * index order and selects years, so a fresh node never reports the unset-selector problem. At run
 * time execute evaluates both arguments as strings, parses the amount, and hands the selector,
 * amount and value to RuntimeSupport.addToDateTime. The selector is exposed as an editable
 * property and is shown in the expression tree label.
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

/**
 * Add to DateTime function - add years, months, weeks, days etc
 *
 */
public class AddToDateTimeNode extends FuncNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * These indexes match the order of the createArg calls in the constructor, and execute reads
   * arguments by these positions.
   */
  public static final int ARG_AMOUNT = 0;
  public static final int ARG_DATETIME_VALUE = 1;

  public static final String WHAT = "what";

  public static final int ADD_YEARS = 1;
  public static final int ADD_MONTHS = 2;
  public static final int ADD_WEEKS = 3;
  public static final int ADD_DAYS = 4;
  public static final int ADD_HOURS = 5;
  public static final int ADD_MINUTES = 6;
  public static final int ADD_SECONDS = 7;
  public static final int ADD_MILLISECONDS = 8;

  /**
   * Display labels and Integer codes alternate in pairs, and getWhatAsString returns the label
   * paired with the current code, e.g. ADD_MONTHS yields Messages.AddToDateTimeNode_1.
   */
  public static final Object[] WHATS = { Messages.AddToDateTimeNode_0, new Integer(
        ADD_YEARS), Messages.AddToDateTimeNode_1, new Integer(ADD_MONTHS),
        Messages.AddToDateTimeNode_2, new Integer(ADD_WEEKS),
        Messages.AddToDateTimeNode_3, new Integer(ADD_DAYS),
        Messages.AddToDateTimeNode_4, new Integer(ADD_HOURS),
        Messages.AddToDateTimeNode_5, new Integer(ADD_MINUTES),
        Messages.AddToDateTimeNode_6, new Integer(ADD_SECONDS),
        Messages.AddToDateTimeNode_7, new Integer(ADD_MILLISECONDS) };

  private int         _what;

  public static final String HELP_CONTEXT = "func_addtodatetime";

  public AddToDateTimeNode()
  {
    this(null);
  }

  public AddToDateTimeNode(BaseTypeNode type)
  {
    super(type);
    setName("AddToDateTime"); //$NON-NLS-1$
    setHelpId(HELP_CONTEXT);

    setReturnType(30);

    FuncArgNode.createArg(this, "Amount", 12); //$NON-NLS-1$
    FuncArgNode.createArg(this, "DateTime Value", 30); //$NON-NLS-1$
    setWhat(ADD_YEARS);
  }

  /**
   * @param what the _what to set
   */
  public void setWhat(int what)
  {
    _what = what;
  }

  public int getWhat()
  {
    return _what;
  }

  public String getWhatAsString()
  {
    return PropertySupport.findStringFromIntValue(_what, WHATS);
  }

  public int needsAttention()
  {
    // Zero is not one of the ADD_ codes, so it marks an unset selector; any nonzero code passes
    // this check, even one not listed in WHATS.
    if (_what == 0) {
      return 3015;

    }

    return 0;
  }

  public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr,
        ExecuteContext context)
  {
    ExprNode childNode = (ExprNode) exprNode.getArgValue(ARG_AMOUNT, userFuncExpr);
    String amountStr = (String) childNode.execute(Types.STRING, userFuncExpr, context);

    childNode = (ExprNode) exprNode.getArgValue(ARG_DATETIME_VALUE, userFuncExpr);
    String value = (String) childNode.execute(Types.STRING, userFuncExpr, context);

    // Integer.parseInt accepts only an optionally signed whole number, so an amount string such as
    // "2.5" or " 3" throws NumberFormatException here. The enclosing node's string form is passed
    // along with the values.
    return RuntimeSupport.addToDateTime(getWhat(), Integer.parseInt(amountStr), value,
          exprNode.getEnclosingNode().toString());
  }

  protected PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor[] pd = {
          PropertySupport.createPropertyDescriptor(getClass(), WHAT, new Object[] {
                "displayName", Messages.AddToDateTimeNode_8 }), };
    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  /* (non-Javadoc)
   * @see com.valtano.transform.func.FuncNode#exprTreeDisplayString(com.valtano.transform.expr.ExprNode)
   */
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // If the scheme is not yet specified, then we just return the name of the
    // this function
    if (exprNode.needsAttention() > 0) {
      // When the expression using this function reports a problem, only the name plus a message
      // text is shown. Otherwise the selector label is appended in parentheses, e.g.
      // "AddToDateTime (" plus the ADD_DAYS label plus ")".
      return this.getName() + Messages.AddToDateTimeNode_9;
    }

    // Returns the name plus any indication of the behavior of this function
    return this.getName() + " (" + getWhatAsString() + ")";
  }

}
