package com.valtano.transform.codegen;

import com.valtano.base.BaseNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreePath;
import com.valtano.transform.expr.ExprIterFuncArgNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.utillog.Log;

/**
 * A context represents foreach. We find the variable that is controlling us.
 * The variable will describe an xpath for the context.
 */
public class CodeGenContextElem
{
  private static final Log _log = LoggerSupport.makeLogger();

  // The parent of this
  public CodeGenContextElem   _enclosingContextElem;

  // The variable that is used for looping (cursor/variable)
  public String               _loopVariable;

  // Loop variable assigned to the output
  public String               _outputLoopIndex;

  public boolean              _loopVariableEmitted;

  // The gen callcontext associated with this loop (sed for multiple out
  // iter and group by)
  public GenerateCallContext  _gcc;

  // For the cases where the direct parent still needs to be accessed
  public String               _directLoopVariable;

  // If using we need this to indicate how you raise "level"
  // above the primary loop variable
  public String               _loopVariableIndexOffset;

  // Ranking puts the order-by in a different function and we have to
  // generate a variable to create a join
  public String               _replacementInVariable;

  // This is the saved name of the variable that is documented here
  public String               _levelVariable;

  // User generated function call (as opposed to inner builtin)
  public boolean              _flatCall;

  // If the iterator is processing a stream and not collecting it
  // (used for TEMPLATE streaming output)
  public boolean              _stream;

  // The function that started this context
  public String               _funcName;

  // The function that started this context (inner)
  public String               _innerFuncName;

  // The top level output this context is associated with
  //
  // FIXME - need to rethink this to have
  // multiple outputs per input, for example if you do
  // two banch functions, two outputs on the same data
  // element (looks real messy)
  public MapElemNode          _outMapElem;

  // The input
  public MapElemNode          _inMapElem;

  // Only set for expression based iters, not outputs.
  public ExprNode             _iterExpr;

  // Only set for expression based iters - this is the reference
  // (which may be some expression or relative node traversal) <map>Poop:Adder</map>
  // for example
  public ExprNode             _iterRef;

  // For iters in the expressions, we decide if the result of the
  // iter should be used as an input scope for navigation
  // of the contexts.  We need this since the situation can arise where
  // A and B iters start at the same level and we need to
  // force iters in A to consider the iters in B for scoping.
  public boolean              _useAsInputScope;

  // If the iter appears inside an enclosing iterator, so they are
  // as follows:
  // <iter1 />
  // <iter2 /> (current iter)
  // </iter1>
  // The iter2 will be marked as nested
  public boolean              _nested;

  // every iter that indicates it requires a direct loop variable eventually
  // gets an index
  public boolean              _usesIndexVariable;

  // Has this been checked for the ancestor context having enumerated the
  // input data element? This is a special case of a swap element, it is only
  // used for an element with no visible enclosing element and a
  // non-repeating child. See TemplateCodeGenOutputProc.elemStart for
  // more.
  public boolean              _checkedForMissingIters;

  // True when we have generated the "exists" for a non-visible element
  // This is only used for buffered output so we don't emit a second
  // one of the same thing. It happens when multiple children disable
  // on the same element and the elem qualified is the first thing emitted.
  public boolean              _nonVisibleEmittedQualifiedElemCheck;

  // Elements that have to be generated into a buffer for later
  // generation (stored in the outputs of the map elem)
  public StringBuffer         _sb;
  public StringBuffer         _saveSb;

  // Return true if this context is being generated for an agg field
  public boolean isAgIter()
  {
    // Needs _iterExpr set, so this only works for expression based iters.
    if (_iterExpr.getParentBaseNode() instanceof ExprIterFuncArgNode)
    {
      return true;
    }
    return false;
  }

  // Return the enclosing context, but only the ones that have a loop
  // variable
  // FIXME - if we always set the have-outer on the context it could be
  // useful.
  public CodeGenContextElem getEnclosingConsideringAgIters()
  {
    if (isAgIter())
    {
      return null;
    }
    return _enclosingContextElem;
  }

  public String getLoopVariableIndex()
  {
    // For example, loop variable "v_a" gives index "v_a_i".
    return _loopVariable + "_i";
  }

  /**
   * _ancestor is used to figure out variables that need to be created when the
   * ancestor is hidden. This is done by finding the closest visible ancestor of
   * the ancestor. If there is no ancestor needed just leave it as null
   */
  public MapElemNode _ancestor;

  public void setupAncestor(IterNode iterNode, MapElemNode inputMapElem)
  {
    if (!iterNode.isRequiresDirectLoopVariable())
    {
      _ancestor = _inMapElem;

      // If the ancestor isn't visible find the thing just before it
      if (!_ancestor.isVisible())
      {
        // A hidden ancestor with group type 2 also marks the iter node to emit its outer part.
        if (_ancestor.getGroupType() == 2)
        {
          iterNode.setOuterIfEmitted(true);
        }

        // We should be inside something that can be an ancestor
        TreePath treePath = inputMapElem.getTreePathToAncestor(_ancestor);

        // Get the ancestor path
        BaseNode[] path = treePath.getPath();
        // Scan forward going down until we find it
        for (int i = 0; i < path.length; i++)
        {
          if (((MapElemNode) path[i]).appearsInDocument())
          {
            _ancestor = (MapElemNode) path[i];
            return;
          }
        }
      }
    }
    else
    {
      // If we don't have a top level variable we have to do elimination
      // based on the parent
      _ancestor = (MapElemNode) inputMapElem.getParentBaseNode();
    }

  }

  public String toString()
  {
    return "CG context elem  out: " + _outMapElem + " in: " + _inMapElem
        + " loop: " + _loopVariable + " inScope?: " + _useAsInputScope;
  }
}
