/*
 * Defines an arithmetic function node over two arguments, with the operation chosen by the
 * _operation string, one of the OP_ constants. addArgs must be called to create the two arguments,
 * which execute reads by index 0 and 1. execute evaluates both as numbers and applies the
 * operation to their long values, returning an autoboxed Long. Export and import persist the
 * operation string before the superclass data.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.utillog.Log;

import java.io.IOException;

public class BinaryOpNode extends FuncNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * These values include surrounding spaces and execute compares with equals, so an operation set
   * to "+" without spaces matches none of them and execute returns null.
   */
  public static final String OP_ADD = " + ";
  public static final String OP_SUBTRACT = " - ";
  public static final String OP_MULTIPLY = " * ";
  public static final String OP_DIVIDE = " div ";
  
  public static final String OPERATION = "operation";
  
  protected String          _operation;

	public BinaryOpNode()
	{
	  this(null);
	}
	
	public BinaryOpNode(BaseTypeNode type)
	{
	  super(type);
	  
      setReturnType(101);
      setChildrenExported(true);
	}
	
    /**
     * Adds the 2 arguments and sets their names
     * 
     * @param name1 If null, no name is set
     * @param name2 If null, no name is set
     */
    public void addArgs(String name1, String name2)
    {
        FuncArgNode.createArg(this, "First Value", 101);
        FuncArgNode.createArg(this, "Second Value", 101);
        // A name given here replaces the default First Value or Second Value on child 0 or 1, and
        // null keeps the default.
        if (name1 != null) {
            BaseNode child = getChildAt(0);
            child.setName(name1);
        }

        if (name2 != null) {
            BaseNode child = getChildAt(1);
            child.setName(name2);
        }
    }

	public String getOperation()
	{
		return _operation;
	}

	
	public void setOperation(String argOperation)
	{
		_operation = argOperation;
	}
	
  public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr, ExecuteContext context)
  {
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    Number value1 = (Number) childNode.execute(Types.DECIMAL, userFuncExpr, context);

    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    Number value2 = (Number) childNode.execute(Types.DECIMAL, userFuncExpr, context);
    
    if (_operation.equals(OP_ADD)) {
      // Operands are truncated by longValue before the arithmetic, e.g. 7.9 and 1.2 with OP_ADD
      // give 8, and OP_DIVIDE with 7 and 2 gives 3. A second value of 0 under OP_DIVIDE throws
      // ArithmeticException, and results wrap on long overflow.
      return value1.longValue() + value2.longValue();      
    }
    if (_operation.equals(OP_SUBTRACT)) {
      return value1.longValue() - value2.longValue();      
    }
    if (_operation.equals(OP_MULTIPLY)) {
      return value1.longValue() * value2.longValue();      
    }
    if (_operation.equals(OP_DIVIDE)) {
      return value1.longValue() / value2.longValue();      
    }
    return null;
  }

  private static final int CURRENT_VERSION = 1;

  public void doExport(ImportExportContext context) throws IOException
  {
    int version = CURRENT_VERSION;
    context.exportVersion(NodeTypeNumbers.FUNC_BINARYCOPYNODE, version);
    
    if (version >= 1) {
      context.exportPropString(_operation, OPERATION);
    }
    super.doExport(context);
  }

  public void doImportProperties(ImportExportContext context) throws IOException
  {
    // The version and operation are read in the same order export wrote them, and the string is
    // read only for stored version 1 or later.
    int version = context.importVersion(NodeTypeNumbers.FUNC_BINARYCOPYNODE, CURRENT_VERSION);
    if (version >= 1) {
      _operation = context.importPropString(OPERATION);
    }
    super.doImportProperties(context);
  }

}
