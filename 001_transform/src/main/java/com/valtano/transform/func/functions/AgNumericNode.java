/*
 * Defines an aggregate numeric function node over a variable argument list, carrying a free-form
 * _functionType string that is persisted with the node. The constructor sets the iteration, vararg
 * and return types and marks an argument as required, and isSuppressMissingInputs answers true for
 * every instance. Export writes the version, then the string, then superclass data, and import
 * reads them back in that same order.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.io.IOException;

public class AgNumericNode extends FuncNodeImpl 
{
  private static final Log _log = LoggerSupport.makeLogger();
  
  public static final String FUNCTION_TYPE = "functionType";

  /**
   * This field starts as null until it is set or imported.
   */
  protected String        _functionType;
	
	public AgNumericNode()
	{
        this(null);
	}
	
    public AgNumericNode(BaseTypeNode type)
    {
        super(type);

        setIterType(1);
        setVarArgType(268435560);
        setReturnType(12);
        setRequiresArg(true);
    }
    
	public String getFunctionType()
	{
		return _functionType;
	}
	
	public void setFunctionType(String argFunctionType)
	{
		this._functionType = argFunctionType;
	}
	
    public boolean isSuppressMissingInputs()
    {
      return true;
    }
	
	  private static final int CURRENT_VERSION = 1;

	  public void doExport(ImportExportContext context) throws IOException
	  {
	      int version = CURRENT_VERSION;
	      context.exportVersion(NodeTypeNumbers.FUNC_AGNUMERICNODE, version);

	      if (version >= 1) {
	          context.exportPropString(_functionType, FUNCTION_TYPE);
	      }

	      super.doExport(context);
	  }

	  public void doImportProperties(ImportExportContext context) throws IOException
	  {
	      int version = context.importVersion(NodeTypeNumbers.FUNC_AGNUMERICNODE, CURRENT_VERSION);
	      // The string is read only when the stored version is at least 1, matching the export
	      // condition, and before the superclass reads its own data.
	      if (version >= 1) {
	          _functionType = context.importPropString(FUNCTION_TYPE);
	      }
	      super.doImportProperties(context);
	  }

  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // While the expression using this function needs attention, a message text is appended to the
    // name; otherwise only the name shows.
    if (exprNode.needsAttention() > 0) {
    	   
      return this.getName() + Messages.AgNumericNode_DropPasteMapElemsHere;
    }
    
    return this.getName();
  }
}
