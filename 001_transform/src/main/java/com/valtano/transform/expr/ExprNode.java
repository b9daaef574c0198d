package com.valtano.transform.expr;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PasteException;
import com.valtano.base.PropertySupport;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.UserPropertyDescriptor;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.Types;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.UserFuncNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.LowMapElemHolder;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemRef;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.osgi.util.NLS;

/**
 * A node in an expression.
 */

public class ExprNode extends BaseNodeImpl implements Compatibility {
  private static final Log _log = LoggerSupport.makeLogger();

  private static final Log _logTrace = LoggerSupport
      .makeLogger("com.valtano.transform.runtime.Trace");

  public static final String HANDLE = "handle";

  protected ExprHolderNode _enclosingNode;

  protected int _enclosingNodeTree;

  protected FuncNode _func;

  // Allowed map elem types

  // Must be iter map elem
  public static final int ELEM_ITER = 1;

  // Must be leaf map elem
  public static final int ELEM_LEAF = 2;

  // May be any map elem
  public static final int ELEM_ANY = 3;

  protected int _allowedElems;

  protected String _handle;

  protected boolean _autoAdded;

  protected static PropertyDescriptor _propDesc[];

  private static final Class _class = ExprNode.class;

  // Export options
  public static final int EXPORT_USE_PARENT_MAP = 1;

  public static final int EXPORT_SUPPRESS_PLACEHOLDERS = 2;

  static {
    _propDesc = new PropertyDescriptor[] {
        PropertySupport.createPropertyDescriptor(_class, HANDLE,
        //
            new Object[] {
                "displayName",
                Messages.ExprNode_Handle
            }),

        PropertySupport.createPropertyDescriptor(_class, "autoAdded",
        //
            new Object[] {
                "displayName",
                Messages.ExprNode_AutoAdded,
                "hidden",
                Boolean.TRUE
            }),

    };
  }

  public ExprNode() {
    this(null);
  }

  public ExprNode(BaseTypeNode type) {
    super(type);
  }

  @Override
  public void initNodeState() {
    super.initNodeState();
    // -1 means no tree, and updateEnclosingExpr ignores such nodes.
    _enclosingNodeTree = -1;
  }

  /**
   * Returns true if the contained expression is equivalent to the passed
   * expression.
   */
  @Override
  public boolean isCompatAncestorOf(Compatibility other, int itemType) {

    // Only item type 0 is supported, and only for iter functions; anything else reaches
    // Util.impossible.
    if (itemType == 0) {
      if (!(getFunc() instanceof IterNode))
        Util
            .impossible("May only be used on iter expr"); //$NON-NLS-1$
      IterNode iterNode = (IterNode) getFunc();
      if (other instanceof MapElemNode)
        return iterNode.isCompatAncestorOf(((MapElemNode) other), this);
      return iterNode.isCompatAncestorOf(((ExprNode) other), this);
    }
    Util
        .impossible("add choice compat check"); //$NON-NLS-1$
    return false;
  }

  /**
   * Returns a string appropriate for the compatibility check.
   */
  @Override
  public String toCompatString() {
    if (getFunc() instanceof IterNode) {
      IterNode iterFunc = (IterNode) getFunc();
      ExprHolderNode exprHolder = iterFunc.getCompatMapElem(this);
      if (exprHolder != null) {
        return exprHolder.toString() + " (" + iterFunc.getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

    // Expressions without an iter function, or without a compatible map element, compare by their
    // export text.
    return getExportText();
  }

  public int getReturnType() {
    if (getFunc() != null)
      return getFunc().getReturnType(this, null);
    return 0;
  }

  /**
   * Returns the type that the contained function expects, or 0 if it doesn't
   * care.
   */
  public int getExpectedType() {
    if (getFunc() != null && getFunc().isVariableArgs()) {
      return getFunc().getVarArgType();
    }
    return 0;
  }

  /**
   * Returns an indicator of how this operates on collections, one of 0= not
   * applicable, 1= iterate, 2 = aggregate
   */
  public int getIterType() {
    if (getFunc() != null)
      return getFunc().getIterType();
    return 0;
  }

  /**
   * Returns true if the first subexpression is an iter arg expr
   */
  protected boolean hasIterExprArg() {
    if (getChildCount() == 0)
      return false;

    ExprNode childIterExpr = (ExprNode) getChildAt(0);

    return childIterExpr instanceof ExprIterFuncArgNode;
  }

  public ExprNode getIterExpr() {
    if (getChildCount() == 0)
      return null;

    // An iter arg wraps the real expression, so the result is the grandchild at child 0, not the
    // child.
    ExprNode childIterExpr = (ExprNode) getChildAt(0);

    if (childIterExpr instanceof ExprIterFuncArgNode) {
      // The real expression is now one level deeper
      return (ExprNode) childIterExpr.getChildAt(0);
    }
    return null;
  }

  public boolean pastingIterExpr(BaseNode pasteNode) {
    if (pasteNode instanceof ExprIterFuncArgNode)
      return true;
    return false;
  }

  public String getHandle() {
    return _handle;
  }

  public void setHandle(String handle) {
    _handle = handle;
  }

  /**
   * An expression may have side effects - this is too look at whether it has
   * any.
   */
  public boolean isHasSideEffects() {
    if (_func != null && _func.isHasSideEffects())
      return true;

    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ExprNode expr = (ExprNode) getChildAt(i);
      if (expr.isHasSideEffects())
        return true;
    }
    return false;
  }

  public String getHelpId() {
    if (_func != null)
      return _func.getHelpId();
    return null;
  }

  public void setAutoAdded(boolean added) {
    _autoAdded = added;
  }

  public boolean isAutoAdded() {
    return _autoAdded;
  }

  public ExprNode findHandle(String handle) {
    if (_log.isDebugEnabled())
      _log.debug("findHandle: " + this + " look: " + handle + " this Handle: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          + getHandle());

    // handle must be non-null. The search is depth first, and the first match in child order wins.
    if (handle.equals(getHandle()))
      return this;
    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ExprNode expr = ((ExprNode) getChildAt(i)).findHandle(handle);
      if (expr != null)
        return expr;
    }
    return null;
  }

  /**
   * Determines whether we have an iter expr arg as a child, and the parent is
   * an iter function - if both are true, then we need to adjust by that amount.
   */
  private boolean needAdjustForIter() {
    // A root has no parent and never needs the shift. The shift applies only when the parent's
    // function iterates (iter type 1) and this node's child 0 is an ExprIterFuncArgNode.
    ExprNode parentExpr = (ExprNode) getParentBaseNode();
    if (parentExpr == null)
      return false;

    // The parent may have no function, so this must be null-safe
    if (parentExpr.getFunc() != null) {
      if (parentExpr.getFunc().getIterType() == 1) {
        if (hasIterExprArg())
          return true;
      }
    }
    return false;
  }

  /**
   * Argument count as callers see it. When needAdjustForIter holds, child 0 is the iter reference
   * and not an argument, so three children give two arguments.
   */
  private int getArgCountInternal() {
    int childCount = getChildCount();
    if (needAdjustForIter())
      return childCount - 1;
    return childCount;
  }

  /**
   * A user function node, or a node with no enclosing call, counts its own children. Inside a user
   * function call, the count is the caller's own arguments plus those of its var arg expression,
   * e.g. 2 + 3 = 5.
   */
  public int getArgCount(ExprNode userFuncExpr) {

    int argCount = 0;
    int exprVarArgCount = 0;

    // Recursion through userFuncExpr.getArgCount(userFuncExpr) ends here, because the cast below
    // requires userFuncExpr to hold a UserFuncNode.
    if (getFunc() instanceof UserFuncNode) {
      argCount = getArgCountInternal();

    } else if (userFuncExpr == null) {

      // Not enclosed in a func expr, use our args
      argCount = getArgCountInternal();
    } else {
      // Add those that are in the enclosing function
      argCount = userFuncExpr.getArgCount(userFuncExpr);
      // Looking down subexpr
      ExprNode varArgFuncExpr = ((UserFuncNode) userFuncExpr.getFunc())
          .getVarArgExpr();
      if (varArgFuncExpr != null) {
        exprVarArgCount = varArgFuncExpr.getArgCountInternal();
        argCount += exprVarArgCount;
      }
    }

    if (_log.isDebugEnabled())
      _log.debug("getArgCount: " + this + " encFuncExpr: " + userFuncExpr //$NON-NLS-1$ //$NON-NLS-2$
          + " count: " + argCount //$NON-NLS-1$
          + " exprVarArgCount: " + exprVarArgCount); //$NON-NLS-1$
    return argCount;
  }

  /**
   * Maps an argument index to a child index. With the iter reference in front, argument 0 is child
   * 1. This must stay consistent with getArgCountInternal.
   */
  private Object getArgValueInternal(int arg) {

    // We need to adjust if we directly have an iter func expression and the
    // parent is an iter function
    if (needAdjustForIter())
      // The first child is really the iter ref, so skip it
      arg++;
    return getChildAt(arg);
  }

  /**
   * A calling expression is in an invocation of us, but it implies a new
   * mapping context.
   */
  public Object getArgValue(int arg, ExprNode userFuncExpr) {

    if (getFunc() instanceof UserFuncNode) {
      // Shortcut when there is a single user function that
      // just references it's values
      return getArgValueInternal(arg);
    }
    if (userFuncExpr == null) {
      return getArgValueInternal(arg);
    }

    if (getFunc().isVariableArgs()) {
      // If it's a var args we pass it through to the outer context where
      // the args should be fully numbered.
      // Look to see if we're dealing with args that are from folks directly
      // in our var arg expr - if so then we pass right on through, otherwise,
      // pass it on as one of our subexpressions

      // Looking down subexpr
      ExprNode varArgFuncExpr = ((UserFuncNode) userFuncExpr.getFunc())
          .getVarArgExpr();

      // Indices below the var arg expression's argument count are local, and the rest belong to
      // the caller. With 2 local arguments, index 3 becomes the caller's argument 1.
      int exprArgCount = varArgFuncExpr.getArgCountInternal();
      if (arg >= exprArgCount) {
        return userFuncExpr.getArgValue(arg - exprArgCount, null);
      }
      return getArgValueInternal(arg);
    }

    // Otherwise the local child is resolved through the user function call that supplies its
    // value.
    return userFuncExpr.getUserFuncArgValue(arg, (ExprNode) getArgValueInternal(arg));
  }

  /**
   * The requesting expr is in an expression which is an invocation of a user
   * function to which we are an argument.
   */
  public Object getUserFuncArgValue(int arg, ExprNode requestingArgExpr) {

    if (getFunc() instanceof UserFuncNode) {
      UserFuncNode userFuncNode = (UserFuncNode) getFunc();

      if (userFuncNode.isVariableArgs()) {
        // This is varargs, so the arg as returned to us will be correct
        return getArgValueInternal(arg);
      }

      // Look through all the ExprFuncArgs looking for the one whose exprFuncArg
      // matches the parameter 'expr' (as the caller), and get the expression
      // for that arg.

      // Now look to find matching func arg
      int len = getArgCountInternal();
      int funcIndex;
      // Matches by identity, not equality: the function argument's expression must be the very
      // requesting node. Every argument child must be an ExprFuncArgNode or the cast fails.
      for (funcIndex = 0; funcIndex < len; funcIndex++) {
        ExprFuncArgNode exprArg = (ExprFuncArgNode) getArgValueInternal(funcIndex);
        if (exprArg.getFuncArg().getExprFuncArg() == requestingArgExpr) {
          break;
        }
      }

      // Make sure that we found it
      if (funcIndex >= len) {
        // No argument of this call corresponds to the requester. This is logged and thrown rather
        // than answered with null.
        String error = "getArgValue: " + this + " expr " + requestingArgExpr //$NON-NLS-1$ //$NON-NLS-2$
            + " not found for arg#: " + arg; //$NON-NLS-1$
        _log.error(error);
        throw new RuntimeException(error);
      }

      if (_log.isDebugEnabled())
        _log.debug("getArgValue: " + this + " reqExpr/arg " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + requestingArgExpr + "/" + arg + " u/f arg index: " + funcIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      // The result is chosen by the matching position, not by the arg index that was passed in.
      return getArgValueInternal(funcIndex);
    }

    // Only user function expressions are expected here
    Util
        .impossible("Incorrect call to getArgValue"); //$NON-NLS-1$
    return null;
  }

  /**
   * Adds all the map elements that we reference to the list.
   */
  public void getInputMapElems(LinkedHashSet<MapElemRef> list) {

    // Map elements under such a function are not reported as inputs at all.
    if (getFunc() != null && getFunc().isIgnoreWhenLookingForInputs()) {
      // We shortcut this, save finding all the nested map
      // elements that we are not really dependant on
      return;
    }

    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ExprNode child = (ExprNode) getChildAt(i);
      // The LinkedHashSet keeps the order in which elements are first found and drops repeats.
      child.getInputMapElems(list);
    }
  }

  /**
   * Finds the highest (closest to the root) map element referenced by this
   * element.
   */
  protected LowMapElemHolder getLowElem(int itemType) {
    LowMapElemHolder lowHolder = new LowMapElemHolder();
    findLowElem(lowHolder, itemType);
    if (_log.isDebugEnabled())
      _log.debug("getLowElem: " + this + " lowestElem: " + lowHolder); //$NON-NLS-1$ //$NON-NLS-2$
    return lowHolder;
  }

  /**
   * Looks for the lowest iterating element that is referenced by this element
   */
  public void findLowElem(LowMapElemHolder lowHolder, int itemType) {

    // If we're an iterating function, don't go looking below us at all
    if (getIterType() != 0) {
      return;
    }

    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ExprNode exprNode = (ExprNode) getChildAt(i);
      exprNode.findLowElem(lowHolder, itemType);
    }
  }

  /**
   * Recursively replaces references to the <code>sourceNode</code> with
   * references to <code>targetNode</code> .
   */
  public void replaceExprRefs(ExprHolderNode sourceExprHolder,
      ExprHolderNode targetExprHolder, TreeActionComposite cAction) {
    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ExprNode exprNode = (ExprNode) getChildAt(i);
      exprNode.replaceExprRefs(sourceExprHolder, targetExprHolder, cAction);
    }
  }

  public boolean allowIterExpr() {

    boolean result = false;

    // If the parent iterates, then we allow the
    // user to select iteration
    ExprNode parentNode = (ExprNode) getParentBaseNode();
    if (parentNode != null && parentNode.getIterType() == 1)
      result = true;

    if (_log.isDebugEnabled())
      _log.debug("allowIterExpr: " + this + " " + result); //$NON-NLS-1$ //$NON-NLS-2$
    return result;
  }

  public FuncNode getFunc() {
    return _func;
  }

  public void setFunc(FuncNode argFunc) {
    this._func = argFunc;
    // The node name follows the function's user name whenever a function is set. A null function
    // leaves the name unchanged.
    if (_func != null)
      // Make sure that the name always matches
      setName(_func.getUserName());
  }

  @Override
  public BaseMainNode getMainNode() {
    // Deleted nodes answer null instead of a main node.
    if (isDeleted())
      // Deleted exprs may be out of sync while undo/redo is happening
      return null;

    BaseNode encNode = getEnclosingNode();
    // Falls back to the parent when no holder is set yet.
    if (encNode == null)
      encNode = getParentBaseNode();

    if (encNode == null)
      Util
          .impossible("Can't figure out MainNode"); //$NON-NLS-1$
    return encNode.getMainNode();
  }

  public ExprHolderNode getEnclosingNode() {
    return _enclosingNode;
  }

  public void setEnclosingNode(ExprHolderNode argEnclosingNode) {
    this._enclosingNode = argEnclosingNode;
  }

  public int getEnclosingNodeTree() {
    return _enclosingNodeTree;
  }

  public void setEnclosingNodeTree(int argEnclosingNodeTree) {
    this._enclosingNodeTree = argEnclosingNodeTree;
  }

  public void setEnclosing(ExprHolderNode node, int treeType) {
    if (_log.isDebugEnabled())
      _log.debug("setEnclosing: " + this + " holder: " + node //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          + " tree: " + treeType); //$NON-NLS-1$
    setEnclosingNode(node);
    setEnclosingNodeTree(treeType);
    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ((ExprNode) getChildAt(i)).setEnclosing(node, treeType);
    }
  }

  public int getAllowedMapElems() {
    return _allowedElems;
  }

  public void setAllowedMapElems(int allowedElems) {
    this._allowedElems = allowedElems;
  }

  public void setFromFunc(FuncNode funcNode) {
    // For user functions, we want to just use the instance
    if (funcNode instanceof UserFuncNode) {
      setFunc(funcNode);
    } else {
      setFunc((FuncNode) funcNode.cloneNode(1));
      getFunc().setReposDelegate(null);
    }
    // Allowed map elements are taken from the passed function, not from the clone.
    setAllowedMapElems(funcNode.getAllowedMapElems());
  }

  /**
   * A subtree has been created (typically used during import or after xml file
   * read)
   */
  public void fixupExprTree(ExprHolderNodeImpl.FixupContext context) {

    created(null);
    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ((ExprNode) getChildAt(i)).fixupExprTree(context);
    }
  }

  /**
   * Saves the user functions referenced by this expression tree.
   */
  public void saveExprs() {
    FuncNode funcNode = getFunc();
    if (funcNode != null && funcNode instanceof UserFuncNode) {
      funcNode.doSave(0);
    }

    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ExprNode childNode = (ExprNode) getChildAt(i);
      childNode.saveExprs();
    }
  }

  /**
   * Validate map elements within function definitions
   */
  public void validateTree(ExecutionStatusInternal results, int userData) {
    // validate always returns true, so the whole tree is visited.
    if (!validate(results, userData))
      return;

    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ((ExprNode) getChildAt(i)).validateTree(results, userData);
    }
  }

  /**
   * Validate map elements within function definitions
   */
  public boolean validate(ExecutionStatusInternal results, int userData) {
    // Only user function expressions with children are compared against the function definition.
    if (getFunc() != null && getFunc() instanceof UserFuncNode
        && getChildCount() > 0) {

      // If there is anything under this user func
      if (_log.isDebugEnabled())
        _log.debug("Validating user func: " + getFunc().getName()); //$NON-NLS-1$
      // Just need any old context, doesn't matter what
      TransformCompareTreesContext context = new TransformCompareTreesContext();

      context.compareSubTree(getFunc(), this);
    }
    return true;
  }

  public int needsAttention() {
    int error = 0;
    if (getFunc() != null) {
      error = getFunc().needsAttention();
      if (error > 0) {
        return error;
      }

      // Variable args require at least one arg or they won't do anything
      if (getFunc().isRequiresArg() && getFunc().isVariableArgs()
          && getArgCountInternal() == 0) {
        // The function's own code takes precedence. Code 4 is returned only when a var arg
        // function that requires an argument has none after the iter adjustment.
        return 4;
      }
    }

    return 0;
  }

  public void checkNeedsAttention(ExecutionStatusInternal results) {
    checkNeedsAttentionSubclass(results);
    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ((ExprNode) getChildAt(i)).checkNeedsAttention(results);
    }
  }

  public void checkNeedsAttentionSubclass(ExecutionStatusInternal results) {
    StatusItemImpl re;
    int error;

    error = needsAttention();
    if (error > 0) {
      re = results.addItem(IStatus.ERROR, error);
      re.addNode(this);
      re.addNode(101, getEnclosingNode());
    }
  }

  protected void updateEnclosingExpr(ExprNode expr) {
    // Only a root with a real tree index (not -1) stands as the holder's expression.
    if (isRoot() && _enclosingNodeTree >= 0)
      _enclosingNode.setExpr(_enclosingNodeTree, expr);
  }

  /**
   * Decides whether the main node is in the parsing state after an import.
   */
  protected boolean isParsedAfterImport() {

    TransformMainNode tm = (TransformMainNode) getEnclosingNode().getMainNode();
    if (tm.isInParsingState(4)) {
      return true;
    }
    return false;
  }

  @Override
  public void modified(int options) {
    // A new expression in no holder and under no parent yet has no main node to mark modified
    if (getEnclosingNode() == null && getParentBaseNode() == null) {
      modifiedSubclass(options);
      return;
    }
    super.modified(options);
  }

  @Override
  protected void modifiedSubclass(int options) {
    super.modifiedSubclass(options);

    ExprHolderNode encNode = getEnclosingNode();
    if (encNode != null) {
      // The holder's text for this tree is invalidated before the holder is told of the change.
      // The cell is refreshed even when there is no holder.
      encNode.invalidateExprText(getEnclosingNodeTree(), false);
      encNode.exprModified(getEnclosingNodeTree());
    }
    treeCellModified();
  }

  /**
   * A non-root node without a holder takes its parent's holder and tree index for its whole
   * subtree, so the parent must already be set up. Registration with a user function comes after,
   * because it depends on that holder. Roots and nodes without a function are not registered.
   */
  protected void createRecreate() {
    // Setup the enclosing node stuff for those that don't already have it.
    if (getEnclosingNode() == null && !isRoot()) {
      // The enclosing node is always the root of where we find ourselves
      ExprNode parentNode = (ExprNode) getParentBaseNode();
      setEnclosing(parentNode.getEnclosingNode(), parentNode
          .getEnclosingNodeTree());
      modified(0); // Invalidate the expression text from the parent
    }

    if (getEnclosingNode() instanceof UserFuncNode) {
      if (getFunc() != null && !isRoot()) {
        ((UserFuncNode) getEnclosingNode()).addFuncExpr(this);
      }
    }
  }

  @Override
  public void created(TreeActionCommon cAction) {

    super.created(cAction);
    createRecreate();

    // An IoNode expression requires its holder to be an ExprHolderNodeImpl.
    if (getFunc() instanceof IoNode) {
      ((ExprHolderNodeImpl) getEnclosingNode())
          .handleAddedIoExpr(((IoNode) getFunc()));
    }
  }

  /**
   * Recreates this node and all of its sub-exprs.
   */
  public void recreateTree() {
    if (_log.isDebugEnabled())
      _log.debug("recreateTree: " + this); //$NON-NLS-1$
    recreated();

    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      ((ExprNode) getChildAt(i)).recreateTree();
    }
  }

  @Override
  public void recreated() {
    super.recreated();
    createRecreate();
  }

  @Override
  public void beforeDelete(TreeActionCommon action) {

    // Same conditions as the registration in createRecreate, so additions and removals stay
    // paired.
    if (getEnclosingNode() instanceof UserFuncNode) {
      if (getFunc() != null && !isRoot()) {
        ((UserFuncNode) getEnclosingNode()).removeFuncExpr(this);
      }
    }

    // This has an effect only for a root with a tree index of 0 or more.
    if (getEnclosingNode() != null)
      // From map element, or user function
      updateEnclosingExpr(null);

    super.beforeDelete(action);
  }

  @Override
  public void afterDelete(BaseNode parent, TreeActionCommon action) {

    // Let a parent exprfuncarg know that its expression was deleted
    if (parent instanceof ExprFuncArgNode)
      ((ExprFuncArgNode) parent).treeCellModified();

    super.afterDelete(parent, action);
  }

  /**
   * When this node (which must be in a MapElemNode outputting expr) is pasted,
   * then <code>sourceElem</code> must be a source Map element and we should
   * create a mapping connection to it.
   */
  public ExprNode pasteAsElemRef(final ExprHolderNode sourceElem,
      final IBaseTree tree, int position, String invalidText,
      TreeActionComposite cAction) throws DesignException {

    if (_log.isDebugEnabled())
      _log.debug("pasteElemToElem: " + this); //$NON-NLS-1$

    // The label is built only when GUI updates are not suppressed; otherwise it stays empty.
    String actionName = ""; //$NON-NLS-1$
    if (!getRuntime().isSuppressGuiUpdate())
      actionName = NLS
          .bind(
            Messages.ExprHolderNodeImpl_1,
              this);

    if (sourceElem != null && sourceElem instanceof MapElemNode) {
      MapElemNode node = (MapElemNode) sourceElem;
    }

    ExprRefCommonNode exprElemRef = getEnclosingNode().createElemRef(
      sourceElem,
      invalidText);

    TransformTreeAction action = new TransformTreeAction(
      actionName, 4, tree, getEditor());

    // -1 keeps the action's default insert location.
    if (position != -1)
      action.setInsertLocation(position);

    action.setSourceNode(exprElemRef);
    action.setTargetNode(this);
    action.setTransferAction(1);
    cAction.add(action);
    action.doAction();

    // The enclosing map element sees the reference only after the insert action has run.
    if (getEnclosingNode() instanceof MapElemNode) {
      // Let the enclosing map element handle the pasted reference
      ((MapElemNode) getEnclosingNode()).handlePasteElem(
        tree,
        this,
        exprElemRef,
        getEnclosingNodeTree(),
        cAction);
    }

    return exprElemRef;
  }

  @Override
  public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
      int transferAction) {
    allowsPasteFromFunc(tree, getArgCountInternal(), pastingIterExpr(pasteCandidate),
      getFunc(), getParentBaseNode(), pasteCandidate, transferAction);

    if (getEnclosingNode() instanceof UserFuncNode) {
      if (pasteCandidate instanceof MapElemNode
          || pasteCandidate instanceof ExprMapElemRefNode) {
        PasteException pe = new PasteException(
            Messages.ExprNode_NoMapElemsInUserFuncs);
        // Map elements pasted into user functions are dropped silently rather than reported.
        pe.setSilentlyOmitPaste(true);
        throw pe;
      }
    }

    super.allowsPaste(tree, pasteCandidate, transferAction);
  }

  public static void allowsPasteFromFunc(IBaseTree tree, int argCount, boolean pastingIterExpr,
      FuncNode funcNode, BaseNode parentNode, BaseNodeImpl pasteCandidate,
      int transferAction) {

    // A function with a fixed number of arguments can't take more arguments
    // than it defines
    if (funcNode != null && !funcNode.isVariableArgs()) {

      int maxArgs;
      maxArgs = funcNode.getOrigFuncNode().getChildCount();

      // maxArgs comes from the original function definition, not the copy held here. With 2
      // defined arguments and 2 present, another paste is refused, but an iter expr arg may still
      // be added because it is not counted as an argument.
      if (maxArgs <= argCount) {

        if (!pastingIterExpr) {
          throw new PasteException(
              Messages.ExprNode_FixedArgFunc);
        }
      }
    }

    // After import, a map element whose structure element no longer exists
    // can't be referenced
    if (pasteCandidate.getTypeNumber() == 200) {
      // Only in parsing state 4 is a map element whose structure element no longer exists refused.
      MapElemNode mapElemNode = (MapElemNode) pasteCandidate;
      TransformMainNode tm = (TransformMainNode) mapElemNode.getMainNode();
      if (tm.isInParsingState(4)
          && !mapElemNode.isStructElemExists()) {
        throw new PasteException(
            Messages.ExprNode_CantRefAnInvalidMapElem);
      }
    }
  }

  public ExprNode addAgIterFuncArgExpr(IBaseTree tree,
      TreeActionComposite cAction) {
    ExprFuncArgNode exprIterArg = (ExprFuncArgNode) findType(
      234)
        .createNode();
    TreeAction action = new TransformTreeAction("Ag Iter Func Arg", //$NON-NLS-1$
        4, tree, getEditor());
    action.setSourceNode(exprIterArg);
    action.setTargetNode(this);
    // Location 0 matters because hasIterExprArg and getIterExpr look only at child 0.
    action.setInsertLocation(0);
    action.setTransferAction(1);
    cAction.add(action);
    action.doAction();

    return exprIterArg;
  }

  @Override
  protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode,
      int transferAction, int position, String newName,
      TreeActionComposite outerCAction) {
    TreeActionComposite cAction;

    if (sourceNode.getTypeNumber() == 200) {

      MapElemNode inputMapElem = (MapElemNode) sourceNode;
      // Check the map element against the allowed kind
      int allowElem = getAllowedMapElems();
      // A zero or unrecognised allowed value falls to default, so map elements are refused unless
      // setAllowedMapElems was given one of the ELEM constants.
      switch (allowElem) {
        case ELEM_LEAF :
          if (inputMapElem.getGroupType() != 0)
            throw new PasteException(
                "Paste MapElem failed, requires leaf MapElem");
          break;
        case ELEM_ITER :
          if (!inputMapElem.canIter())
            throw new PasteException(
                "Paste MapElem failed, requires iterating MapElem");
          break;
        case ELEM_ANY :
          break;
        default :
          throw new PasteException(
              "Paste MapElem failed, MapElem not allowed here");
      }
      // else we accept it

      // Produce appropriate text
      String label = "";
      if (!getRuntime().isSuppressGuiUpdate())
        label = Messages.ExprNode_DropPasteMapElem
            + inputMapElem
            + Messages.ExprNode_on
            + this;

      cAction = new TreeActionComposite(
        label, getEditor());
      if (outerCAction != null)
        outerCAction.add(cAction);

      // For expressions in an output map element, make sure the reference
      // doesn't create a loop and is iteration compatible

      if (getEnclosingNode() instanceof MapElemNode
          && getEnclosingNodeTree() == 6) {

        // Make sure this doesn't create a loop
        MapElemNode encMapElem = (MapElemNode) getEnclosingNode();
        // Loop and iteration checks apply only to expressions in tree 6 of an output map element.
        encMapElem.checkForOutputLoop(
          inputMapElem,
          inputMapElem.getExpr(6),
          this);
        // An iterating ancestor, or this node itself iterating, lifts the iteration compatibility
        // check.
        if (!isAncestorAggregate()) {
          encMapElem.checkIterCompat(inputMapElem);
        }
      }

      Types.checkCompatible(inputMapElem,
          inputMapElem.getDataType() | 0x10000000,
          getExpectedType());

      pasteAsElemRef(inputMapElem, tree, position, null, cAction);
      cAction.doAction();

      return;
    } else if (sourceNode.getTypeNumber() == 167) {
      ElemNode elemNode = (ElemNode) sourceNode;

      Types.checkCompatible(elemNode,
          elemNode.getDataType() | 0x10000000,
          getExpectedType());

      String label = "";
      if (!getRuntime().isSuppressGuiUpdate())
        label = Messages.ExprNode_DropPasteElem
            + elemNode
            + Messages.ExprNode_on
            + this;
      TreeAction action = getRuntime().createTreeAction(label,
        TransformTreeActions.DROP_ELEM_ON_EXPR, tree);

      if (outerCAction != null) {
        outerCAction.add(action);
      }

      action.setSourceNode(elemNode);
      action.setInsertLocation(position);
      action.setTargetNode(this);
      action.doAction();

      return;
    } else if (sourceNode instanceof FuncNode) {

      FuncNode funcNode = (FuncNode) sourceNode;

      if (getEnclosingNode() instanceof UserFuncNode
          && !((UserFuncNode) getEnclosingNode()).okToAdd(funcNode)) {

        throw new PasteException(
            Messages.ExprNode_CannotBeAddedToUserFunc);
      }

      String label = "";
      if (!getRuntime().isSuppressGuiUpdate())
        label = Messages.ExprNode_DropPasteFunc
            + sourceNode
            + Messages.ExprNode_on
            + this;

      cAction = new TreeActionComposite(label, getEditor());
      if (outerCAction != null)
        outerCAction.add(cAction);

      TransformTreeAction action = new TransformTreeAction(
        label, TransformTreeActions.DROP_FUNC, tree, getEditor());

      cAction.add(action);
      action.setTargetNode(this);
      action.setInsertLocation(position);
      action.setTransferAction(2);

      ((FuncTypeNode) findType(210))
          .dropFuncActions(funcNode,
            getExpectedType(),
            tree,
            action,
            cAction);

      // The drop runs first because the iter arg goes into the node it creates. The test is on
      // this node's function: children of an iterating function get the iter arg at index 0, where
      // needAdjustForIter expects it.
      action.doAction(false);
      if (tree != null && getFunc() != null && getFunc().getIterType() == 1) {
        ((ExprNode) action.getNewNode())
            .addAgIterFuncArgExpr(tree, cAction);
      }

      cAction.doAction();
      return;

    } else if (sourceNode instanceof ExprNode) {
      // This is some other expression being dropped in, just take it in
      ExprNode exprNode = (ExprNode) sourceNode;

      if (getEnclosingNode() instanceof UserFuncNode) {
        FuncNode funcNode = exprNode.getFunc();
        if (!((UserFuncNode) getEnclosingNode()).okToAdd(funcNode)) {

          throw new PasteException(
              Messages.ExprNode_CannotBeAddedToUserFunc);
        }
      }

      // Iter expr args skip the type compatibility check that other pasted expressions get.
      if (!pastingIterExpr(sourceNode)) {
        Types.checkCompatible(
          exprNode,
          exprNode.getReturnType(),
          getExpectedType());

      }

      super.doPasteSubclass(
        tree,
        sourceNode,
        transferAction,
        position,
        newName,
        outerCAction);
      return;
    } else
      throw new PasteException(
          Messages.ExprNode_NodeTypeNotSupported);
  }

  protected void childNodeInserted(BaseNode childNode) {
    treeCellModified();
  }

  protected void childNodeDeleted(BaseNode childNode) {
    treeCellModified();
  }

  /**
   * Process a drop action that involves dropping a function into an expression
   */
  public static ExprNode processDropFuncAction(TreeAction action,
      ExprHolderNode exprHolder) {

    FuncNode funcNode = (FuncNode) action.getSourceNode();
    TransformTreeAction tAction = (TransformTreeAction) action;

    // We always presume its an expression - add it a expression inside
    // of an expression.
    int nodeType = 230;

    // This the actual reference to the function
    boolean isRedo = false;
    ExprNode expr = (ExprNode) action.getNewNode();
    // A non-null new node means redo. That node keeps the argument children it already had, so
    // they are not created again.
    if (expr == null) {
      expr = (ExprNode) funcNode.findType(nodeType).createNode();
    } else {
      isRedo = true;
    }

    expr.setFromFunc(funcNode);
    // The function supplies the user property descriptors of the new expression, on redo as well.
    expr.setUserPropDescs(funcNode.getExprUserProps());

    action.setNewNode(expr);
    // Index -1 inserts the expression in the target at the action's insert location. Otherwise
    // it becomes the root of the holder's expression at that index. The holder and index must
    // be set before created(null), so createRecreate sees them.
    if (tAction.getExprIndex() == -1) {
      expr.nodeInsert(action, (BaseNode) action.getTargetNode(), 0);
    } else {
      expr.setEnclosingNode(exprHolder);
      expr.setEnclosingNodeTree(tAction.getExprIndex());
      expr.created(null);
      expr.updateEnclosingExpr(expr);
    }

    if (!isRedo) {

      // Add an expression argument for each of the function's arguments
      int len = funcNode.getChildCount();
      // One ExprFuncArgNode per function argument, in the same order, so argument i is child i.
      for (int i = 0; i < len; i++) {

        // Just add each of the arguments from the function type to newNode
        // Don't bother with undo/redo tracking, action takes care of this.
        ExprFuncArgNode exprFuncArg = (ExprFuncArgNode) funcNode
            .findType(233)
            .createNode(ExprFuncArgNode.class);

        FuncArgNode funcArg = (FuncArgNode) funcNode.getChildAt(i);
        exprFuncArg.setFromFuncArg(funcArg);
        exprFuncArg.nodeInsert(expr, expr.getTree(), i);
      }
    }

    if (action.getTree() != null)
      action.getTree().userSelectNode(expr);

    if (_log.isDebugEnabled())
      _log.debug("Drop on " + action.getSourceNode() //$NON-NLS-1$
          + " function " + funcNode); //$NON-NLS-1$

    return expr;
  }

  @Override
  public void doAction(TreeAction action) {
    int actionEnum = action.getAction();
    switch (actionEnum) {

      case TreeAction.PASTE : {
        // This gets us the default behavior
        super.doAction(action);
        break;
      }

      // Drop map elem or function output
      case TransformTreeActions.DROP_ELEM_ON_EXPR : {

        ElemNode sourceElem = (ElemNode) action.getSourceNode();

        ExprNode newExpr;

        // Elements of type 5 go through the value copy setup. Any other element becomes an
        // ExprElemRefNode.
        if (sourceElem.getElemType() == ElemNode.ELEM_VALUE) {
          TransformTreeAction tAction = ExprHolderNodeImpl
              .setupActionForValueCopy((TransformTreeAction) action, sourceElem);
          newExpr = (ExprNode) tAction.getNewNode();
        } else {
          // The new node must be an ExprElemRefNode for redo
          newExpr = (ExprElemRefNode) action.getNewNode();
          // On redo the earlier node is reused, so the action keeps referring to one instance.
          if (newExpr == null) {
            newExpr = (ExprElemRefNode) findType(232)
                .createNode();
          }

          action.setNewNode(newExpr);

          ((ExprElemRefNode) newExpr).setReferencedNode(sourceElem);
        }
        newExpr.nodeInsert(action, this, 0);

        break;
      }

      case TransformTreeActions.DROP_FUNC : {
        processDropFuncAction(action, null);
        break;
      }

      default : {
        super.doAction(action);
        break;
      }
    }
  }

  @Override
  public void undoAction(TreeAction action) {
    int actionEnum = action.getAction();
    switch (actionEnum) {

      // After the default undo, this node is reinstalled as the holder's expression, reversing the
      // null set in beforeDelete.
      case TreeAction.PROPERTY : {
        // This gets us the default behavior
        super.undoAction(action);
        // Now update the ExprHolderNode enclosing _expr to show the right one
        updateEnclosingExpr(this);

        // If we have an exprfuncarg as a parent, fire an update so that it
        // shows the reset value
        if (getParentBaseNode() instanceof ExprFuncArgNode) {
          ((ExprFuncArgNode) getParentBaseNode()).treeCellModified();
        }

        break;
      }

      // Drop from schema
      case TransformTreeActions.DROP_ELEM_ON_EXPR :
        // Drop from function
      case TransformTreeActions.DROP_FUNC : {

        // Drop ExprRefNode or Function
        action.getNewNode().nodeDelete();

        if (_log.isDebugEnabled())
          _log.debug("Reset drop from input/function " + this + " for newnode: " + action.getNewNode()); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      }

      default : {
        super.undoAction(action);
        break;
      }
    }
  }

  /**
   * Determines whether any of our ancestors including ourself involve an
   * aggregate of more than 1 element. e.g. This is used to determine whether we
   * are ourself aggregating values
   */
  public boolean isAncestorAggregate() {

    // The walk starts with this node, so an iterating node counts as its own ancestor.
    ExprNode parentNode = this;
    while (parentNode != null) {

      if (_log.isDebugEnabled())
        _log.debug("isAncestorAggregate: looking at: " + parentNode); //$NON-NLS-1$

      if (parentNode.getIterType() != 0)
        // If we have an aggregating node, then this is ok
        return true;

      parentNode = (ExprNode) parentNode.getParentBaseNode();
    }

    return false;
  }

  /**
   * Determines and returns the highest map element in the tree that we
   * reference. This is what should be used as the old value in a default
   * function. returns null if no map elements are referenced
   */
  public MapElemNode getDefaultMapElem(int exprIndex) throws DesignException {

    LowMapElemHolder defMapElems = getLowElem(exprIndex);
    MapElemNode defMapElem = null;

    // An output map element takes precedence. An input element is replaced by its ancestor found
    // with findFirstAncestor.
    if (defMapElems._outMapElemNode != null) {
      defMapElem = defMapElems._outMapElemNode;
    } else if (defMapElems._inMapElemNode != null) {
      defMapElem = defMapElems._inMapElemNode.findFirstAncestor(exprIndex,
        2);
    }

    if (_log.isDebugEnabled())
      _log.debug("getDefaultMapElem: " //$NON-NLS-1$
          + this + " set up default for: " //$NON-NLS-1$
          + defMapElems + " which is: " + defMapElem); //$NON-NLS-1$
    return defMapElem;
  }

  public Object execute(int type, ExprNode userFuncExpr, ExecuteContext context) {
    // _func must be set; there is no fallback when it is null.
    return _func.execute(type, this, userFuncExpr, context);
  }

  public boolean executeBoolean(ExprNode userFuncExpr, ExecuteContext context) {
    return _func.executeBoolean(this, userFuncExpr, context);
  }

  public PropertyDescriptor[] getPropertyDescriptors() {

    if (_func == null)
      return _propDesc;

    PropertyDescriptor funcPds[] = _func.getExprPropertyDescriptors();

    if (funcPds == null)
      return _propDesc;
    // Function descriptors are added after this node's own descriptors.
    return PropertySupport.combinePds(_propDesc, funcPds);
  }

  protected Object getPropTarget(PropertyDescriptor desc) {
    if (_func == null)
      return this;

    PropertyDescriptor funcPds[] = _func.getExprPropertyDescriptors();
    if (funcPds == null)
      return this;

    for (int i = 0; i < funcPds.length; i++) {
      // Compared by identity, so only the exact descriptor objects from the function are routed to
      // it.
      if (funcPds[i] == desc)
        return _func;
    }

    return this;
  }

  @Override
  public Object cloneNode(int reason) {
    ExprNode exprNew = (ExprNode) super.cloneNode(reason);
    // Get the function again (a new instance from the template tree)

    if (getFunc() != null) {
      // setFromFunc gives the clone its own copy of a non-user function, while user functions stay
      // shared.
      exprNew.setFromFunc(getFunc());
    }

    // The clone starts detached; created or recreated attaches it to a holder once it is in a
    // tree.
    exprNew.setEnclosing(null, -1);
    return exprNew;
  }

  public String getExportText() {
    StringBuffer sb = new StringBuffer();
    exportAsText(sb, 0);
    return sb.toString();
  }

  /**
   * Produces a text form of the expression.
   */
  public void exportAsText(StringBuffer sb, int options) {

    if (_log.isDebugEnabled())
      _log.debug("exportAsText: " + this); //$NON-NLS-1$

    // Output shape: export name, "(", optional property list, children separated by commas, ")". A
    // function f with no written properties and two childless children a and b gives f(a(),b()).
    exportAsTextSubclass(sb, options);

    int len = getChildCount();
    for (int i = 0; i < len; i++) {
      if (i > 0)
        sb.append(","); //$NON-NLS-1$

      ExprNode exprNode = (ExprNode) getChildAt(i);
      exprNode.exportAsText(sb, options);
    }

    exportAsTextTrailer(sb, options);
  }

  protected void exportAsTextSubclass(StringBuffer sb, int options) {
    sb.append(getFunc().getExportName());
    sb.append("("); //$NON-NLS-1$
    if (exportAsTextProperties(sb, options))
      sb.append(","); //$NON-NLS-1$
  }

  protected boolean exportAsTextProperties(StringBuffer sb, int options) {

    boolean openEmitted = false;
    boolean paramEmitted = false;
    PropertyDescriptor funcDescs[] = getPropertyDescriptors();
    UserPropertyDescriptor[] userDescs = getUserPropDescs();
    String name;

    // The number of properties to be emitted
    int numProps = 0;

    if (userDescs != null) {
      numProps += userDescs.length;
    }

    // numProps counts every function descriptor, including transient ones and ones whose value is
    // skipped, plus every user descriptor. So names are written whenever more than one descriptor
    // exists, even if only one value appears: one descriptor gives ["v"], two give [a="v"].
    if (funcDescs != null && funcDescs.length > 0) {
      numProps += funcDescs.length;

      for (int i = 0; i < funcDescs.length; i++) {
        name = funcDescs[i].getName();

        Boolean trans = (Boolean) funcDescs[i].getValue("transient");
        if (trans != null && trans) {
          continue;
        }
        // Get the value for this property, if possible.
        Object value = null;

        Method getter = funcDescs[i].getReadMethod();
        // The getter gets one null per declared parameter; a read method with no parameters gets
        // an empty array.
        Class[] paramTypes = getter.getParameterTypes();
        Object[] args = new Object[paramTypes.length];

        // Descriptors owned by the function are read from the function, and all others from this
        // node.
        Object target = getPropTarget(funcDescs[i]);

        try {
          value = getter.invoke(target, args);
        } catch (Exception ex) {
          RuntimeException pe = new RuntimeException(
              "Unexpected error setting property value: " + name
                  + " on "
                  + this);
          pe.initCause(ex);
          throw pe;
        }

        // Null and default values are left out entirely, which is why numProps can exceed what is
        // written.
        if (value == null || Util.isDefault(value)) {
          continue;
        }

        // paramEmitted means an earlier value was written, so the comma always sits between two
        // values.
        if (i > 0 && paramEmitted) {
          sb.append(","); //$NON-NLS-1$
        }

        // Put in the name if there is more than one property - if there is only
        // one we can skip the name part.
        if (numProps > 1) {

          if (!openEmitted) {
            sb.append("["); //$NON-NLS-1$
          }
          openEmitted = true;

          sb.append(name);
          sb.append("="); //$NON-NLS-1$
        }
        if (!openEmitted) {
          sb.append("["); //$NON-NLS-1$
        }
        openEmitted = true;

        sb.append("\""); //$NON-NLS-1$
        sb.append(Util.escapeQuotes(Util.valueToString(value)));
        sb.append("\""); //$NON-NLS-1$
        paramEmitted = true;
      }
    }
    // User properties are always written with their names and are never skipped for default
    // values.
    if (userDescs != null && userDescs.length > 0) {
      if (!openEmitted) {
        sb.append("["); //$NON-NLS-1$
      } else if (paramEmitted) {
        sb.append(",");
      }
      openEmitted = true;

      for (int i = 0; i < userDescs.length; i++) {
        name = userDescs[i].getName();

        if (i > 0) {
          sb.append(","); //$NON-NLS-1$
        }

        sb.append(name);
        sb.append("=\""); //$NON-NLS-1$

        sb.append(Util.escapeQuotes(Util.valueToString(getUserProp(name))));

        sb.append("\""); //$NON-NLS-1$
      }
    }

    if (openEmitted) {
      // Close the properties list
      sb.append("]"); //$NON-NLS-1$
    }

    // True when a bracketed list was written; exportAsTextSubclass then appends a comma after it.
    return openEmitted;
  }

  protected void exportAsTextTrailer(StringBuffer sb, int options) {
    sb.append(")"); //$NON-NLS-1$
  }

  public String listDisplayString() {

    // Requires a holder to be set.
    return getEnclosingNode().getMainNode().getIdentifyingPath()
        + " " //$NON-NLS-1$
        + getEnclosingNode().getIdentifyingPath() + " " //$NON-NLS-1$
        + getIdentifyingPath();
  }

  /**
   * Indicates that something in this cell has been modified, and the display
   * should probably be refreshed.
   */
  @Override
  public void treeCellModified() {
    super.treeCellModified();
    Object[] children;
    // The refresh reaches every descendant; null slots are skipped.
    int length = (children = getChildren()).length;
    for (int i = 0; i < length; i++) {
      Object childObj = children[i];
      BaseNode child = (BaseNode) childObj;
      if (child != null) {
        child.treeCellModified();
      }
    }
  }

  @Override
  public String treeDisplayString() {

    String retString = getFunc().exprTreeDisplayString(this);

    if (getHandle() != null)
      retString += " (" + getHandle() + ")"; //$NON-NLS-1$ //$NON-NLS-2$

    return retString;
  }

  public void beforeUndoRedoAction(TreeAction action) {
    AppEditor appEditor = getEditor();
    if (appEditor == null)
      return;

    // Show the enclosing node so it appears to the user what they are
    // modifying.
    MapElemNode.startCondValidateIgnore();
    // try/finally guarantees endCondValidateIgnore runs even if showNode throws.
    try {
      appEditor.showNode(getEnclosingNode(), 1);
    } finally {
      MapElemNode.endCondValidateIgnore();
    }
  }
}
