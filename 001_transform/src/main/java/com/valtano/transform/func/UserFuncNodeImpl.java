package com.valtano.transform.func;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Represents a user defined function.
 *
 */
public class UserFuncNodeImpl extends FuncNodeImpl implements com.valtano.transform.func.UserFuncNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Index of the single expr slot; isExprAllowed accepts only this index.
   */
  protected static final int LAST_EXPR = 0;
  /**
   * Bit set of parsing flags; initNodeState clears it to 0 and then sets bit 2 to mark the
   * function as not yet resolved.
   */
  protected int       _parsingState;

  /**
   * The expr whose function takes a variable number of arguments, if any.
   */
  protected ExprNode _varArgExpr;

  static {
    // Registers display text for expr slots 0, 1 and 2 of this class; the other two use localized
    // messages.
    ExprHolderNodeImpl.setExprText(UserFuncNodeImpl.class, 0, new String[] { "value" });
    ExprHolderNodeImpl.setExprText(UserFuncNodeImpl.class, 1,
      new String[] { Messages.UserFuncNodeImpl_Value });
    ExprHolderNodeImpl.setExprText(UserFuncNodeImpl.class, 2,
          new String[] { Messages.UserFuncNodeImpl_ValueDesc });
  };

  public UserFuncNodeImpl()
  {
    this(null);
  }

  public UserFuncNodeImpl(BaseTypeNode type)
  {
    super(type);
    setRequiresArg(false);
  }

  public void initNodeState()
  {
    super.initNodeState();
    // Cleared before bit 2 is set, so no flags from before the reinit survive.
    _parsingState = 0;
    // We're not yet resolved
    addToParsingState(2);
  }

  // Funcs and subfuncs hold state for the parsing/resolving
  public int getParsingState()
  {
    return _parsingState;
  }

  public void setParsingState(int state)
  {
    _parsingState = state;
  }

  public boolean isInParsingState(int stateCheck)
  {
    // True if any bit of stateCheck is set, not only when all of them are.
    if ((_parsingState & stateCheck) != 0) {
      return true;
    }
    return false;
  }

  public void addToParsingState(int stateDelta)
  {
    _parsingState |= stateDelta;
  }

  public void removeFromParsingState(int stateDelta)
  {
    // Clears only the bits in stateDelta and leaves the other flags as they are.
    _parsingState &= ~stateDelta;
  }

  public String getRepositoryType()
  {
    return "Functions";
  }

  public BaseMainNode getMainNode()
  {
    return this;
  }

  public boolean isExprAllowed(int index, int purpose)
  {
    switch (index) {
    case LAST_EXPR:
      return true;
    }
    // Any index other than LAST_EXPR is reported through Util.impossible and then refused.
    Util.impossible("Unknown expr index: " + index);
    return false;
  }

  public int getExprDataType(int index)
  {
    return 268435560;
  }

  /**
   * This method assigns a runtime function definition to this node.
   */
  public void setExprInternal(int index, ExprNode expr)
  {
    // The expr array is created on first use, so the old value can be read below.
    if (_exprs == null) {
      allocateExprs();
    }
    // Read before super.setExprInternal overwrites the slot, so the old expr can still be
    // unregistered.
    ExprNode oldExpr = _exprs[index];
    if (index == LAST_EXPR) {
      // A non-null expr is registered after oldExpr is removed, so the vararg marker follows the
      // new expr.
      if (expr != null) {
        if (oldExpr != null) {
          removeFuncExpr(oldExpr);
        }
        addFuncExpr(expr);
      }
      else {
        if (oldExpr != null) {
          removeFuncExpr(oldExpr);
        }
      }
    }
    // Stored only after the vararg bookkeeping above has used oldExpr.
    super.setExprInternal(index, expr);
  }

  public ExprNode getVarArgExpr()
  {
    return _varArgExpr;
  }

  protected void setVarArgExpr(ExprNode varArgExpr)
  {
    _varArgExpr = varArgExpr;
  }

  public boolean isVariableArgs()
  {
    if (getVarArgExpr() != null) {
      return true;
    }
    return false;
  }

  /**
   * Allow user functions to only support a single variable args function.
   */
  public boolean okToAdd(FuncNode func)
  {
    // At most one vararg function is allowed: any function may be added while none is held, and
    // only non-vararg ones after that.
    if (getVarArgExpr() == null) {
      return true;
    }
    // If there is already a vararg func added to this function, the new one must not
    // be vararg
    if (!func.isVariableArgs()) {
      return true;
    }

    // Shows the error in the editor as well as returning false, so callers need not report it
    // again.
    getEditor().showError(NLS.bind(Messages.UserFuncNodeImpl_CantAddFuncToUserFunc,
          getName()));
    return false;
  }

  /**
   * This method is used when functions are added to a user defined function.
   */
  public void addFuncExpr(ExprNode expr)
  {
    // If this func expr is varable args, set the flag
    if (expr.getFunc().isVariableArgs()) {
      // A later vararg expr replaces the recorded one; non-vararg exprs leave it unchanged.
      setVarArgExpr(expr);
    }

  }

  /**
   * This method is used when functions are removed from a user defined function.
   */
  public void removeFuncExpr(ExprNode expr)
  {
    // If this is the var args expr, remove it
    if (expr.getFunc().isVariableArgs()) {
      // Clears the marker whenever a vararg expr is removed, without checking that it is the
      // recorded one.
      setVarArgExpr(null);
    }
  }

  /**
   * This method sets up the FuncArgNode objects that the expression trees reference.
   */
  public void setupFuncArgs()
  {
    // Remove the old entries
    while (getChildCount() > 0) {
      // Always takes child 0 because each delete shifts the remaining children down; all children
      // are assumed to be FuncArgNode.
      FuncArgNode funcArg = (FuncArgNode) getChildAt(0);
      funcArg.nodeDelete();
    }

    // Rebuilt from slot 0, so getExpr(0) must not be null here or the walk fails.
    addFuncArgs(getExpr(0));
  }

  /**
   * Walk the expr tree and add a child to this node.
   */
  protected void addFuncArgs(ExprNode expr)
  {
    // Recursion stops at argument references; their own children are not searched.
    if (!(expr instanceof ExprFuncArgNode)) {
      for (int i = 0, len = expr.getChildCount(); i < len; i++) {
        addFuncArgs((ExprNode) expr.getChildAt(i));
      }
      return;
    }
    addFuncArg((ExprFuncArgNode) expr);
  }

  protected void addFuncArg(ExprFuncArgNode exprArgNode)
  {
    // A copy of the referenced argument is inserted here, so the original arg node keeps its own
    // parent.
    FuncArgNode funcArgNode = (FuncArgNode) exprArgNode.getFuncArg().cloneNode(
          1);
    funcArgNode.setExprFuncArg(exprArgNode);

    if (_log.isDebugEnabled()) {
      _log.debug("addFuncArg: " + this + " adding: " + funcArgNode);
    }
    // Inserting at -1 appends, so the children follow the order in which the expr tree is walked.
    funcArgNode.nodeInsert(this, null, -1);
    IBaseTree funcTree = funcArgNode.getTree();
    // The node may not belong to a tree yet, in which case nothing is expanded.
    if (funcTree != null) {
      funcTree.expandNode(funcArgNode);
    }
  }

  public void removeFuncArg(ExprFuncArgNode exprArgNode)
  {
    for (int i = 0, len = getChildCount(); i < len; i++) {
      FuncArgNode funcArg = (FuncArgNode) getChildAt(i);
      if (funcArg.getExprFuncArg() == exprArgNode) {
        funcArg.nodeDelete();
        // Only the first matching child is removed.
        break;
      }
    }
  }

  public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
        int transferAction) throws PasteException
  {
    super.allowsPaste(tree, pasteCandidate, transferAction);

    // If we are on another tree type, it is not allowed
    if (tree != null) {
      if (tree.getType() != RuntimeEditor.TREE_TYPE_EXPR) {
        throw new PasteException(Messages.UserFuncNodeImpl_CanOnlyPasteOntoExprTree);
      }
    }

    FuncNode funcNode = null;
    // A pasted expr is judged by the function it calls.
    if (pasteCandidate instanceof FuncNode) {
      funcNode = (FuncNode) pasteCandidate;
    }
    else if (pasteCandidate instanceof ExprNode) {
      funcNode = ((ExprNode) pasteCandidate).getFunc();
    }

    if (funcNode == null) {
      throw new PasteException(Messages.UserFuncNodeImpl_OnlyFuncsCanBePastedToUserFunc);
    }

    // okToAdd has already shown the error dialog before this exception is thrown.
    if (!okToAdd(funcNode)) {
      throw new PasteException(Messages.UserFuncNodeImpl_NotOKToAdd);
    }
  }

  protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode,
        int transferAction, int position, String newName, TreeActionComposite outerCAction)
        throws PasteException
  {
    // Treat FUNCS pasted into functions as enclosing functions
    if (sourceNode instanceof FuncNode) {
      // FUNCS are pasted onto this function as the enclosing one, through the func type folder,
      // not by normal insertion.
      FuncTypeNode founFolder = (FuncTypeNode) findType(210);
      founFolder.doPasteFuncOnEnclosing(this, tree, (FuncNode) sourceNode, null, 0);

    }
    else {
      super.doPasteSubclass(tree, sourceNode, transferAction, position, newName,
            outerCAction);
    }
  }

  public int needsAttention()
  {
    // If we have an expr, we're OK
    if (getExpr(0) == null) {
      return 17;
    }

    return 0;
  }

  public Object cloneNode(int reason)
  {
    UserFuncNodeImpl userFuncNew = (UserFuncNodeImpl) super.cloneNode(reason);
    return userFuncNew;
  }

  private static final int CURRENT_VERSION = 1;

  /* (non-Javadoc)
   * @see com.valtano.base.BaseNodeImpl#doExport(com.valtano.base.ImportExportContext)
   */
  public void doExport(ImportExportContext context) throws IOException
  {
    int version = CURRENT_VERSION;
    // Version marker 211 is written before the superclass data, and import must read it in the
    // same order.
    context.exportVersion(NodeTypeNumbers.FUNC_USER, version);

    super.doExport(context);
  }

  /* (non-Javadoc)
   * @see com.valtano.base.BaseNodeImpl#doImportProperties(com.valtano.base.ImportExportContext)
   */
  public void doImportProperties(ImportExportContext context) throws IOException
  {
    // Must mirror doExport: version first, then the superclass properties.
    context.importVersion(NodeTypeNumbers.FUNC_USER, CURRENT_VERSION);
    super.doImportProperties(context);
  }

  /**
   * Return the import/export name.
   */
  public String getExportName()
  {
    // The repository-relative path of the resource, without its extension
    String ret = BaseTypeNode.removeExtensionStatic(ResourceHelper
          .getObjectTypeRelativePath(getResource(), getRuntime()).toPortableString());
    return ret;
  }

  public boolean isParsedAfterImport()
  {
    // Returning false means parseExprTreesAfterImport is not expected to do work for this class.
    return false;
  }

  public void parseExprTreesAfterImport(ExecutionStatusInternal results,
        IProgressMonitor pm, int resultError)
  {
    // For now we don't maintain the changed state of user function expr trees
    // so no work needs to be done after an import
  }

  public boolean isNeedsRootIoExpr(com.valtano.transform.runtime.RuntimeElemNode elemNode)
  {
    // Should not be called - we never call this function in a special way
    return false;
  }

  public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean needs)
  {
    // Used for determining if a docRef is used or not,
    // we don't support that now for user functions
    return;
  }

  public void validateDocRefs(RuntimeElemNode rootElem, boolean input)
  {
    // We don't support docRefs for user functions,
    // if this is called that is a mistake
    Util.impossible();
  }
}
