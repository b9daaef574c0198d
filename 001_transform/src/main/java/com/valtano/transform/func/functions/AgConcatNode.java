/*
 * Defines an aggregate concatenation function node that takes a variable list of arguments and
 * persists one boolean flag, _firstPresent. The constructor fixes the iteration, vararg and return
 * types and marks an argument as required. Export and import write and read the flag around the
 * version header before delegating to the superclass.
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

public class AgConcatNode extends FuncNodeImpl 
{
  private static final Log _log = LoggerSupport.makeLogger();
  
	public static final String FIRST_PRESENT = "firstPresent";
	
	protected boolean _firstPresent;
	
	public AgConcatNode()
	{
	  this(null);
	}
	
	public AgConcatNode(BaseTypeNode type)
	{
	    super(type);

	    setIterType(1);
	    setVarArgType(104);
	    setReturnType(104);
	    setRequiresArg(true);
	}
	
	/**
	 * Set whether we are connecting the first of many instances of artefacts or not
	 */
	public void setFirstPresent(boolean first)
	{
		_firstPresent = first;
	}
	
	public boolean isFirstPresent()
	{
		return _firstPresent;
	}
	
	private static final int CURRENT_VERSION = 1;

	public void doExport(ImportExportContext context) throws IOException
	{
	    int version = CURRENT_VERSION;
	    // Export and import must use the same node type number and the same field order (version,
	    // then the flag, then superclass data), or import would read the wrong fields.
	    context.exportVersion(NodeTypeNumbers.FUNC_AGCOPYNODE, version);

	    if (version >= 1) {
	        context.exportPropBoolean(_firstPresent, FIRST_PRESENT);
	    }

	    super.doExport(context);
	}

	public void doImportProperties(ImportExportContext context) throws IOException
	{
	    int version = context.importVersion(NodeTypeNumbers.FUNC_AGCOPYNODE, CURRENT_VERSION);
	    // The flag is read only when the stored version is at least 1, which mirrors the condition
	    // used on export.
	    if (version >= 1) {
	        _firstPresent = context.importPropBoolean(FIRST_PRESENT);
	    }
	    super.doImportProperties(context);
	}

	public String exprTreeDisplayString(ExprNode exprNode)
	{
	  if (exprNode.needsAttention() > 0) {
	    return this.getName() + Messages.AgConcatNode_DropPasteMapElemsHere;
	  }
	  
	  return this.getName();
	}
}
