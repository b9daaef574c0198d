package com.valtano.transform.struct;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.IBaseTree;
import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreePath;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.util.ImpossibleException;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The element nodes in a struct tree.
 */
public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem,
  MergeNode
{
  private static final Log        _log       = LoggerSupport.makeLogger();
  private static final Log        _logDetail = LoggerSupport
                                               .makeLogger(ElemNode.class.getName()
                                                           + ".detail");

  protected StructNode            _structNode;

  // Element this one recursively inherits from, if any
  protected ElemNode              _recursiveInheritElem;

  // Incarnation of the inherited struct at the last validation
  protected int                   _inheritsFromIncarnation;

  public static List<ElemNode>    _testValidationList;

  private static final ThreadLocal<ThreadContext> _threadContext;

  private int                     _version;

  private static class ValidationContext
  {
    public ExecutionStatusInternal          _es;
    public Set                              _validatedElems  = new HashSet();

    /**
     * The importer elements mapped to the struct nodes they are to be hooked
     * up to.
     */
    public Map<ElemNode, StructNode> _importerElemsToHookUp;

    public boolean                          _inConditionalValidate;
  }

  protected String getOrigNamePathToAncestor(BaseNode ancNode)
  {
    TreePath treePath = getTreePathToAncestor(ancNode, null);
    if (treePath == null || treePath.getPathCount() == 0) {
      return "";
    }

    StringBuffer path = new StringBuffer();
    int len = treePath.getPathCount();
    for (int i = 0; i < len; i++) {
      ElemNode node = (ElemNode)treePath.getPathComponent(i);
      String nodeName = node.getLocalName();
      // Uses the name from the saved derived copy when there is one, so the path matches names in
      // the inherited struct.
      if (node.getSavedDerivedCopy() != null) {
        nodeName = node.getSavedDerivedCopy().getLocalName();
      }
      // Nodes without a name add nothing. If every node is unnamed, the result is an empty string,
      // as it is for a null or empty tree path.
      if (nodeName != null) {
        path.append("/");
        path.append(nodeName);
        node.appendNodeIndex(path, '[', ']');
      }
    }

    return path.toString();
  }

  @Override
  protected void doValidateExprTrees(ValidateExprTreesContext context)
  {
    TransformCounters counters = TransformCounters.getCurrent_2();
    ++counters._elemExprValidation;

    super.doValidateExprTrees(context);

    if (!isRoot()) {
      ElemNode parentElem = (ElemNode)getParentBaseNode();
      if ((parentElem).getGroupType() == 0) {
        // The parent of an element must allow children
        if (getElemType() == 0
          && getGroupType() == 0) {
          StatusItemImpl error = context._results.addItem(4, 215);
          error.addNode(this);
        }
      } else {
        // The parent of an attribute must not allow children
        if (getElemType() == 5) {
          StatusItemImpl error = context._results.addItem(4, 225);
          error.addNode(this);
        }
      }
    }

    // An element may not have both a group type and a data type.
    if (getGroupType() != 0
      && getDataType() != 0) {
      StatusItemImpl error = context._results.addItem(4, 224);
      error.addNode(this);
    }

    // Take the extraExprCounts from any inherited elements and
    // make sure we have at least that many
    if (hasInheritsFrom()) {
      ElemNode inheritedRoot = getInheritsFrom().getRootElem();
      if (inheritedRoot != null) {
        int len = inheritedRoot.getExprCount();
        for (int i = 0; i < len; i++) {
          // Counts only ever grow. For example, if the inherited root has 3 expressions at index i
          // and this element has 1, index i is raised by 2. If this element already has 4, nothing
          // changes.
          int delta = inheritedRoot.getExprCount(i) - getExprCount(i);
          if (delta > 0) {
            incrementExprCount(i, delta);
          }
        }
      }
    }
  }

  /**
   * @param options conditional validation option flags; only the explicit
   *          flag (2) is looked at here.
   */
  protected void conditionalValidateAfterModified(int options)
  {
    // MODIFIED | NO_GUI_REFRESH | ALLOW
    int validateOptions = 76;

    ElemNode enclosingInherits = getEnclosingInherits(false);
    if (enclosingInherits == null) {
      // Nothing to do
      return;
    }

    invalidateLastSIValidated();
    if (enclosingInherits != this) {
      // The enclosing inheriting element revalidates with DO_CHILDREN (1) added, so this element
      // is covered as one of its descendants.
      enclosingInherits.conditionalValidate(null, 1 | validateOptions);
    } else {
      conditionalValidate(null, validateOptions);
    }

    if ((options & 2) != 0) {
      // Mark a new element as different from the inherited one
      if (isNewInChild()) {
        setDifferentFromInherited(true, 128);
      }
    }
  }

  private String condValOptionsToString(int options)
  {
    // Each set flag adds its name with a leading space. Flags not listed here, such as 0x20 and
    // 0x200, are not shown.
    String output = "";
    if ((options & 1) != 0) {
      output += " DO_CHILDREN";
    }
    if ((options & 2) != 0) {
      output += " EXPLICIT";
    }
    if ((options & 4) != 0) {
      output += " ALLOW";
    }
    if ((options & 8) != 0) {
      output += " NO_GUI_REFRESH";
    }
    if ((options & 0x10) != 0) {
      output += " NO_SAVE";
    }
    if ((options & 0x40) != 0) {
      output += " MODIFIED";
    }
    if ((options & 0x80) != 0) {
      output += " NESTED";
    }
    return output;
  }

  /**
   * Revalidates this element against the struct it inherits from, if needed.
   */
  protected void conditionalValidate(ExecutionStatusInternal results,
    final int options)
  {
    if (_inheritsFromFile == null) {
      // No inheritance to deal with
      return;
    }

    // Without the element's own allow setting, only the ALLOW flag (4) lets validation proceed.
    if (!isCondValidateAllow() && (options & 4) == 0) {
      return;
    }
    if (isCondValidateIgnore()) {
      if (_logDetail.isDebugEnabled()) {
        _logDetail.debug("conditionalValidate: skipping - "
          + this + ": ignored");
      }
      return;
    }

    StructNode sn = getStructNode();

    if (sn == null || sn.isImporting()) {
      // Called while reading the struct, which we can't do much with yet
      if (_log.isDebugEnabled()) {
        _log.debug("conditionalValidate: skipping - "
          + this + ": struct not set");
      }
      return;
    }

    StructNode origStruct = getInheritsFrom();
    if (origStruct == null) {
      // Can't do any validation yet
      return;
    }

    boolean showResults = false;
    // The inherited struct is validated first while it is in parsing state 8.
    if (origStruct.isInParsingState(8)) {
      origStruct.uiValidate(0, results);
    }

    // Skip implicit validation while a conditional validation is already
    // in progress
    ValidationContext valContext = _threadContext.get().getValContext();
    // Implicit calls (no EXPLICIT flag, 2) are dropped while another conditional validation runs
    // on this thread. Explicit calls still go ahead.
    if ((options & 2) == 0) {
      if (valContext != null && valContext._inConditionalValidate) {
        _log.debug("conditionalValidation: skipping implicit validation");
        return;
      }
    }

    if (_log.isDebugEnabled()) {
      _log.debug("conditionalValidate: " + toString().toUpperCase()
        + " inheritsFrom: "
        + _inheritsFromFile.getFullPath().toString().toUpperCase()
        + " options: " + condValOptionsToString(options));
      if (isInheritsInThisStruct()) {
        _log.debug("conditionalValidate: inherits in this struct");
      }
    }

    // If we have been modified, we have to force the validation
    boolean useLastValidationCheck = !isNeedInheritInit()
      && (options & 0x40) == 0;

    // Walk up the enclosing nested structs looking for the directly
    // enclosing struct
    ElemNode enclosingDirectlyInherited = this;

    // Walks up the ancestors and stops at the first one that inherits in this struct. Once a new
    // element (no inherited counterpart) is seen, the recursion check is off for every ancestor
    // above it.
    if (!isRoot()) {
      boolean foundNewElem = false;
      ElemNode lookElem = (ElemNode)getParentBaseNode();
      while (lookElem != null) {
        if (lookElem.hasInheritsFrom()) {
          // An element with no inherited counterpart is new
          if (lookElem.getInheritedElem() == null) {
            foundNewElem = true;
          }

          // Check for recursive reference, unless a new element was found
          if (ResourceHelper.equals(
            lookElem.getInheritsFromFile(), origStruct.getResource())
            && !foundNewElem) {
            _log.debug("conditionalValidate: recursive inheritance - skipping");
            return;
          }

          if (lookElem.isInheritsInThisStruct()) {
            enclosingDirectlyInherited = lookElem;
            break;
          }
        }
        lookElem = (ElemNode)lookElem.getParentBaseNode();
      }
    }

    // From here on, origStruct is the struct inherited by the enclosing element, not by this one.
    origStruct = enclosingDirectlyInherited.getInheritsFrom();
    if (origStruct.isDeleted()) {
      // Ignore a deleted struct
      return;
    }

    String path = null;
    ElemNode origRoot;
    if (enclosingDirectlyInherited != this) {
      // We're in a nested struct, and so we need to validate
      // the corresponding derivation from the original struct

      try {
        // Path building runs with conditional validation ignored, so conditionalValidate, which
        // returns early while ignore is set, is not re-entered from here.
        startCondValidateIgnore();

        path = getOrigNamePathToAncestor(enclosingDirectlyInherited);
        // The path starts with "/", so the result is the inherited root's name followed by
        // "/a/b..." as findChildByPath expects.
        path = origStruct.getRootElem().getLocalName() + path;
      } finally {
        endCondValidateIgnore();
      }

      if (_log.isDebugEnabled()) {
        _log.debug("conditionalValidate: validating a portion of nested struct at: "
          + path + " in inherited struct");
      }
      origRoot = (ElemNode)origStruct.getRootElem().findChildByPath(path, true);
      if (origRoot == null) {
        // Couldn't find the matching element, revalidate against the
        // whole inherited struct
        origStruct = getInheritsFrom();
        origRoot = origStruct.getRootElem();
        enclosingDirectlyInherited = this;
      }
    } else {
      origRoot = origStruct.getRootElem();
    }

    if (_log.isDebugEnabled()) {
      _log.debug("conditionalValidate: _inheritsFromInc: "
        + _inheritsFromIncarnation + " origStruct Incarnation: "
        + origStruct.getIncarnation());
    }

    // A "directValidation" compares this element, the root of a struct
    // inherited inside a nested struct, with the root of its own inherited
    // struct.
    boolean directValidationRequired = (enclosingDirectlyInherited != this && isInheritsInThisStruct());

    // Normal validation is after direct
    boolean normalValidationRequired = (enclosingDirectlyInherited != this
      || this.isInheritsInThisStruct() || _version < 21);

    // See if the children have been validated recently
    // if so, no need to do the revalidation
    if (useLastValidationCheck) {
      _log.debug("conditionalValidate: checking (normal)");

      // A recent validation only cancels the normal pass. A required direct pass still runs.
      if (isLastValidationStillGood(origStruct)) {
        _log.debug("conditionalValidate: skipping - alreadyValidated (normal)");
        normalValidationRequired = false;
      }
    }

    if (!directValidationRequired && !normalValidationRequired) {
      return;
    }

    // Only the call that created the thread's validation context clears it again in the finally
    // block. Nested calls reuse the outer context and its results.
    boolean resetValContext = false;
    if (valContext == null) {
      valContext = new ValidationContext();
      _threadContext.get().setValContext(valContext);
      resetValContext = true;
    }

    // Only the outermost validation sets up and tears down the deferred save
    boolean outerValidation = !valContext._inConditionalValidate;
    valContext._inConditionalValidate = true;
    // Results are taken in this order: the argument, the context's shared results, the struct's
    // current results, and last a new status. Only a newly created status is shown at the end.
    if (results == null) {
      // We keep the same results if we're already
      // inside of a conditionalValidate
      results = valContext._es;
      if (results == null) {
        results = getStructNode().getCurrentResults();
      }
    }
    if (results == null) {
      // Results created here are shown at the end unless option 0x20 is set
      showResults = ((options & 0x20) == 0);
      results = new ExecutionStatusImpl(getRuntime());
    }
    // The first results used are stored in the context so that nested calls report into the same
    // status.
    if (valContext._es == null) {
      valContext._es = results;
    }

    // The finally block must run even when validation throws. Otherwise the ignore flags, deferred
    // save mode and thread context would stay set for later calls.
    try {
      if (outerValidation) {
        startModificationIgnore();
        // Defer saving while validating
        getRuntime().startDeferredSaveMode(1);
      }

      if (directValidationRequired) {
        _log.debug("conditionalValidate: (direct validation on nested elem)");
        // The direct pass adds NESTED (0x80) and never 0x200. So it never records incarnations;
        // only the normal pass can.
        executeElemValidation(getInheritsFrom(), getInheritsFrom().getRootElem(), valContext,
          options | 0x80, results);
      }

      if (normalValidationRequired) {
        int callOptions = options;
        // Record the validated incarnations unless NO_SAVE (0x10) is set
        if ((options & 0x10) == 0) {
          // 0x200 asks executeElemValidation to record the validated incarnations. It does so only
          // when DO_CHILDREN (1) is also set.
          callOptions = callOptions | 0x200;
        }
        _log.debug("conditionalValidate: (normal)");

        executeElemValidation(origStruct, origRoot, valContext, callOptions,
          results);
      }
    } finally {
      if (outerValidation) {
        try {
          startCondValidateIgnore();
          // Turn deferred mode off
          getRuntime().endDeferredSaveMode(new NullProgressMonitor());
        } catch (Exception ex) {
          Util.impossible(ex);
        } finally {
          endCondValidateIgnore();

          valContext._inConditionalValidate = false;

          if (resetValContext) {
            _threadContext.get().setValContext(null);
          }

          endModificationIgnore();
        }
      }
    }

    // If this struct is current in the editor, then refresh the display
    if (getEditor() != null
      && getEditor().getCurrentMainNode() == getStructNode()) {
      startCondValidateIgnore();
      getEditor().refreshCurrentMainNode();
      endCondValidateIgnore();
    }

    // If we had any errors and we are in the GUI
    // display the status results
    if (showResults && results.getOverallSeverity() > 0
      && getRuntime().hasGui()) {
      startCondValidateIgnore();
      ((RuntimeEditor)getEditor()).showResultsView(results);
      endCondValidateIgnore();
    }
  }

  /**
   * Compares the original subtree with this element and applies the changes.
   */
  protected void executeElemValidation(final StructNode origStruct,
    final ElemNode origRoot, ValidationContext valContext, final int options,
    final ExecutionStatusInternal results)
  {
    // Setup the compare options
    final TransformCompareTreesContext context = new TransformCompareTreesContext();
    origStruct.setupValidationContext(context);

    context._condValOptions = options;
    context._insertNewOptions = 4;

    getRuntime().showWaitCursorWhile(new Runnable() {
      @Override
      public void run()
      {
        try {
          // Refresh once GUI updates are no longer suppressed
          if ((options & 8) != 0) {
            AppEditor editor = getEditor();
            if (editor != null) {
              Runnable r = new Runnable() {
                @Override
                public void run()
                {
                  ElemNode.this.fireRefresh();
                }
              };
              editor.addAfterSuppressGuiUpdateAction(r);
            }
          }

          // Lock out anyone from changing the tree during this function
          getRuntime().lock();

          String traceString = null;
          if (_log.isDebugEnabled()) {
            traceString = ElemNode.this
              + " ("
              + getStructNode().getIdentifyingPath()
              + ")"
              + " inheritsFrom: "
              + origStruct.getIdentifyingPath()
              + " parent origRoot: "
              + origRoot
              + " isNeedInherit: "
              + isNeedInheritInit()
              + " this inc: "
              + _inheritsFromIncarnation
              + " parent inc: "
              + origStruct.getIncarnation();
            _log.debug("execElemValidate (DOING): " + traceString);
          }

          if (origStruct.isDeleted()) {
            // Report a deleted inherited struct
            StatusItemImpl re = (StatusItemImpl)results.addItem(4, 402, null);
            re.addNode(ElemNode.this);
            re.setText(Messages.ElemNode_DeletedStruct + origStruct);
            return;
          }

          if (_testValidationList != null) {
            _testValidationList.add(ElemNode.this);
          }

          TransformCounters counters = TransformCounters.getCurrent_2();
          ++counters._elemValidation;
          // 131072 is 0x20000, the flag checkOrigBeforeOpen tests to avoid opening derived nodes
          // that recursively inherit.
          context._userData = 131072;
          // Want ALL derived values
          context._derivedUseAll = true;

          context._structNode = getStructNode();
          context._results = results;

          context._exprFixupInfoList = new ArrayList();
          context.compareSubTree(origRoot, ElemNode.this);
          ElemNode.this.fixupExprsWithStructInherit(context, ElemNode.this);

          // _condValOptions was set to options before this runs, so this tests DO_CHILDREN of the
          // caller's options.
          if ((context._condValOptions & 1) != 0) {
            ElemNode.this.setNeedInheritInit(false);
            if ((options & 0x200) != 0) {
              setLastValidatedIncarnations(origStruct);
            }
            ElemNode.this.setInitiallyValidated(true);
          }

          if (_log.isDebugEnabled()) {
            _log.debug("execElemValidate (DONE): " + traceString);
          }
        } catch (ImpossibleException ex) {
          // ImpossibleException passes through unchanged. Any other exception becomes a status
          // item (severity 64) on this element.
          throw ex;
        } catch (Exception ex) {
          // Not much we can do here except tell the user what happened
          StatusItemImpl re = (StatusItemImpl)results.addItem(64, 413, ex);
          re.addNode(ElemNode.this);
        } finally {
          getRuntime().unlock();
        }
      }
    }, 3);
  }

  /**
   * Class to pass data between elements during the fixup operations when
   * structs are inherited.
   */
  public static class FixupContext extends ExprHolderNodeImpl.FixupContext
  {
    public ElemNode _childStructRoot;
  }

  /**
   * Fixes up the expressions collected during the compare, using the child
   * struct root that inherits from the struct of the inherited element.
   */
  protected void fixupExprsWithStructInherit(TransformCompareTreesContext context,
    ElemNode childStructRoot)
  {
    try {
      List<ExprHolderNodeImpl.ExprFixupInfo> efList = context._exprFixupInfoList;
      // Nothing was collected during the compare, so there is no struct lookup and no fixup.
      if (efList.size() == 0) {
        return;
      }

      FixupContext fc = new FixupContext();

      fc._results = context._results;

      // Now lets see if we can find the right child struct we are in at the
      // current point of the validation.
      ElemNode lookChildStructRoot = childStructRoot;
      // Falls back to the element at the inherits-from point. If neither exists, childStructRoot
      // itself is used.
      ElemNode inheritedElem = childStructRoot.getInheritedElem();
      if (inheritedElem == null) {
        inheritedElem = childStructRoot.getInheritedElemAtInheritsFrom();
      }
      if (inheritedElem != null) {
        StructNode parentStruct = inheritedElem.getStructNode();
        if (parentStruct.isDeleted()) {
          return;
        }
        // Climbs from childStructRoot to the ancestor that inherits from the inherited element's
        // struct. If no ancestor matches, no expression is fixed up.
        while (true) {
          if (parentStruct.getResource().equals(lookChildStructRoot.getInheritsFromFile())) {
            break;
          }
          lookChildStructRoot = (ElemNode)lookChildStructRoot.getParentBaseNode();
          if (lookChildStructRoot == null) {
            // No match
            return;
          }
        }
      }

      fc._childStructRoot = lookChildStructRoot;
      for (ExprHolderNodeImpl.ExprFixupInfo ef : efList) {
        ExprNode exprNode = ef._exprHolder.getExpr(ef._exprIndex);
        if (exprNode != null) {
          exprNode.fixupExprTree(fc);
        }
      }
    } catch (Throwable ex) {
      Util.impossible(ex);
    }
  }

  // CompareTrees callback methods

  @Override
  public boolean checkDepth(CompareTreesContext context, int currentDepth,
    int maxDepth)
  {
    // Under flag 0x1000 the root, attributes and headers, and children of a mandatory parent
    // always expand, whatever the depth.
    if ((context._userData & 0x1000) != 0) {
      ElemNode parent = (ElemNode)getParentBaseNode();
      if (parent == null) {
        return true;
      }

      // Always allow attributes and headers, or their children, to expand
      if (RuntimeElemHelper.isAttributeOrHeader(this)
        || RuntimeElemHelper.isAttributeOrHeader(parent)) {
        return true;
      }

      // If the parent has a mandatory occurrence, expand anyway
      RepRuntime repRuntime = getEffectiveRep();
      // A missing rep counts as allowing mandatory elements to expand.
      if (parent.getOccurMinTimes() > 0
        && (repRuntime == null || repRuntime.isExpandMandatoryElems())) {
        return true;
      }
    }

    return super.checkDepth(context, currentDepth, maxDepth);
  }

  public BaseNode checkOrigBeforeOpen(CompareTreesContext context,
    BaseNode derivedNode)
  {
    if ((context._userData & 0x1000) != 0) {
      TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

      MapElemNode mapElem = (MapElemNode)derivedNode;

      if (_log.isDebugEnabled()) {
        _log.debug("checkOrigBeforeOpen: " + this + " derived: " + mapElem);
      }

      // Avoid expanding things that come out as empty elements

      int childCount;
      // Children come from the read-only or the normal list, according to the context, so count
      // and first child come from the same list.
      if (context._origUseReadOnly) {
        childCount = getReadOnlyChildCount();
      } else {
        childCount = getChildCount();
      }

      if (getGroupType() == 0 && childCount > 0) {
        // Check to see if this is an empty element
        // if the child is an attribute
        ElemNode firstChild;
        if (context._origUseReadOnly) {
          firstChild = (ElemNode)getReadOnlyChildAt(0);
        } else {
          firstChild = (ElemNode)getChildAt(0);
        }
        // An element whose first child is an attribute is treated as empty. Returning null keeps
        // its original side from being opened.
        if (firstChild.getElemType() == 5) {
          IBaseTree tree = mapElem.getTree();
          // The tree is refreshed unless UI validate option 0x20 is set.
          if (tree != null
            && (tcontext._uiValidateOptions & 0x20) == 0) {
            tree.refresh(mapElem);
          }
          mapElem.setStructElemExistsOnlyChildren(false, tcontext);
          return null;
        }
      }

      if (_useChildrenOf != null) {
        // _useChildrenOf stands in for this node only when the derived element already has
        // children.
        if (mapElem.getChildCount() > 0) {
          _log.debug("checkOrigBeforeOpen: using _useChildrenOf");
          return _useChildrenOf;
        } else {
          return null;
        }
      }

      // If it has been expanded, get the other side
      if (mapElem.isRecursiveExpanded()) {
        return mapElem.getRecursiveExpandElemInRecursiveExpanded();
      }

      // If we can not validate this map elem, do not open the orig
      if (!canValidateMapElem(tcontext, mapElem)) {
        return null;
      }
    } else if ((context._userData & 0x20000) != 0) {
      if (((ElemNode)derivedNode)._recursiveInheritElem != null) {
        return null;
      }
    }

    // By default this node is opened as the original side.
    return this;
  }
}
