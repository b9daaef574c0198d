/*
 * Defines a loop sort-key function node that requires an argument, accepts variable arguments and
 * holds an ascending flag. The flag is exported and imported under a versioned header for this
 * node type, and the superclass state follows it in both directions so writer and reader stay in
 * the same order.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

import java.io.IOException;

public class IterSortKeyNode extends FuncNodeImpl implements UseIterCodeGen
{
  private static final Log _log = LoggerSupport.makeLogger();

  public static final String ASCENDING = "ascending";

  /**
   * False until set or imported.
   */
  protected boolean _ascending;

  /**
   * Version written on export; raising it needs a matching branch in doImportProperties.
   */
  private final static int CURRENT_VERSION = 1;

  public IterSortKeyNode(BaseTypeNode tree)
  {
    super(tree);
    setVarArgType(268435456);
    setReturnType(268435456);
    setRequiresArg(true);
  }

  public boolean isAscending()
  {
    return _ascending;
  }

  public void setAscending(boolean ascending)
  {
    _ascending = ascending;
  }

  public void doExport(ImportExportContext context) throws IOException
  {
    int version = CURRENT_VERSION;
    context.exportVersion(NodeTypeNumbers.FUNC_ITERSORTKEYNODE, version);
    // Always true while the version is fixed at 1; the guard mirrors the import side.
    if (version >= 1)
    {
      context.exportPropBoolean(_ascending, ASCENDING);
    }
    super.doExport(context);
  }

  public void doImportProperties(ImportExportContext context)
    throws IOException
  {
    // The version read back decides which properties are present: if it is below 1, _ascending
    // keeps its current value.
    int version = context.importVersion(NodeTypeNumbers.FUNC_ITERSORTKEYNODE,
                                        CURRENT_VERSION);
    if (version >= 1)
    {
      _ascending = context.importPropBoolean(ASCENDING);
    }
    super.doImportProperties(context);
  }

}
