package com.valtano.transform.codegen;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.sql.SqlCodeGenContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.StringUtils;
import com.valtano.utillog.Log;

import java.util.Stack;
import org.eclipse.core.runtime.IStatus;

/**
 * Class that is used to maintain the state that is used during generation
 * Subclasses are language specific.
 */
public abstract class CodeGenContext extends BaseNodeImpl
{
  private static final Log            _log              = LoggerSupport
                                                            .makeLogger();

  // The stack of open constructs
  protected Stack                     _elemStack        = new Stack();

  protected boolean                   _input;

  protected boolean                   _outputValidation;

  protected CodeGenContextElem        _currentElem;

  protected CodeGenContextStackManager _sm;

  // Prefix for all loop variables
  protected String                    _loopVariablePrefix;

  // Loop variable at the root of the tree
  protected String                    _rootLoopVariable;

  // The variable that will hold the output at the top level
  protected String                    _topVariable;

  protected StringBuffer              _mainSb;

  public CodeGen                      _codeGen;

  // Default namespace for the input for generating xpath during
  // calculated inputs

  protected String                    _defaultInputNamespace;

  // Stack of context elems that is used to control which scopes in the
  // context stack can be used during calc generation and what the xpath
  // construction will be like
  protected Stack                     _overrideContextStack = new Stack();

  // Reference for special SQL generation support
  public SqlCodeGenContext            _sqlContext;

  // These flags use the following bit convention for clarity:
  // Bypass iter check when calculation is emitted inside the iter iself
  public static final int             ITER_BYPASS_ITER_CHECK = 1;
  // The push is nested inside an existing iter
  public static final int             ITER_NESTED            = 2;

  public CodeGenContext(BaseTypeNode typeNode)
  {
    super(typeNode);
  }

  /**
   * Method that is called after creation but before generation to allow for
   * subclass initialization
   */
  public void init(CodeGenBaseNode rootNode)
  {
  }

  public CodeGenGenExprEmit getCodeGenExpr()
  {
    return _codeGen.getCodeGenExpr();
  }

  public void push(ExprNode iterExpr, MapElemNode outMapElemCont,
      String loopVar, MapElemNode inMapElemCont, int options)
  {
    IterNode iterFunc = (IterNode) iterExpr.getFunc();
    // An override elem takes precedence over the real current elem for the missing-iter check and
    // for inheriting the direct, level and stream settings.
    CodeGenContextElem currentElem = getOverrideContextElem();
    if (currentElem == null)
    {
      currentElem = _currentElem;
    }

    // The check is skipped when the flag is set, and for input containers, since only output
    // containers are checked.
    if ((options & ITER_BYPASS_ITER_CHECK) == 0)
    {
      // Check for missing iters
      if (currentElem != null && !outMapElemCont.isInput())
      {
        checkForMissingIters(inMapElemCont, currentElem, outMapElemCont);
      }
    }

    CodeGenContextElem ce = new CodeGenContextElem();
    // The enclosing link always uses the real current elem, not the override, so pop restores the
    // real stack.
    ce._enclosingContextElem = _currentElem;
    if (iterFunc instanceof IterSeqNode)
    {
      // Remember if this is a stream or not
      ce._stream = ((IterSeqNode) iterFunc).isStream();
    }

    if ((options & ITER_NESTED) != 0)
    {
      // A nested push needs a current or override elem, otherwise reading its stream flag throws.
      ce._nested = true;
      // For nested iters, the streaming is indicated by the top level iter
      ce._stream = currentElem._stream;
    }

    // For non root context elements, our loop variable
    // is constructed with _ from the enclosing loop variable
    loopVar = loopVar.replace(':', '_');

    // Only the first push takes the configured prefix and is recorded as the root loop variable;
    // for example prefix "v" with "a" gives "v_a", and a child "b" then gives "v_a_b".
    if (_elemStack.size() == 0)
    {
      loopVar = _loopVariablePrefix + "_" + loopVar;
      _rootLoopVariable = loopVar;
    }
    else
    {
      loopVar = _currentElem._loopVariable + "_" + loopVar;
    }

    // Once an outer elem has a direct or level variable, every inner one gets one too, so these
    // variables carry through all deeper levels.
    if (iterFunc.isRequiresDirectLoopVariable()
        || (currentElem != null && currentElem._directLoopVariable != null))
    {
      ce._directLoopVariable = loopVar + "_dir";
    }

    if (iterFunc.isRequiresLevelVariable()
        || (currentElem != null && currentElem._levelVariable != null))
    {
      ce._levelVariable = loopVar + "_level";
    }
    ce._flatCall = iterFunc.isFlatCall();

    ce._loopVariable = loopVar;

    ce._iterExpr = iterExpr;
    ce._outMapElem = outMapElemCont;
    ce._inMapElem = inMapElemCont;

    ce._useAsInputScope = iterFunc.isUseAsInputScope();

    _elemStack.push(ce);

    // The stack manager sees the push before _currentElem moves, so it can still read the
    // enclosing elem from the context.
    if (_sm != null)
    {
      _sm.push(this, ce);
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("push: " + ce + " stack: " + toString());
    }

    _currentElem = ce;

  }

  /**
   * Must be balanced with push; popping an empty stack throws from the Stack.
   */
  public void pop()
  {
    if (_sm != null)
    {
      _sm.pop(this, _currentElem);
    }
    _elemStack.pop();
    _currentElem = _currentElem._enclosingContextElem;

    // Finish is called once the last open element is popped, and then only when a stack manager is
    // set.
    if (_sm != null && _elemStack.isEmpty())
    {
      _sm.finish(this);
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("pop: " + _currentElem + " stack: " + toString());
    }
  }

  /** To detect if anything has been generated so far */
  public boolean isAnythingGenerated()
  {
    // True once any push has happened, since the root loop variable is set only by the first push
    // and never cleared here.
    if (_rootLoopVariable != null)
    {
      return true;
    }
    return false;
  }

  public boolean isInput()
  {
    return _input;
  }

  public void setInput(boolean input)
  {
    _input = input;
  }

  public boolean isOutputValidation()
  {
    return _outputValidation;
  }

  public void setOutputValidation(boolean val)
  {
    _outputValidation = val;
  }

  public String getRootLoopVariable()
  {
    return _rootLoopVariable;
  }

  public String getTopVariable()
  {
    return _topVariable;
  }

  public void setTopVariable(String var)
  {
    _topVariable = var;
  }

  public void setVariablePrefix(String varPrefix)
  {
    _loopVariablePrefix = varPrefix;
  }

  public String getVariablePrefix()
  {
    return _loopVariablePrefix;
  }

  public CodeGen getCodeGen()
  {
    return _codeGen;
  }

  public void setCodeGen(CodeGen codegen)
  {
    _codeGen = codegen;
  }

  public ExecutionStatusInternal getResults()
  {
    return _codeGen.getResults();
  }

  /** Can be used to find the variable name for the current loop */
  public String getCurrentLoopVariable()
  {
    // Throws when nothing is pushed, since there is no current elem then.
    return _currentElem._loopVariable;
  }

  public String getCurrentLoopVariableIndex()
  {
    return _currentElem.getLoopVariableIndex();
  }

  public CodeGenContextElem getParentContextElem()
  {
    return _currentElem._enclosingContextElem;
  }

  public CodeGenContextElem getCurrentContextElem()
  {
    return _currentElem;
  }

  /** Get the Stringbuffer that is currently being written to */
  public StringBuffer getCurrentSb()
  {
    // Outside any iteration output goes to the main buffer; inside, to the current elem's buffer,
    // which may be null if nobody set it.
    if (_currentElem == null)
    {
      return _mainSb;
    }
    return _currentElem._sb;
  }

  public void setMainSb(StringBuffer sb)
  {
    _mainSb = sb;
  }

  public StringBuffer getMainSb()
  {
    return _mainSb;
  }

  public void setStackManager(CodeGenContextStackManager sm)
  {
    _sm = sm;
  }

  public CodeGenContextStackManager getStackManager()
  {
    return _sm;
  }

  public CodeGenContextElem getRootContext()
  {
    // The bottom of the stack is the root; this throws if nothing has been pushed.
    return (CodeGenContextElem) _elemStack.elementAt(0);
  }

  public String getDefaultInputNamespace()
  {
    return _codeGen.getDefaultInputNamespace();
  }

  /**
   * For expressions that are in the input we can search the stack by the
   * expression node, the output context is always tied to an expression
   */
  public CodeGenContextElem getContextElemForExpr(ExprNode expr)
  {
    CodeGenContextElem ce = _currentElem;
    // Walks the enclosing links, not the stack, from the innermost elem outward, matching by
    // identity.
    while (ce != null)
    {
      if (ce._iterExpr == expr)
      {
        return ce;
      }
      ce = ce._enclosingContextElem;
    }

    return null;
  }

  /** Searches the stack from the innermost entry for this output */
  public CodeGenContextElem getContextElemForOutput(MapElemNode mapElem)
  {
    int len = _elemStack.size();
    for (int i = len - 1; i >= 0; i--)
    {
      CodeGenContextElem ce = (CodeGenContextElem) _elemStack.get(i);
      if (ce._outMapElem == mapElem)
      {
        return ce;
      }
    }
    return null;
  }

  /** Does a search for this or one of the ancestors */
  public CodeGenContextElem getEnclosingContextElemForOutput(MapElemNode mapElem)
  {
    int len = _elemStack.size();
    for (int i = len - 1; i >= 0; i--)
    {
      CodeGenContextElem ce = (CodeGenContextElem) _elemStack.get(i);
      // Assumes every stacked elem has an output map elem, otherwise this throws.
      if (ce._outMapElem.isAncestorOf(mapElem))
      {
        return ce;
      }
    }
    return null;
  }

  /**
   * Look for the mapelem or handle number starting within the bottom The order
   * is very important here, see the calling routine for more.
   * 
   * @param mapElemRef
   */
  public CodeGenContextElem getContextElemForOutput(ExprMapElemRefNode mapElemRef)
  {
    int len = _elemStack.size();
    // Searches from the innermost elem out, so the closest matching scope wins.
    for (int i = len - 1; i >= 0; i--)
    {
      CodeGenContextElem ce = (CodeGenContextElem) _elemStack.get(i);

      // The ref type chooses the match: 0 is by output (and by handle when one is given), 1 is by
      // input, and 2 is by an input that is an ancestor of the ref's parent.
      MapElemNode refMapElem = mapElemRef.getMapElem();

      // The search considers the type
      switch (mapElemRef.getRefType())
      {
      case 0:
        if (ce._outMapElem == refMapElem)
        {
          if (mapElemRef.getRefHandle() == null)
          {
            return ce;
          }
          if (StringUtils.equals(ce._iterExpr.getHandle(), mapElemRef
              .getRefHandle()))
          {
            return ce;
          }
        }
        break;

      case 1:
        if (ce._inMapElem == refMapElem)
        {
          return ce;
        }
        break;

      case 2:
        if (ce._inMapElem != null
            && ce._inMapElem.isAncestorOf(refMapElem.getParentBaseNode()))
        {
          return ce;
        }
        break;
      }
    }
    return null;
  }

  /**
   * Is used to search for inputs regardless of order or context The search the
   * enclosing iters in the emitted code to see if the input is contained in one
   * of those iters For example, if we are looking for an input, at the current
   * point we may have iter, iter sequence and then a tag:
   * 
   * <for-each a>
   * 
   * <for-each b>
   * 
   * <tag /> (at this point)
   * 
   * </for-each>
   * 
   * </for-each>
   */
  public CodeGenContextElem getContextElemForInput(MapElemNode mapElem)
  {
    CodeGenContextElem ce = _currentElem;
    while (ce != null)
    {
      // Only elems flagged as an input scope count; other iters are skipped even when their input
      // would match.
      if (ce._inMapElem != null && ce._useAsInputScope)
      {
        if (ce._inMapElem.isAncestorOf(mapElem))
        {
          return ce;
        }
      }

      ce = ce._enclosingContextElem;
    }

    return null;
  }

  /**
   * Return the context object that represents the parent of the specified one
   * but one that was actually emitted in the output stream..
   * 
   * The returned structure will have an output that only results in visible
   * output.
   * 
   * The return may be NULL if there is nothing other the current one emitted
   * 
   * The needed parameters are passed since this routine is called before the
   * return value has been computed.
   */
  public CodeGenContextElem getParentContextElem(ExprNode exprNode,
      ExprNode userFuncExpr, IterNode iterNode)
  {
    // Find who we're looking for as ancestor at at output
    MapElemNode inputMapElem = iterNode.getMapElem(exprNode, userFuncExpr);
    if (inputMapElem == null)
    {
      return null;
    }

    CodeGenContextElem currentContextElem = getCurrentContextElem();
    if (currentContextElem == null)
    {
      return null;
    }

    CodeGenContextElem parentContextElem;

    // Find what context we're looking for as parent
    ExprMapElemRefNode contextMapElemRef = iterNode.getEnclosingContextIter(
        exprNode, userFuncExpr, this);
    if (contextMapElemRef != null)
    {
      // New function gives us the enclosing associated context
      parentContextElem = getContextElemForOutput(contextMapElemRef);
      // A missing context adds a status item but does not stop the method; the loop below then
      // returns null.
      if (parentContextElem == null)
      {
        // We can get here if there are things on the stack that are joins
        // that haven't been emitted.
        // Generate a warning status for this
        StatusItemImpl re = _codeGen.getResults().addItem(IStatus.ERROR, 223, 2, null);
        re.addNode(101, contextMapElemRef
            .getEnclosingNode());
        re.addNode(104,
            contextMapElemRef);
      }

      // If the parent context elem doesn't have an input
      // (i.e constants and groups) we'll use the enclosing context
      while (parentContextElem != null
          && parentContextElem._inMapElem == null)
      {
        parentContextElem = parentContextElem._enclosingContextElem;
      }
      return parentContextElem;
    }

    // Otherwise use the enclosing input mapElem punting if we get all the
    // way to the top without finding it.

    // Handle the case where there isn't an enclosing context, many
    // functions (basically all that are not iterators) have skipped
    // contexts due to the fact that they don't iterate
    parentContextElem = currentContextElem._enclosingContextElem;
    while (parentContextElem != null)
    {
      // Without an explicit context ref, the nearest enclosing elem that has an input different
      // from the one being looked up is used.
      if (parentContextElem._inMapElem == null
          || parentContextElem._inMapElem == inputMapElem)
      {
        parentContextElem = parentContextElem._enclosingContextElem;
        continue;
      }

      return parentContextElem;
    }

    return null;
  }

  protected void checkForMissingIters(MapElemNode inMapElemCont,
      CodeGenContextElem currentElem, ExprHolderNode enclosingMapElem)
  {
    // No context to check against
    if (currentElem == null)
    {
      return;
    }

    // We walk up looking for error conditions
    MapElemNode lookInParent = (inMapElemCont != null) ? (MapElemNode) inMapElemCont
        .getParentBaseNode()
        : null;
    // Walks up from the parent of the input container, stopping at the current elem's input or the
    // root of the tree.
    while (lookInParent != null
        && lookInParent != currentElem._inMapElem)
    {
      if (needsIter(lookInParent))
      {
        boolean found = false;
        // Look for it in the parent tracing back up
        // This tries to find it in the chain of contexts
        CodeGenContextElem lookContext = currentElem;
        while (lookContext != null)
        {
          if (lookContext._inMapElem == lookInParent)
          {
            found = true;
            break;
          }

          // Stop searching once we reach a root input
          if (lookContext._inMapElem != null)
          {
            if (lookContext._inMapElem.isRoot())
            {
              break;
            }
          }
          lookContext = lookContext._enclosingContextElem;
        }
        // A status item is added for each repeating ancestor with no matching iter, so one push
        // can report several.
        if (!found)
        {
          // This agg field crosses a grouping boundary and we cannot
          // generate this construct. The user should add an interim
          // sort / group by

          StatusItemImpl re = _codeGen.getResults().addItem(IStatus.ERROR, 222, 1,
              null);
          re.addNode(102, enclosingMapElem);
          re.addNode(104, lookInParent);
        }
      }

      lookInParent = (MapElemNode) lookInParent.getParentBaseNode();
    }
  }

  /**
   * Determine scope information necessary for generating certain inputs. We
   * find starting from the direct parents, what direct input scope variable we
   * will use to create the xpath for the input In order to do this we have to
   * determine which of the enclosing iters own the input
   */
  public String getEnclosingLoopVariable(IterNode iterNode,
      MapElemNode inputMapElem, CodeGenContextElem parentContextElem)
  {
    // Figure out which reference to use for doing the eminination variable
    if (parentContextElem != null
        && parentContextElem._inMapElem.isAncestorOf(inputMapElem))
    {
      if (iterNode.isRequiresDirectLoopVariable())
      {
        // The direct variable comes from the current elem, not the parent that matched.
        return getCurrentContextElem()._directLoopVariable;
      }
      return parentContextElem._loopVariable;
    }
    return getTopVariable();
  }

  /**
   * For situations where we need to pretend we're inside a different context
   * than the current real one in order to have the calculations generate the
   * expected xml navigation (for mulitple output within a function). As an
   * example the iterate node can't have the context elem that it is iterating
   * for on the context stack, but it needs to generate the elimination variable
   * that will correspond to that.
   */
  public CodeGenContextElem getOverrideContextElem()
  {
    // Returns null when nothing is pushed; pushOverrideContextElem and popOverrideContextElem must
    // be balanced by callers.
    if (_overrideContextStack.isEmpty())
    {
      return null;
    }

    return (CodeGenContextElem) _overrideContextStack.peek();
  }

  public void pushOverrideContextElem(CodeGenContextElem contextElem)
  {
    _overrideContextStack.push(contextElem);
  }

  public void popOverrideContextElem()
  {
    _overrideContextStack.pop();
  }

  /** Determine if this map elem needs to be iterated */
  boolean needsIter(MapElemNode mapElem)
  {
    if (mapElem.mustIter())
    {
      // If the parent isn't visible we don't need an iter for the
      // repeated elements

      if (mapElem.getParentBaseNode() != null)
      {
        MapElemNode mapElemParent = (MapElemNode) mapElem.getParentBaseNode();
        // A repeating element needs no iter of its own when its parent is hidden or has group type
        // 2.
        if (!mapElemParent.isVisible()
            || mapElemParent.getGroupType() == 2)
        {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  // If we are buffering output for certain scenarios and below
  public abstract GenerateCallContext createGenCallContext();

  public GenerateCallContext generateSubclassSeparator(
      CodeGenBaseNode prevChild, CodeGenBaseNode nextChild,
      GenerateCallContext gcc)
  { // Subclasses override this method
    return gcc;
  }

  public GenerateCallContext emitTraceStart(ExprNode expr, int type,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {
    return gcc;
  }

  public GenerateCallContext emitTraceEnd(ExprNode expr, int type,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {
    return gcc;
  }

  public String toString()
  {
    return "CG context: " + _elemStack.toString();
  }

}
