/*
 * Defines the ExtractFromDateTime function: a node with one date/time argument and an int code,
 * the what property, that picks which part to extract. At run time execute evaluates the argument
 * as a string and passes it, the code and the enclosing node's text to
 * RuntimeSupport.extractFromDateTime, which produces the result. The same code drives the editor:
 * needsAttention flags a code outside 1..13, and exprTreeDisplayString shows the function name
 * with the code's label, found through WHATS.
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
 * Extract from DateTime function - the date, the time or one field (year, month, day, ...) of a
 * date/time value, chosen by the what property.
 *
 */
public class ExtractFromDateTimeNode extends FuncNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Position of the date/time value among the call's arguments; execute reads the argument at this
   * index.
   */
  public static final int ARG_DATETIME_VALUE = 0;

  /**
   * Property name registered in setupPropDescriptors, matching the getWhat and setWhat accessors
   * by bean naming.
   */
  public static final String WHAT = "what";

  // The codes RuntimeSupport.extractFromDateTime takes
  public static final int EXTRACT_DATE = 1;
  public static final int EXTRACT_TIME = 2;
  public static final int EXTRACT_YEAR = 3;
  public static final int EXTRACT_MONTH = 4;
  public static final int EXTRACT_DAY = 5;
  public static final int EXTRACT_HOUR = 6;
  public static final int EXTRACT_MINUTE = 7;
  public static final int EXTRACT_SECOND = 8;
  public static final int EXTRACT_MILLISECOND = 9;
  public static final int EXTRACT_TIMEZONE = 10;
  public static final int EXTRACT_DAY_OF_YEAR = 11;
  public static final int EXTRACT_DAY_OF_WEEK = 12;
  /**
   * EXTRACT_DATE and EXTRACT_WEEK_OF_YEAR are the bounds needsAttention checks, so a new code
   * outside 1..13 would be flagged unless that check changes too.
   */
  public static final int EXTRACT_WEEK_OF_YEAR = 13;

  /**
   * Alternating label and code pairs: the label at index 2k belongs to the code at 2k+1, so
   * EXTRACT_MONTH (4), at index 7, pairs with ExtractFromDateTimeNode_3 at index 6;
   * getWhatAsString passes _what and this array to PropertySupport.findStringFromIntValue.
   */
  public static final Object[] WHATS = { Messages.ExtractFromDateTimeNode_0,
        Integer.valueOf(EXTRACT_DATE), Messages.ExtractFromDateTimeNode_1,
        Integer.valueOf(EXTRACT_TIME), Messages.ExtractFromDateTimeNode_2,
        Integer.valueOf(EXTRACT_YEAR), Messages.ExtractFromDateTimeNode_3,
        Integer.valueOf(EXTRACT_MONTH), Messages.ExtractFromDateTimeNode_4,
        Integer.valueOf(EXTRACT_DAY), Messages.ExtractFromDateTimeNode_5,
        Integer.valueOf(EXTRACT_HOUR), Messages.ExtractFromDateTimeNode_6,
        Integer.valueOf(EXTRACT_MINUTE), Messages.ExtractFromDateTimeNode_7,
        Integer.valueOf(EXTRACT_SECOND), Messages.ExtractFromDateTimeNode_8,
        Integer.valueOf(EXTRACT_MILLISECOND), Messages.ExtractFromDateTimeNode_9,
        Integer.valueOf(EXTRACT_TIMEZONE), Messages.ExtractFromDateTimeNode_10,
        Integer.valueOf(EXTRACT_DAY_OF_YEAR), Messages.ExtractFromDateTimeNode_11,
        Integer.valueOf(EXTRACT_DAY_OF_WEEK), Messages.ExtractFromDateTimeNode_12,
        Integer.valueOf(EXTRACT_WEEK_OF_YEAR) };

  /**
   * Stored without any check on set, so any int can be held here; only needsAttention catches a
   * bad code.
   */
  private int         _what;

  public static final String HELP_CONTEXT = "func_extractfromdatetime";

  public ExtractFromDateTimeNode()
  {
    this(null);
  }

  public ExtractFromDateTimeNode(BaseTypeNode type)
  {
    super(type);
    setName("ExtractFromDateTime"); //$NON-NLS-1$
    setHelpId(HELP_CONTEXT);

    // The date and the time are returned in their ISO forms, the fields as numbers in text
    setReturnType(2);

    FuncArgNode.createArg(this, "DateTime Value", 30); //$NON-NLS-1$
    // Defaults to the date, so a new node does not report needing attention.
    setWhat(EXTRACT_DATE);
  }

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
    // Codes 1 through 13 pass; for example setWhat(0) or setWhat(14) makes this return 3015.
    if (_what < EXTRACT_DATE || _what > EXTRACT_WEEK_OF_YEAR) {
      return 3015;
    }
    return 0;
  }

  public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr,
        ExecuteContext context)
  {
    ExprNode childNode = (ExprNode) exprNode.getArgValue(ARG_DATETIME_VALUE, userFuncExpr);
    // Requests the argument as a string; the cast relies on the child returning a String for
    // Types.STRING.
    String value = (String) childNode.execute(Types.STRING, userFuncExpr, context);

    // The enclosing node's toString is passed as a third argument alongside the code and the
    // value.
    return RuntimeSupport.extractFromDateTime(getWhat(), value,
          exprNode.getEnclosingNode().toString());
  }

  protected PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor[] pd = {
          PropertySupport.createPropertyDescriptor(getClass(), WHAT, new Object[] {
                "displayName", Messages.ExtractFromDateTimeNode_13 }), };
    // Combines the what descriptor with the descriptors the superclass sets up.
    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // Tests the expression's needsAttention, not this node's, so any problem the expression
    // reports replaces the label with the attention message.
    if (exprNode.needsAttention() > 0) {
      return this.getName() + Messages.ExtractFromDateTimeNode_14;
    }

    return this.getName() + " (" + getWhatAsString() + ")";
  }

}
