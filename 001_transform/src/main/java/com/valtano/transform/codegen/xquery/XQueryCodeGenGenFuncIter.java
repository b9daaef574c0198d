/*
 * Generates the XQuery text for the iteration functions of a mapping expression tree. emitIterNode
 * writes the opening of each loop: a `for ... at ... in` clause, possibly preceded by let clauses
 * for range bounds, a distinct sort or an element-name `if`. A later call to generateTextFinish
 * closes whatever was opened, mostly through generateTextFinishNormal. The two halves share state
 * through the CodeGenContext and its current CodeGenContextElem: loop variable names, emitted
 * flags, output-index and replacement-input variables and, for flat-to-hierarchy loops, a swapped
 * StringBuffer holding an inner function. Helper emitters add the where filter, the order by, the
 * loop input and recursive calls, and many problems are recorded as error status items on the
 * context results.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenFuncIterImpl;
import com.valtano.transform.codegen.CodeGenMapElemNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IterFilterIsValidNode;
import com.valtano.transform.func.functions.IterFilterSingleIndexNode;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterFlatToHierarchyNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterRangeNode;
import com.valtano.transform.func.functions.IterRecursiveNode;
import com.valtano.transform.func.functions.IterRefNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.func.functions.IterSortKeyNode;
import com.valtano.transform.func.functions.IterVariableNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.ValidationElem;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

/**
 * XQuery emitter for iteration functions. Nested argument expressions are generated by calling
 * back into the expression generator given to the constructor (_exprGen), so the text of an
 * argument is inserted at the point where generateText is called.
 */
public class XQueryCodeGenGenFuncIter
    extends CodeGenGenFuncIterImpl
{
    /**
     * Logs only entry into the finish methods; it never changes the generated text.
     */
    private static final Log         _log         = LoggerSupport.makeLogger();

    /**
     * Unlike _log, enabling debug on this named logger changes the generated XQuery itself: loops,
     * where clauses and ranges get wrapped in fn:trace calls, and generateTextFinishNormal trims
     * separators accordingly.
     */
    private static final Log         _logTrace    = LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace");

    /**
     * Appended to the current loop variable to name the let that holds the distinct-sorted input.
     * emitDistinctLet defines it and emitLoopIn and emitFilter read it, so all three must build
     * the same name; e.g. loop variable $item gives $item_distinct.
     */
    protected static String          DISTINCT_LOOP_VAR_SUFFIX = "_distinct";

    /**
     * XQuery variable bound to the input from the start index onward. emitRecursiveCall writes the
     * same name as a literal string, so the two spellings must stay identical.
     */
    private static final String      REMAINING_NODES      = "$remainingNodes";

    /**
     * Loop variable of the inner search for the ending position. It is temporarily installed as
     * the context elem's loop variable while the end or level condition is generated.
     */
    private static final String      FIND_INDEX           = "$findIndex";

    /**
     * Bound to the position where the end condition first holds, or to the evaluated end index.
     * The generated `if ($endingIndex)` tests in emitEndConditionFilter and emitRecursiveCall rely
     * on it being empty when nothing matched.
     */
    private static final String      ENDING_INDEX         = "$endingIndex";

    /**
     * Bound only when a range has a start index argument. Otherwise emitEndConditionFilter uses
     * the literal 1 as the start.
     */
    private static final String      START_INDEX          = "$startIndex";

    public XQueryCodeGenGenFuncIter(XQueryCodeGenGenExpr exprGen)
    {
        super(exprGen);
    }

    @Override
    public CodeGenGenExpr getGenFunc()
    {
        // Non-iteration functions are routed to the owning expression generator's function
        // generator, while getGenFuncIter returns this object for iteration functions.
        return _exprGen.getGenFunc();
    }

    @Override
    public CodeGenGenExpr getGenFuncIter()
    {
        return this;
    }

    /**
     * Closes the constructs opened by emitIterNode for the same exprNode. It first emits the
     * placeholder for empty saved elements and the reset call for saved iteration values, then the
     * closing that matches the kind of iteration. It must be called once per emitIterNode, in
     * nesting order, or the parentheses and swapped buffers no longer pair up.
     */
    @Override
    public GenerateCallContext generateTextFinish(StringBuffer sb,
                                                  ExprNode exprNode,
                                                  int type,
                                                  ExprNode userFuncExpr,
                                                  CodeGenContext context,
                                                  GenerateCallContext gcc)
    {
        // The cast assumes exprNode's function is an IterNode; every branch below dispatches on
        // its concrete subclass.
        IterNode iterNode = (IterNode)exprNode.getFunc();

        if (_log.isDebugEnabled()) {
            _log.debug("getXQueryTextFinish: " + this);
        }

        // Uses the same test as emitLoopIn, which wraps the loop input in saveIterValue when it is
        // true.
        if (iterNode.saveItersForReference(
                                           context.getCodeGen()
                                                   .getIterReferenced(),
                                           exprNode)) {

            // A map element with no value and no children still needs
            // an expression here
            MapElemNode enclosingMapElem = (MapElemNode)exprNode.getEnclosingNode();
            if (enclosingMapElem.getExpr(6) == null
                && enclosingMapElem.getChildCount() == 0) {
                // Writes a call to the runtime nullFunction with no arguments, so the element
                // still yields an expression when it has nothing else to output.
                RuntimeSupport.emitRuntimeSupportCall(sb, "nullFunction" );
                sb.append( "()" );
            }

        }

        // The comma sequences the reset after the loop output. The argument must identify the same
        // context the saved values were stored under: an empty sequence at the root, otherwise the
        // current loop variable.
        if (context.getCodeGen().getIterReferencedEnclosing().contains(exprNode.getEnclosingNode())) {

            sb.append( "," );

            // Reset the saved iteration values
            RuntimeSupport.emitRuntimeSupportCall(sb, "resetIterSaved");
            sb.append( "(" );

            // If it's the root level of the expression, set it to empty
            if (exprNode.getEnclosingNode().isRoot()) {
                sb.append("()");
            }
            else {
                sb.append(context.getCurrentLoopVariable());
            }
            sb.append( ")" );

        }

        // For flat-to-hierarchy, emitIterNode redirected sb into the inner function's buffer. Here
        // the trailer is added before the finished function is moved into the main buffer, and
        // then the context elem's buffer is restored. Doing these steps in another order would
        // leave the function unterminated or make the outer text continue inside it.
        if (iterNode instanceof IterFlatToHierarchyNode) {

            CodeGenContextElem contextElem = context.getCurrentContextElem();

            // Add trailer to the function we're building
            XQueryCodeGenStackManager sm = (XQueryCodeGenStackManager)context.getStackManager();
            sm.createFunctionTrailer( sb );

            // Save the string for the function that's done
            context.getMainSb().append(sb);

            // Now go back to saved builder for the top/outer level
            contextElem._sb = contextElem._saveSb;

        }
        else if (iterNode instanceof IterRefNode) {
            // Closes the single `return (` that emitIterNode opened for an iteration reference;
            // generateTextFinishNormal is not used for this kind.
            sb.append(")");
        }
        else if (iterNode instanceof IterFixedNode) {
            // Closes both the `return (` and the `(` that emitIterNode writes around the
            // output-index update for a fixed iteration.
            sb.append("))");
        }
        else {
            // Sequence, range, recursive and other kinds share the normal finish, which also ends
            // any name-check `if`.
            generateTextFinishNormal(sb, exprNode, type, userFuncExpr, context, gcc);
        }

        return gcc;
    }

    /**
     * Emits the current loop variable name. If the argument holds a nested argument, that
     * argument's constant value is appended directly after the name with no separator. A
     * non-constant nested argument is reported as error 1204 on its enclosing node, and only the
     * loop variable is emitted.
     */
    @Override
    protected GenerateCallContext emitIterVariableNode(StringBuffer sb,
                                                       ExprNode exprNode,
                                                       int type,
                                                       ExprNode userFuncExpr,
                                                       CodeGenContextElem ce,
                                                       CodeGenContext context,
                                                       GenerateCallContext gcc)
    {
        IterVariableNode node = (IterVariableNode)exprNode.getFunc();
        sb.append(ce._loopVariable);

        // With no nested argument, only the bare loop variable is written.
        ExprNode argExpr = (ExprNode)exprNode.getArgValue(node.getArgConst(), userFuncExpr);
        if (argExpr.getArgCount(userFuncExpr) > 0) {

            argExpr = (ExprNode)argExpr.getArgValue(0, userFuncExpr);

            if (argExpr.getFunc() instanceof ConstNode) {
                sb.append(((ConstNode)argExpr.getFunc()).getValue());
            }
            else {
                StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 1204);
                re.addNode(argExpr.getEnclosingNode());
            }
        }
        return gcc;
    }

    /**
     * Emits the variable holding the loop position. Index type 0 uses the current context elem's
     * loop index variable. Type 1 uses the output index of the outermost non-nested context elem,
     * the name that getOutputIndexVariable stores there (for example $itemIndex). Any other type
     * goes to Util.impossible.
     */
    @Override
    protected GenerateCallContext emitIterIndexNode(StringBuffer sb,
                                                    ExprNode exprNode,
                                                    int type,
                                                    ExprNode userFuncExpr,
                                                    CodeGenContextElem ce,
                                                    CodeGenContext context,
                                                    GenerateCallContext gcc)
    {
        IterIndexNode iterFuncNode = (IterIndexNode)exprNode.getFunc();
        switch (iterFuncNode.getIndexType()) {
        case 0:
            sb.append(ce.getLoopVariableIndex());
            break;
        case 1:
            // Find the enclosing node that is all the way on the outside
            while (ce._nested) {
                ce = ce._enclosingContextElem;
            }
            sb.append(ce._outputLoopIndex);
            break;
        default:
            Util.impossible("Invalid index type: " + iterFuncNode);
            break;
        }
        return gcc;
    }

    @Override
    protected GenerateCallContext emitIterSortKeyNode(StringBuffer sb,
                                                      ExprNode exprNode,
                                                      int type,
                                                      ExprNode userFuncExpr,
                                                      CodeGenContext context,
                                                      GenerateCallContext gcc)
    {
        // A missing sort-key argument yields no text at all for this key.
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0,
                                                            userFuncExpr);
        if (childNode == null) {
            return gcc;
        }

        // The return type of the inner function determines the
        // type of the cast
        _exprGen.generateText(sb,
                              childNode,
                              childNode.getReturnType(),
                              userFuncExpr,
                              context,
                              gcc);
        sb.append(" cast as xs:");
        // Example: if Types.xQueryType returns "string" for the child's return type, the key
        // becomes `<expr> cast as xs:string`, and `descending` is added when the key is not
        // ascending.
        sb.append(Types.xQueryType(childNode.getReturnType()));

        IterSortKeyNode sortKeyNode = (IterSortKeyNode)exprNode.getFunc();
        if (!sortKeyNode.isAscending()) {
            sb.append(" descending");
        }

        return gcc;
    }

    /**
     * Emits a where-style comparison of the current loop index with a single position, bracketed
     * by XQuery comments as markers. Example: with loop index $vi and a fixed index 3 it writes
     * `$vi = 3`.
     */
    @Override
    protected GenerateCallContext emitIterFilterSingleIndexNode(StringBuffer sb,
                                                                ExprNode exprNode,
                                                                int type,
                                                                ExprNode userFuncExpr,
                                                                CodeGenContext context,
                                                                GenerateCallContext gcc)
    {
        IterFilterSingleIndexNode node = (IterFilterSingleIndexNode)exprNode.getFunc();
        sb.append("(: filtersingle start :) ");
        sb.append(context.getCurrentLoopVariableIndex());
        sb.append(" = ");
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0,
                                                            userFuncExpr);
        // The node's own index is used both when the argument is absent and when it has no nested
        // argument. Otherwise the nested argument's generated text supplies the position.
        if (childNode == null || childNode.getArgCount(userFuncExpr) == 0) {
            sb.append(node.getIndex());
        }
        else {
            childNode = (ExprNode)childNode.getArgValue(0, userFuncExpr);
            _exprGen.generateText(sb,
                                  childNode,
                                  12,
                                  userFuncExpr,
                                  context,
                                  gcc);
        }
        sb.append("(: filtersingle end :)\n");

        return gcc;
    }

    /**
     * Emits a runtime isValid call whose arguments are the line and column written by a
     * ValidationElem for the input map element, followed by that element's string form in single
     * quotes.
     */
    @Override
    protected GenerateCallContext emitIterFilterIsValidNode(StringBuffer sb,
                                                            ExprNode exprNode,
                                                            int type,
                                                            ExprNode userFuncExpr,
                                                            CodeGenContext context,
                                                            GenerateCallContext gcc)
    {
        IterFilterIsValidNode node = (IterFilterIsValidNode)exprNode.getFunc();
        sb.append("(: filterisvalid start :) ");

        MapElemNode mapElem = node.getInputMapElem(exprNode, userFuncExpr);
        RuntimeSupport.emitRuntimeSupportCall( sb, "isValid" );
        sb.append("(");

        // Emit the standard args
        ValidationElem ve = new ValidationElem(mapElem);
        ve.emitLineAndColumn(sb, context, gcc);
        
        // Emit the name of the mapelem
        sb.append(",'");
        sb.append(mapElem);
        sb.append("')");

        sb.append("(: filterisvalid end :)\n");

        return gcc;
    }

    /**
     * Checks whether the iteration needs a check of the local name of
     * the enclosing element: only when the outer if is emitted and the
     * parent's ancestor (if any) is visible.
     */
    protected boolean needsNameCheck(IterNode iterNode,
                                     CodeGenContextElem parentContextElem)
    {
        // emitIterNode and generateTextFinishNormal both call this for the same iteration, and the
        // `if ... then (` opened in the first is closed by `) else ()` in the second. Both calls
        // must therefore return the same answer. A null parent counts as visible.
        if (iterNode.isOuterIfEmitted()
            && (parentContextElem == null || parentContextElem._ancestor.isVisible())) {
            return true;
        }
        return false;
    }

    /**
     * Gets the variable for this map elem that represents the output
     * index - sets up the outermost context elem to have the correct name
     * for the output loop variable.
     */
    protected String getOutputIndexVariable(StringBuffer sb,
                                            ExprNode exprNode,
                                            ExprNode userFuncExpr,
                                            CodeGenContext context,
                                            GenerateCallContext gcc)
    {
        CodeGenMapElemNode cgMapElem;
        // The code-generation node is looked up by the enclosing map element. A missing entry is
        // treated the same as one that does not require the output index.
        cgMapElem = (CodeGenMapElemNode)context.getCodeGen()
                ._mapElemToCg
                .get( exprNode.getEnclosingNode() );

        // Only map elements that require the iteration output index
        if (cgMapElem == null || !cgMapElem.isRequiresIterOutput() ) {
            return null;
        }

        // Find the outermost enclosing context
        CodeGenContextElem currentContextElem = context.getCurrentContextElem();
        // Only the outermost context elem of a nested chain owns the output counter, so nested
        // loops share the counter of their top-level loop.
        while (currentContextElem._nested) {
            currentContextElem = currentContextElem._enclosingContextElem;
        }

        // Set the output loop variable in the context
        currentContextElem._outputLoopIndex = currentContextElem._loopVariable + "Index";
        return currentContextElem._outputLoopIndex;
    }

    /**
     * Emit the code to initialize the output index. It is maintained
     * in a runtime variable rather than taken from the input range, so
     * the original xquery index stays available.
     */
    protected GenerateCallContext maybeEmitOutputIndexBegin(StringBuffer sb,
                                                            ExprNode exprNode,
                                                            ExprNode userFuncExpr,
                                                            CodeGenContext context,
                                                            GenerateCallContext gcc)
    {
        // Nested context elems are not the top level loop
        if (context.getCurrentContextElem()._nested) {
            return gcc;
        }

        // getOutputIndexVariable is called for its side effect as well: it names the outermost
        // context elem's output index before the loop is written.
        String loopVariable = getOutputIndexVariable(sb,
                                                     exprNode,
                                                     userFuncExpr,
                                                     context,
                                                     gcc);

        if (loopVariable == null) {
            return gcc;
        }
        RuntimeSupport.emitRuntimeSupportCall( sb, "setVariable" );
        sb.append("('");
        sb.append(loopVariable);
        // Resets the runtime counter to the string '0' before the loop. The trailing comma places
        // the reset in the sequence ahead of the for expression that emitIterNode writes next.
        sb.append("','0'), \n");

        return gcc;
    }

    /**
     * Emit the code to increment the output index variable and bind
     * its current value to the loop index variable.
     */
    @Override
    protected GenerateCallContext maybeEmitOutputIndexUpdate(StringBuffer sb,
                                                             ExprNode exprNode,
                                                             ExprNode userFuncExpr,
                                                             CodeGenContext context,
                                                             GenerateCallContext gcc)
    {
        // Only the fixed-iteration branch of emitIterNode calls this within the shown code, after
        // its `return (`, so the counter advances once per iteration that reaches the body.
        String loopVariable = getOutputIndexVariable(sb,
                                                     exprNode,
                                                     userFuncExpr,
                                                     context,
                                                     gcc);

        if (loopVariable == null) {
            return gcc;
        }

        // Generated text reads the counter as xs:integer, adds one and stores it back as
        // xs:string. Starting from '0', the first iteration stores 1 and the second stores 2.
        RuntimeSupport.emitRuntimeSupportCall( sb, "setVariable" );
        sb.append("('");
        sb.append(loopVariable);
        sb.append("',(");
        RuntimeSupport.emitRuntimeSupportCall( sb, "getVariable" );
        sb.append( "('" );
        sb.append(loopVariable);
        sb.append( "'" );
        sb.append( ") cast as xs:integer" );
        sb.append( " + 1) cast as xs:string),\n " );

        // Rebinds an XQuery variable with the same name as the runtime key to the new value, so
        // the loop body sees the incremented index through a plain variable reference.
        sb.append("\n  let ");
        sb.append(loopVariable);
        sb.append(" := ");
        RuntimeSupport.emitRuntimeSupportCall( sb, "getVariable" );
        sb.append( "('" );
        sb.append(loopVariable);
        sb.append( "'" );
        sb.append( ") " );
        sb.append( "return \n " );

        return gcc;
    }

    /**
     * Writes the opening of an iteration loop and leaves it open for generateTextFinish. Iteration
     * references and fixed loops return early. The remaining kinds need an input map element and
     * may open a name-check `if`. They are then handled as sequence, recursive or
     * flat-to-hierarchy loops, and any other kind goes to Util.impossible.
     */
    @Override
    protected GenerateCallContext emitIterNode(StringBuffer sb,
                                               ExprNode exprNode,
                                               int type,
                                               ExprNode userFuncExpr,
                                               CodeGenContext context,
                                               GenerateCallContext gcc)
    {
        // Runs first so the counter reset comes before the for clause. It does nothing for nested
        // context elems and for elements that don't need an output index.
        maybeEmitOutputIndexBegin(sb, exprNode, userFuncExpr, context, gcc);

        IterNode iterNode = (IterNode)exprNode.getFunc();
        MapElemNode inputMapElem = null;

        if (iterNode instanceof IterRefNode) {
            // The exprNode is replaced by the context elem's _iterRef. From here on, the
            // referenced-iteration lookup, shared ancestor and filter use that expression rather
            // than the one passed in.
            exprNode = context.getCurrentContextElem()._iterRef;

            // The iteration being referenced
            IterRefNode iterRefNode = (IterRefNode)exprNode.getFunc();
            ExprNode refExpr = iterRefNode.getReferencedIterExpr( exprNode,
                                                                  context.getResults() );

            // When the referenced iteration cannot be resolved, no loop text is written.
            if (refExpr == null) {
                return gcc;
            }

            MapElemNode refNode = (MapElemNode)refExpr.getEnclosingNode();

            sb.append("\n for (: iterref :) ");
            sb.append(context.getCurrentLoopVariable());
            // Set each time a for clause names the loop variable; emitEndConditionFilter later
            // sets and clears this flag itself.
            context.getCurrentContextElem()._loopVariableEmitted = true;
            sb.append(" at ");
            sb.append(context.getCurrentLoopVariableIndex());
            sb.append(" in ");

            // Find the enclosing mapelem that we are within/under
            MapElemNode enclosingContextMapElem = (MapElemNode)refNode.getSharedAncestor(exprNode.getEnclosingNode());

            // Find the enclosing context elem for the shared ancestor
            CodeGenContextElem  enclosingCe = context.getEnclosingContextElemForOutput(enclosingContextMapElem);

            // Now find the enclosing loop variable for that shared ancestor
            String contextVar = "()";

            // Without an enclosing context elem, or for the root, the context is empty
            if (enclosingCe != null && !refNode.isRoot() ) {
                contextVar = enclosingCe._loopVariable;
            }
            // Emits getSavedIterValue('<map elem>', <context>), reading back the values saved
            // under the referenced element's string form.
            RuntimeSupport.emitRuntimeSupportCall( sb, "getSavedIterValue" );
            sb.append( "('" );
            sb.append( refNode.toString() );
            sb.append( "'," );
            sb.append( contextVar );
            sb.append( ")" );

            CodeGenContextElem parentContextElem = context.getParentContextElem(exprNode, userFuncExpr, iterNode);

            emitFilter(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);
            emitSort(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);

            // This `return (` is closed by the single `)` that generateTextFinish writes for
            // IterRefNode.
            sb.append("\n return (");

            if (_logTrace.isDebugEnabled()) {
                // The trace `if` has empty then and else branches and a trailing comma. It logs
                // each item without adding output and is followed by the loop body.
                sb.append("if (fn:trace(" + context.getCurrentLoopVariable() +
                          ", 'loop " + context.getCurrentLoopVariable() + ": ')) ");
                XQueryCodeGenContext.emitEmptyThenAndElse(sb);
                sb.append(",");
            }

            return gcc;

        }
        else if (iterNode instanceof IterFixedNode) {
            // A fixed loop runs over `(1 to N)` from emitLoopIn and has no filter, sort or name
            // check.
            sb.append("\n for (: fixed :) ");
            sb.append(context.getCurrentLoopVariable());
            context.getCurrentContextElem()._loopVariableEmitted = true;
            sb.append(" at ");
            sb.append(context.getCurrentLoopVariableIndex());
            sb.append(" in ");
            emitLoopIn(sb, null, null, exprNode, userFuncExpr, context, gcc);
            sb.append("\n return (");
            maybeEmitOutputIndexUpdate(sb, exprNode, userFuncExpr, context, gcc);
            sb.append("\n (");
            if (_logTrace.isDebugEnabled()) {
                sb.append("if (fn:trace(" + context.getCurrentLoopVariable() +
                          ", 'loop " + context.getCurrentLoopVariable() + ": ')) ");
                XQueryCodeGenContext.emitEmptyThenAndElse(sb);
                sb.append(",");
            }

            return gcc;
        }

        // Resolves the input element for the remaining kinds; without it nothing is emitted and
        // the method returns before writing any loop text.
        inputMapElem = iterNode.getMapElem( exprNode, userFuncExpr );
        if (inputMapElem == null) {
            // If no parent - can't generate anything
            return gcc;
        }

        CodeGenContextElem parentContextElem = context.getParentContextElem(exprNode, userFuncExpr, iterNode);

        // Marks the index variable as used; in trace mode emitFilter then traces the loop index
        // too.
        context.getCurrentContextElem()._usesIndexVariable = true;

        // Reset before setupAncestor and needsNameCheck, so any earlier setting from a previous
        // generation of this node does not carry over.
        iterNode.setOuterIfEmitted(false);

        // Set up the ancestor in the parent context elem
        if (parentContextElem != null) {
            parentContextElem.setupAncestor( iterNode, inputMapElem );
        }

        if (needsNameCheck(iterNode, parentContextElem)) {
            // Opens `if (fn:local-name(<enclosing var>) = "<name>") then (` so the loop only runs
            // under an element with the expected local name; generateTextFinishNormal supplies the
            // closing `) else ()`.
            sb.append("\nif (fn:local-name(");
            sb.append(context.getEnclosingLoopVariable(iterNode, inputMapElem, parentContextElem));
            sb.append(")= \"");
            sb.append(parentContextElem._ancestor.getLocalName());
            sb.append("\") then (");
        }

        if (iterNode instanceof IterSeqNode) {
            IterSeqNode iterSeqNode = (IterSeqNode)iterNode;

            if (inputMapElem == null) {
                return gcc;
            }

            // Only range iterations emit anything here. Their start and end lets must come before
            // the for clause so the replacement input variable exists when emitLoopIn writes the
            // input.
            emitEndConditionFilter(sb,
                                   parentContextElem,
                                   inputMapElem,
                                   exprNode,
                                   userFuncExpr,
                                   context,
                                   gcc);

            sb.append("\n(: ");
            sb.append(iterSeqNode.getShortName());
            sb.append(" ");
            sb.append(inputMapElem.toString());
            sb.append(" :)\n");

            // Writes the distinct-sorted let before the for, because emitLoopIn reads
            // `$v_distinct` as the loop input when a distinct sort is used.
            emitDistinctLet(sb,
                            parentContextElem,
                            inputMapElem,
                            exprNode,
                            userFuncExpr,
                            context,
                            gcc);

            sb.append("  for ");
            sb.append(context.getCurrentLoopVariable());
            context.getCurrentContextElem()._loopVariableEmitted = true;
            sb.append(" at ");
            sb.append(context.getCurrentLoopVariableIndex());
            sb.append(" in ");
            // The loop input is itself a FLWOR, `let $inVar := ... return $inVar`. This wraps the
            // input so the if-empty branch can substitute a placeholder.
            sb.append("let $inVar := ");
            // Filtering and sorting happen in an inner loop. If nothing survives, a single empty
            // placeholder element is used instead, so the outer loop body still runs once. The
            // outer loop reuses the same loop and index variable names.
            if (iterSeqNode.isEmitIterIfEmpty()) {
                sb.append(" (for ");
                sb.append(context.getCurrentLoopVariable());
                sb.append(" at ");
                sb.append(context.getCurrentLoopVariableIndex());
                sb.append(" in let $filtered := \n ");
                emitLoopIn(sb,
                           parentContextElem,
                           inputMapElem,
                           exprNode,
                           userFuncExpr,
                           context,
                           gcc);
                sb.append("\n return $filtered ");
                emitFilter(sb,
                           parentContextElem,
                           iterNode,
                           exprNode,
                           userFuncExpr,
                           context,
                           gcc);
                emitSort(sb,
                         parentContextElem,
                         iterNode,
                         exprNode,
                         userFuncExpr,
                         context,
                         gcc);
                sb.append("\n return ");
                sb.append(context.getCurrentLoopVariable());
                sb.append(" )");
                sb.append("\n return (: emitIfEmpty :) if (fn:count($inVar) = 0) then ( element _osdtDummy {} ) else  $inVar \n return (: for :) (");
                // Here the nested start is emitted directly instead of through
                // emitXQueryEndOfStart, because filter and sort were already applied inside the
                // inner loop.
                emitNestedStart(sb,
                                iterNode,
                                exprNode,
                                userFuncExpr,
                                context,
                                gcc);
            }
            else {
                // Without the if-empty handling, filter, sort and the `return (` come from
                // emitXQueryEndOfStart after the input.
                emitLoopIn(sb,
                           parentContextElem,
                           inputMapElem,
                           exprNode,
                           userFuncExpr,
                           context,
                           gcc);
                sb.append(" return ");
                sb.append(" $inVar ");
                emitXQueryEndOfStart(sb,
                                     inputMapElem,
                                     parentContextElem,
                                     iterNode,
                                     exprNode,
                                     userFuncExpr,
                                     context,
                                     gcc);
            }

            return gcc;
        }

        if (iterNode instanceof IterRecursiveNode) {

            if (inputMapElem == null) {
                return gcc;
            }

            // A recursive loop has the same shape as a plain one. emitRecursiveCall later emits
            // the call that re-enters the enclosing output function.
            sb.append("\n for (: recursive :) ");
            sb.append(context.getCurrentLoopVariable());
            context.getCurrentContextElem()._loopVariableEmitted = true;
            sb.append(" at ");
            sb.append(context.getCurrentLoopVariableIndex());
            sb.append(" in ");
            emitLoopIn(sb,
                       parentContextElem,
                       inputMapElem,
                       exprNode,
                       userFuncExpr,
                       context,
                       gcc);

            emitXQueryEndOfStart(sb,
                                 inputMapElem,
                                 parentContextElem,
                                 iterNode,
                                 exprNode,
                                 userFuncExpr,
                                 context,
                                 gcc);

            return gcc;
        }

        // Builds two levels. An outer let collects all input items into the outer-loop variable;
        // then the code continues in a new inner function that loops over that collection and
        // keeps only items at the current level. generateTextFinish ends the inner function and
        // restores the saved buffer.
        if (iterNode instanceof IterFlatToHierarchyNode) {

            if (inputMapElem == null) {
                return gcc;
            }

            IterFlatToHierarchyNode node = (IterFlatToHierarchyNode)iterNode;
            CodeGenContextElem contextElem = context.getCurrentContextElem();

            // Outer let that collects the input nodes
            sb.append("\n let (: ftoh :) ");
            sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(contextElem._loopVariable));
            sb.append(" := (");

            sb.append("\n for ");
            sb.append(context.getCurrentLoopVariable());
            context.getCurrentContextElem()._loopVariableEmitted = true;
            sb.append(" at ");
            sb.append(context.getCurrentLoopVariableIndex());
            sb.append(" in ");
            emitLoopIn(sb,
                       parentContextElem,
                       inputMapElem,
                       exprNode,
                       userFuncExpr,
                       context,
                       gcc);

            emitXQueryEndOfStart(sb,
                                 inputMapElem,
                                 parentContextElem,
                                 iterNode,
                                 exprNode,
                                 userFuncExpr,
                                 context,
                                 gcc);
            // The collecting loop's body is just the loop variable, so the let holds the input
            // items themselves. generateTextFinishNormal closes that loop at once.
            sb.append(context.getCurrentLoopVariable());

            generateTextFinishNormal(sb, exprNode, type, userFuncExpr, context, gcc);

            sb.append(") \n return (: let :)");
            
            XQueryCodeGenStackManager sm = (XQueryCodeGenStackManager)context.getStackManager();

            // Example: function name f gives inner function f_. emitRecursiveCall calls this name
            // when the recursive type is not 1.
            contextElem._innerFuncName = contextElem._funcName + "_";

            sb.append("\n (: callinner :) ");
            
            // The call into the inner function is written into the outer function's text before
            // the buffer is swapped, so the outer let returns the inner function's result.
            XQueryCodeGenStackManager.insertCallInner(context, contextElem);
            
            // This inserts the begin of the inner function, 
            // which picks the levels of items for the current output level
            contextElem._saveSb = contextElem._sb;
            contextElem._sb = sm.createInnerFunction(context, context.getCurrentContextElem(), 
                                                     contextElem._innerFuncName);
            sb = contextElem._sb;

            // Because detailedTrace is fixed to true, the fn:trace calls in the inner function are
            // written regardless of _logTrace.
            boolean detailedTrace = true;
            if (detailedTrace) {
                sb.append("\n if (");
                sb.append("fn:trace((");
                sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(context.getCurrentContextElem()._loopVariable));
                sb.append("), 'OUTER: ')) then() else (),");

                sb.append("\nif (fn:trace(fn:count(");
                sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(context.getCurrentContextElem()._loopVariable));
                sb.append("), 'count: ')) then() else(),");
            }

            sb.append("\n for ");
            sb.append(context.getCurrentLoopVariable());
            context.getCurrentContextElem()._loopVariableEmitted = true;
            sb.append(" at ");
            sb.append(context.getCurrentLoopVariableIndex());
            sb.append(" in ");
            sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(context.getCurrentContextElem()._loopVariable));

            // Keeps only items whose level expression equals the current level variable. Example:
            // with the level variable bound to 2, only items whose level evaluates to 2 are
            // iterated here; deeper items are reached through emitRecursiveCall.
            sb.append(" where ");
            if (detailedTrace) {
                sb.append("\n (if (fn:trace(");
                sb.append(context.getCurrentLoopVariableIndex());
                sb.append(", ' WHERE loop index: ')) then() else (),");
            }

            // The level-number argument is unwrapped to its first nested argument, which holds the
            // level expression.
            ExprNode filter = (ExprNode)exprNode.getArgValue(node.getArgLevelNumber(), userFuncExpr);
            filter = (ExprNode)filter.getArgValue(0, userFuncExpr);
            _exprGen.generateText(sb, filter, 12, userFuncExpr, context, gcc);
            sb.append(" cast as xs:integer = ");
            sb.append(context.getCurrentContextElem()._levelVariable);
            
            if (detailedTrace) {
                sb.append("\n )");
            }

            sb.append("\n return ");

            return gcc;
        }

        // Should never get here
        Util.impossible( "Unknown type of iter func: " + exprNode.getFunc() );
        return null;

    }

    /**
     * Finish off the emit of an
     * Iter{Seq|Range...}Node|IterRecursiveNode.
     * The top of the construct is emitted in emitIterNode.
     */
    protected GenerateCallContext generateTextFinishNormal(StringBuffer sb,
                                                           ExprNode exprNode,
                                                           int type,
                                                           ExprNode userFuncExpr,
                                                           CodeGenContext context,
                                                           GenerateCallContext gcc)
    {
        IterNode iterNode = (IterNode)exprNode.getFunc();

        if (_log.isDebugEnabled()) {
            _log.debug("getXQueryTextFinishNormal: " + this);
        }

        // The nested finish may change the context's current buffer, so sb is re-read afterwards
        // and the closing text goes to the right buffer.
        emitNestedFinish(sb,
                         iterNode,
                         exprNode,
                         userFuncExpr,
                         context,
                         gcc);
        sb = context.getCurrentSb();

        // Use the element reference directly, because getMapElem would
        // follow iter refs and return the wrong mapelem
        ExprMapElemRefNode childNode = (ExprMapElemRefNode)iterNode.getElemRef(exprNode,
                                                                               userFuncExpr);

        if (childNode == null) {
            // If no parent - can't generate anything
            return gcc;
        }
        MapElemNode inputMapElem = childNode.getMapElem();

        // In trace mode the loop bodies start with a trace expression followed by a comma. When a
        // comma is among the last two characters, the last character is dropped before the closing
        // parenthesis.
        if (_logTrace.isDebugEnabled()) {
            // Get rid of trailing comma, if we're debugging
            if (sb.indexOf(",", sb.length()-2) != -1) {
                sb.setLength(sb.length()-1);
            }
        }

        sb.append("\n(: ");
        sb.append(iterNode.getShortName());
        sb.append(" end ");

        if (inputMapElem != null) {
            sb.append(inputMapElem.toString());
        }
        sb.append(" :) ");

        // End the for in XQuery
        sb.append(")");

        // The parent context elem is looked up again so needsNameCheck sees the same inputs it saw
        // in emitIterNode.
        CodeGenContextElem parentContextElem = context.getParentContextElem(exprNode, userFuncExpr, iterNode);
        // End the if that is used to verify the name
        if (needsNameCheck(iterNode, parentContextElem)) {
            sb.append("\n) else ()");
        }

        return gcc;
    }

    /**
     * Is the distinct sort of this sequence going to be done in the
     * let (this causes the elements to be sorted before the loop
     * continues)
     */
    protected boolean useDistinctSort(IterSeqNode iterSeqNode)
    {
        // emitDistinctLet, emitLoopIn and emitFilter all call this, so they agree on whether
        // `$v_distinct` exists. A streamed sequence never gets the sort and falls back to
        // comparing neighbours in the original input order.
        String distinctChild = iterSeqNode.getDistinctChildElem();
        if (distinctChild == null) {
            return false;
        }

        // If it's from a stream, we cannot resort the iteration
        if (iterSeqNode.isStream()) {
            return false;
        }
        return true;
    }

    /**
     * Emits the distinct let part, which does a sort of the children
     * of the parent in preparation of picking all the distinct values
     */
    protected void emitDistinctLet(StringBuffer sb,
                                   CodeGenContextElem parentContextElem,
                                   MapElemNode inputMapElem,
                                   ExprNode exprNode,
                                   ExprNode userFuncExpr,
                                   CodeGenContext context,
                                   GenerateCallContext gcc)
    {
        IterNode iterNode = (IterNode)exprNode.getFunc();

        if (!(iterNode instanceof IterSeqNode)) {
            return;
        }

        IterSeqNode iterSeqNode = (IterSeqNode)iterNode;

        if (!useDistinctSort(iterSeqNode)) {
            return;
        }

        // Example for loop variable $item and distinct child code: `let $item_distinct := ( for
        // $item__ in <input> order by $item__/code return $item__ ) return`. Sorting places equal
        // values next to each other, which the neighbour test in emitFilter relies on.
        sb.append(" let (: distinct seqt :) ");
        sb.append(context.getCurrentLoopVariable());
        sb.append(DISTINCT_LOOP_VAR_SUFFIX);
        sb.append(" := (");

        sb.append(" for (: distinct sort :) ");
        sb.append(context.getCurrentLoopVariable());
        sb.append("__");
        sb.append(" in ");
        sb.append(getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context));

        // Sort by the distinct child element
        sb.append(" order by ");
        sb.append(context.getCurrentLoopVariable());
        sb.append("__/");
        sb.append(iterSeqNode.getDistinctChildElem());

        sb.append(" return  \n");
        sb.append(context.getCurrentLoopVariable());
        sb.append("__");
        sb.append(" ) return \n");
    }

    /**
     * Emits the let construct for the end condition of a range
     * filter
     */
    protected void emitEndConditionFilter(StringBuffer sb,
                                          CodeGenContextElem parentContextElem,
                                          MapElemNode inputMapElem,
                                          ExprNode exprNode,
                                          ExprNode userFuncExpr,
                                          CodeGenContext context,
                                          GenerateCallContext gcc)
    {
        // Only IterRangeNode is handled here. A start index, an end condition and an end index are
        // each optional, but an end condition together with an end index is rejected as error 1205
        // and nothing is emitted.
        IterNode iterNode = (IterNode)exprNode.getFunc();

        if (!(iterNode instanceof IterRangeNode)) {
            return;
        }

        IterRangeNode iterRangeNode = (IterRangeNode)iterNode;

        ExprNode startIndexExprArg = (ExprNode)exprNode.getArgValue(iterRangeNode.getArgStartIndex(), userFuncExpr);
        ExprNode endCondFilterArg = (ExprNode)exprNode.getArgValue(iterRangeNode.getArgEndCondition(), userFuncExpr);
        ExprNode endIndexExprArg = (ExprNode)exprNode.getArgValue(iterRangeNode.getArgEndIndex(), userFuncExpr);

        if (endCondFilterArg.getArgCount(userFuncExpr) > 0 &&
            endIndexExprArg.getArgCount(userFuncExpr) > 0) {
            StatusItemImpl si = context.getResults().addItem(IStatus.ERROR, 1205);
            si.addNode( exprNode );
            return;
        }

        ExprNode endCondFilter = null;
        if (endCondFilterArg.getArgCount(userFuncExpr) > 0) {
            endCondFilter = (ExprNode)endCondFilterArg.getArgValue( 0, userFuncExpr);
        }

        ExprNode endIndexExpr = null;
        if (endIndexExprArg.getArgCount(userFuncExpr) > 0) {
            endIndexExpr = (ExprNode)endIndexExprArg.getArgValue( 0, userFuncExpr);
        }

        // The raw loop input text is taken once and reused in each subsequence below, so all
        // slices are taken from the same input.
        String loopInText = getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context);
        CodeGenContextElem contextElem = context.getCurrentContextElem();

        String startIndex = null;
        if (startIndexExprArg.getArgCount(userFuncExpr) > 0) {

            ExprNode startIndexExpr = (ExprNode)startIndexExprArg.getArgValue(0, userFuncExpr);

            // When a start argument exists, its value is bound to $startIndex and used in place of
            // the literal 1 in all later arithmetic.
            sb.append("let $startIndex := ");
            if (_logTrace.isDebugEnabled()) {
                sb.append(" fn:trace(");
            }
            _exprGen.generateText(sb,
                                  startIndexExpr,
                                  12,
                                  userFuncExpr,
                                  context,
                                  gcc);
            if (_logTrace.isDebugEnabled()) {
                sb.append( ", '$startIndex: ')\n" );
            }
            
            sb.append("\nreturn (: start index :) \n ");
            startIndex = START_INDEX;
            // Stores `$startIndex - 1` as the loop index offset, because the loop then runs over
            // items beginning at the start index. For a start of 3, the offset text evaluates to
            // 2.
            contextElem._loopVariableIndexOffset = startIndex + " - 1";
        }
        else {
            startIndex = "1";
        }

        // Adjust the loop in to reflect the start index
        sb.append("\nlet " + REMAINING_NODES + " := ");
        if (_logTrace.isDebugEnabled()) {
            sb.append(" fn:trace(");
        }
        sb.append("fn:subsequence(");
        sb.append(loopInText);
        sb.append(", " + startIndex + ")\n");
        if (_logTrace.isDebugEnabled()) {
            sb.append( ", '$remainingNodes (REM_NODES): ')\n");
        }

        sb.append("return ");

        // This variable gets the result of the let and replaces the
        // input of the loop
        String saveLoopVar = contextElem._loopVariable;
        contextElem._replacementInVariable = saveLoopVar + "_outer";

        // Without an end condition filter or an end index expr
        // the remaining nodes are used directly
        if (endCondFilterArg.getArgCount(userFuncExpr) == 0 &&
            endIndexExprArg.getArgCount(userFuncExpr) == 0) {
            // With neither end condition nor end index, the replacement input is simply everything
            // from the start index on.
            sb.append( "\nlet " + contextElem._replacementInVariable +
                       " := " + REMAINING_NODES );
            return;
        }

        // Use the loop variable $findIndex, which is emitted
        // in the generated text a few lines below
        contextElem._loopVariable = FIND_INDEX;

        // While $findIndex is installed, the index variable name comes from getLoopVariableIndex.
        // Both the variable and the flag are restored after the end expression is written.
        contextElem._loopVariableEmitted = true;
        String loopIndexVar = contextElem.getLoopVariableIndex();

        sb.append("\n let " + ENDING_INDEX + " := ");
        if (_logTrace.isDebugEnabled()) {
            sb.append(" fn:trace(");
        }
        // The end condition is searched over $remainingNodes, and the first matching position is
        // converted back to an input position. Example: start 3 and first match at position 4 give
        // 4 + 3 - 1 = 6. fn:min of no matches is the empty sequence.
        if (endCondFilter != null) {
            sb.append("fn:min( ");

            sb.append("\n for " + FIND_INDEX + " at " +
                      loopIndexVar + " in " +
                      REMAINING_NODES);
            
            sb.append("\n where ");
            _exprGen.generateText(sb,
                                  endCondFilter,
                                  1,
                                  userFuncExpr,
                                  context,
                                  gcc);
            sb.append("\n ");
            sb.append( "return " + loopIndexVar + " + " + startIndex + " - 1 (: for :)\n" );
            sb.append("\n ) (: fn:min :)");
        }
        else if (endIndexExpr != null) {
            // An explicit end index is used as given, without a search.
            _exprGen.generateText(sb,
                                  endIndexExpr,
                                  12,
                                  userFuncExpr,
                                  context,
                                  gcc);
        }
        if (_logTrace.isDebugEnabled()) {
            sb.append( ", '$endingIndex (ENDING_INDEX): ')\n" );
        }
        
        sb.append("\nreturn (: let :) ");

        // Put the original loop variable back
        contextElem._loopVariable = saveLoopVar;
        contextElem._loopVariableEmitted = false;

        sb.append("\n let " + contextElem._replacementInVariable +
                  " := ");

        if (_logTrace.isDebugEnabled()) {
            sb.append(" fn:trace(");
        }
        // An empty $endingIndex (no match found) selects the else branch, which keeps everything
        // from the start index.
        sb.append("\n if ($endingIndex)");
        sb.append("\n then");
        sb.append("\n   fn:subsequence(");
        sb.append(loopInText);
        sb.append(", " + startIndex + ", ");
        // Worked numbers for start 3: an end condition matching at input position 6 gives length 6
        // - 3 = 3, which is items 3 to 5 and excludes the matching item. An end index of 6 gives
        // (1 + 6) - 3 = 4, which is items 3 to 6 inclusive.
        sb.append("(" +
                  // An ending index is inclusive
                  (endIndexExpr != null ? " 1 + " : "") +
                  "$endingIndex"  + ") - " + startIndex + ")");
        sb.append("\n else");
        sb.append("\n   fn:subsequence(");
        sb.append(loopInText);
        sb.append( ", " + startIndex + ")" );
        sb.append("\n  ");
        if (_logTrace.isDebugEnabled()) {
            sb.append(", '" + contextElem._replacementInVariable + ": ')\n");
        }
        sb.append("return (: let :) ");
    }

    /**
     * Writes the expression after `in` for a loop. This is `(1 to N)` for fixed loops, the
     * distinct-sorted let for sequences that use it, and getLoopInText otherwise. When the
     * iteration's values are referenced elsewhere, the input is wrapped as
     * `saveIterValue('<elem>', <input>, (<context vars>))`.
     */
    protected void emitLoopIn(StringBuffer sb,
                              CodeGenContextElem parentContextElem,
                              MapElemNode inputMapElem,
                              ExprNode exprNode,
                              ExprNode userFuncExpr,
                              CodeGenContext context,
                              GenerateCallContext gcc)
    {
        IterNode iterNode = (IterNode)exprNode.getFunc();

        boolean saveValueEmitted = false;
        // Same test as in generateTextFinish, so the saved wrapper and the later reset are emitted
        // for the same iterations.
        if (iterNode.saveItersForReference(
                                           context.getCodeGen()
                                                   .getIterReferenced(),
                                           exprNode)) {

            // Wrap the loop input in a call that saves the value
            // for later reference

            saveValueEmitted = true;
            RuntimeSupport.emitRuntimeSupportCall(sb, "saveIterValue");
            sb.append("('");

            // MapElemNode string this iteration node
            sb.append(exprNode.getEnclosingNode().toString());

            sb.append( "'," );
        }

        if (iterNode instanceof IterFixedNode) {
            IterFixedNode node = (IterFixedNode)iterNode;
            // Example: a fixed count of 3 with no count argument gives `(1 to 3)`. A count
            // argument instead generates its expression as the upper bound.
            sb.append("(1 to ");
            ExprNode timesArg = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
            if (timesArg.getArgCount(userFuncExpr) > 0) {
                timesArg = (ExprNode)timesArg.getArgValue(0, userFuncExpr);
                _exprGen.generateText(sb,
                                      timesArg,
                                      12,
                                      userFuncExpr,
                                      context,
                                      gcc);
            }
            else {
                sb.append(Integer.toString(node.getCount()));
            }
            sb.append(")");

        }
        else if (iterNode instanceof IterSeqNode) {
            IterSeqNode iterSeqNode = (IterSeqNode)iterNode;
            if (useDistinctSort(iterSeqNode)) {
                // The loop in is starting from the distinct sorted let
                sb.append(context.getCurrentLoopVariable());
                sb.append(DISTINCT_LOOP_VAR_SUFFIX);
            }
            else {
                sb.append(getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context));
            }
        }
        else {
            sb.append(getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context));
        }

        if (saveValueEmitted) {
            sb.append(",(");
            // This relies on an iter-referenced entry existing for the enclosing node, which the
            // saveItersForReference test above implies.
            CodeGen.CodeGenIterRefPair iterPair =
                context.getCodeGen().getIterReferenced()
                    .get(exprNode.getEnclosingNode());
            
            // Find the enclosing mapelem that we are within/under
            MapElemNode enclosingContextMapElem = (MapElemNode)iterPair._referencingIter.getEnclosingNode().getSharedAncestor(exprNode.getEnclosingNode());
            
            // Find the enclosing context elem for the shared ancestor
            CodeGenContextElem  enclosingCe = context.getEnclosingContextElemForOutput(enclosingContextMapElem);
            
            // The context list runs from the parent context elem outward, stopping before the
            // shared ancestor's context elem, which is then appended last. Example: parent $b
            // whose enclosing elem $a is the shared ancestor's gives `($b,$a)`. If the parent is
            // that elem, the list is just `($a)`.
            if (parentContextElem != null && enclosingCe != null) {
                // Emit the loop variables up to and including the shared ancestor
                int i = 0;
                for (CodeGenContextElem lookCe = parentContextElem;
                     lookCe != null && lookCe != enclosingCe;
                     lookCe = lookCe._enclosingContextElem) {
                    if (i++ > 0) {
                        sb.append(",");
                    }
                    sb.append(lookCe._loopVariable);
                }
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(enclosingCe._loopVariable);
            }
            else {
                sb.append( "()" );
            }
            sb.append( "))" );
        }
    }

    /**
     * Emit the sort clause if needed.
     */
    protected void emitSort(StringBuffer sb,
                            CodeGenContextElem parentContextElem,
                            IterNode iterNode,
                            ExprNode exprNode,
                            ExprNode userFuncExpr,
                            CodeGenContext context,
                            GenerateCallContext gcc)
    {
        IterSeqNode iterSeqNode = null;
        if (iterNode instanceof IterSeqNode) {
            iterSeqNode = (IterSeqNode)iterNode;
        }

        // Sort keys come from the iteration's sort-key argument. A missing argument or zero keys
        // emits nothing, so the caller can call this unconditionally.
        ExprNode sortKeys = iterNode.getSortKeysArg(exprNode, userFuncExpr);

        if (sortKeys == null) {
            // No sort keys - no sort
            return;
        }

        int len = sortKeys.getArgCount(userFuncExpr);

        if (len <= 0) {
            // No sort keys - no sort
            return;
        }

        // If it's from a stream, we cannot resort the iteration
        if (iterSeqNode != null &&
            iterSeqNode.isStream()) {
            // A streamed sequence cannot be reordered, so sort keys on it are reported as error
            // 27, with the sort-key argument's enclosing node added under 101, and no order by is
            // written.
            StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 27);
            re.addNode(iterNode);
            re.addNode(101, sortKeys.getEnclosingNode());
            return;
        }

        sb.append("\n order by ");
        for (int i = 0; i < len; i++) {
            ExprNode sortKey = (ExprNode)sortKeys.getArgValue(i, userFuncExpr);
            // Each key must be an IterSortKeyNode. The first one that isn't is reported as error
            // 18 and the remaining keys are not emitted.
            if (!(sortKey.getFunc() instanceof IterSortKeyNode)) {
                StatusItemImpl re = context.getResults().addItem(IStatus.ERROR, 18);
                re.addNode(sortKey);
                re.addNode(101, sortKey.getEnclosingNode());
                return;
            }
            if (i > 0) {
                sb.append(", ");
            }

            // Do not trace the sort keys
            boolean saveSuppressTrace = gcc._suppressTrace;
            gcc._suppressTrace = true;
            
            _exprGen.generateText(sb,
                                  sortKey,
                                  268435456,
                                  userFuncExpr,
                                  context,
                                  gcc);
            
            gcc._suppressTrace = saveSuppressTrace;
        }
    }

    /**
     * Builds one where clause from up to three parts joined by ` and `: the user filter, an
     * iteration limit from the execution context and the distinct-neighbour test. Nothing is
     * written when none applies. Example for distinct child id with a distinct sort: `$vi = 1 or
     * $v_distinct[$vi]/id ne $v_distinct[$vi - 1]/id`. This keeps the first item and each item
     * whose key differs from its predecessor.
     */
    protected void emitFilter(StringBuffer sb,
                              CodeGenContextElem parentContextElem,
                              IterNode iterNode,
                              ExprNode exprNode,
                              ExprNode userFuncExpr,
                              CodeGenContext context,
                              GenerateCallContext gcc)
    {
        // Process the filter
        ExprNode filter = iterNode.getFilterArg(exprNode, userFuncExpr);

        // -1 means no limit; it is replaced only when results carry a map execution context.
        // Example: a maximum of 100 adds `$vi <= 100`, keeping positions 1 to 100.
        int iterLimit = -1;
        ExecutionStatusInternal results = context.getCodeGen().getResults();
        if (results.getMapExecutionContext() != null) {
            iterLimit = ((MapExecutionContextInternal)context.getCodeGen().getResults().getMapExecutionContext()).getMaxIterCount();
        }

        boolean distinct = false;
        IterSeqNode iterSeqNode = null;

        if (iterNode instanceof IterSeqNode) {
            iterSeqNode = (IterSeqNode)iterNode;
            // Any distinct child turns on the neighbour test, streamed or not. Only
            // useDistinctSort decides whether the test reads the sorted let or the raw input.
            if (iterSeqNode.getDistinctChildElem() != null) {
                distinct = true;
            }
        }

        int len = filter.getArgCount(userFuncExpr);

        if (len > 0 || iterLimit >= 0 || distinct) {

            boolean emitted = false;

            sb.append("\nwhere\n");

            if (_logTrace.isDebugEnabled()) {
                sb.append("fn:trace((");
            }

            if (len > 0) {
                filter = (ExprNode)filter.getArgValue(0, userFuncExpr);
                _exprGen.generateText(sb,
                                      filter,
                                      1,
                                      userFuncExpr,
                                      context,
                                      gcc);
                emitted = true;
            }

            if (iterLimit >= 0) {
                if (emitted) {
                    sb.append(" and ");
                }
                sb.append(context.getCurrentLoopVariableIndex());
                sb.append(" <= ");
                
                sb.append(iterLimit);
                emitted = true;
            }

            if (distinct) {
                if (emitted) {
                    sb.append(" and ");
                }
                MapElemNode inputMapElem = iterNode.getMapElem(exprNode, userFuncExpr);

                // The first iteration has no prior element to compare with
                sb.append(context.getCurrentLoopVariableIndex());
                sb.append(" = 1 or ");

                // Compare with the sorted sequence when the distinct sort is used
                if (useDistinctSort(iterSeqNode)) {
                    sb.append(context.getCurrentLoopVariable());
                    sb.append(DISTINCT_LOOP_VAR_SUFFIX);
                }
                else {
                    sb.append(getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context));
                }
                sb.append("[");
                sb.append(context.getCurrentLoopVariableIndex());
                sb.append("]/");
                sb.append(iterSeqNode.getDistinctChildElem());
                sb.append(" ne ");

                if (useDistinctSort(iterSeqNode)) {
                    sb.append(context.getCurrentLoopVariable());
                    sb.append(DISTINCT_LOOP_VAR_SUFFIX);
                }
                else {
                    sb.append(getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context));
                }
                sb.append("[");
                sb.append(context.getCurrentLoopVariableIndex());
                sb.append(" - 1]/");
                sb.append(iterSeqNode.getDistinctChildElem());
                sb.append("\n");
                emitted = true;
            }

            if (_logTrace.isDebugEnabled()) {
                
                // If the loop index variable is used, trace it too
                if (context.getCurrentContextElem()._usesIndexVariable) {
                    sb.append(", if (fn:trace(");
                    sb.append(context.getCurrentLoopVariableIndex());
                    sb.append(", 'index: ')) ");
                    XQueryCodeGenContext.emitEmptyThenAndElse(sb);
                }
                
                // The traced sequence's first item is the actual condition, so `[1]` keeps the
                // where value unchanged while tracing it.
                sb.append(")[1], 'where " + context.getCurrentLoopVariable() + " result: ')");
            }
        }
    }

    /**
     * Emits a call that re-enters the output function of the context elem for the enclosing map
     * element, writing into the context's current buffer. For flat-to-hierarchy it first narrows
     * the outer collection to the current item's descendants. The call passes the next level, loop
     * variables and the enclosing contexts, and is guarded so nothing is called on an empty slice.
     */
    @Override
    public void emitRecursiveCall(IterNode iterNode,
                                  ExprNode exprNode,
                                  ExprNode userFuncExpr,
                                  CodeGenContext context,
                                  GenerateCallContext gcc)
    {
        // Context elem of the function to be called
        CodeGenContextElem contextElemToCall;
        contextElemToCall = context.getContextElemForOutput((MapElemNode)exprNode.getEnclosingNode());

        CodeGenContextElem currentContextElem = context.getCurrentContextElem();

        StringBuffer sb = context.getCurrentSb();

        sb.append("(: loop recur call :) ");

        if (_logTrace.isDebugEnabled()) {
            sb.append("fn:trace(");
        }

        if (iterNode instanceof IterFlatToHierarchyNode) {
            IterFlatToHierarchyNode node = (IterFlatToHierarchyNode)iterNode;
            
            ExprNode levelArg = (ExprNode)exprNode.getArgValue(node.getArgLevelNumber(), userFuncExpr);
            levelArg = (ExprNode)levelArg.getArgValue(0, userFuncExpr);
            
            // Take the nodes after the current position and find the
            // ending node at the current level
            sb.append( "\nlet $remainingNodes := fn:subsequence(");
            sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(contextElemToCall._loopVariable));
            sb.append(", ");
            sb.append(context.getCurrentLoopVariableIndex());
            sb.append(" + 1)");
            sb.append("\n return ");

            String saveLoopVar = currentContextElem._loopVariable;
            // $findIndex is installed only while the level expression is generated, so that
            // expression refers to the searched item. It is restored before the current level
            // variable is written.
            currentContextElem._loopVariable = FIND_INDEX;
            String loopIndexVar = currentContextElem.getLoopVariableIndex();
            sb.append( "\n let " + ENDING_INDEX + " := fn:min( " );
            sb.append("\n for " + FIND_INDEX + " at " +
                      loopIndexVar + " in " +
                      REMAINING_NODES);
            
            sb.append("\n where ");
            _exprGen.generateText(sb, levelArg, 12, userFuncExpr, context, gcc);
            
            currentContextElem._loopVariable = saveLoopVar;
            sb.append(" cast as xs:integer = ");
            sb.append(currentContextElem._levelVariable);
            sb.append( "\n return " + loopIndexVar + " (: for :)" );
            sb.append("\n ) return (: let :) ");
            
            String currentLoopVar = currentContextElem._loopVariable;
            // Rebinds the outer-loop variable name to the slice, so the called inner function
            // receives only this item's descendants under the same variable name.
            sb.append( "\n let " + XQueryCodeGenStackManager.makeOuterLoopVariable(currentLoopVar) + 
                       " := ");
            sb.append("\n if (" + ENDING_INDEX + ")");
            sb.append("\n then");
            sb.append("\n   fn:subsequence(");
            sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(currentLoopVar));
            sb.append(", ");
            sb.append( context.getCurrentLoopVariableIndex() + " + 1");
            sb.append(", " + ENDING_INDEX + " - 1)");
            sb.append("\n else");
            sb.append("\n   fn:subsequence(");
            sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(currentLoopVar));
            sb.append(", ");
            sb.append( context.getCurrentLoopVariableIndex() + " + 1");
            sb.append(")");
            sb.append("\n  return (: let :) ");            

            // Only call the function if there is something in the input
            sb.append( "\n if (fn:count( ");
            sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(currentLoopVar));
            sb.append(") > 0) \n then ");
        }

        StringBuffer args = new StringBuffer();
        args.append("(");

        // Pass flat to hierarchy and direct loop variables
        if (currentContextElem._levelVariable != null) {
            args.append(currentContextElem._levelVariable);
            args.append(" + 1");
        }

        if (currentContextElem._directLoopVariable != null) {
            args.append(",");
            args.append(currentContextElem._loopVariable);
        }

        // Pass the top output (stream variables)
        args.append(",");
        args.append(context.getTopVariable());

        // Pass in the outer loop variable
        if (iterNode.getRecursiveType() == 2) {
            args.append(",");
            args.append(XQueryCodeGenStackManager.makeOuterLoopVariable(currentContextElem._loopVariable));
        }

        for (CodeGenContextElem lookContextElem = contextElemToCall._enclosingContextElem;
             lookContextElem != null;
             lookContextElem = lookContextElem._enclosingContextElem) {
            args.append(",");
            args.append(lookContextElem._loopVariable);
            args.append(",");
            args.append(lookContextElem.getLoopVariableIndex());
        }
        
        args.append(")");

        String funcName;
        // Type 1 re-enters the whole output function; other types call the inner function named in
        // emitIterNode, for example f_ for f.
        if (iterNode.getRecursiveType() == 1) {
            funcName = contextElemToCall._funcName;
        }
        else {
            funcName = contextElemToCall._innerFuncName;
        }
        XQueryCodeGenStackManager.insertCall(context,
                                             funcName,
                                             currentContextElem,
                                             args.toString());

        if (iterNode instanceof IterFlatToHierarchyNode) {
            sb.append( "\n else () (: count :) " );
        }

        if (_logTrace.isDebugEnabled()) {
            // Closes the fn:trace opened at the start of the call text.
            sb.append(", 'recursive call')");
        }
    }

    /**
     * Emits the stuff between the start and finish - just after the
     * for...in ...
     */
    protected void emitXQueryEndOfStart(StringBuffer sb,
                                        MapElemNode inputMapElem,
                                        CodeGenContextElem parentContextElem,
                                        IterNode iterNode,
                                        ExprNode exprNode,
                                        ExprNode userFuncExpr,
                                        CodeGenContext context,
                                        GenerateCallContext gcc)
    {
        // The filter goes before the sort because XQuery FLWOR syntax requires where before order
        // by.
        emitFilter(sb,
                   parentContextElem,
                   iterNode,
                   exprNode,
                   userFuncExpr,
                   context,
                   gcc);

        emitSort(sb,
                 parentContextElem,
                 iterNode,
                 exprNode,
                 userFuncExpr,
                 context,
                 gcc);

        // Beginning of loop execution
        sb.append("\n return (: for :) ");
        sb.append(" (");

        if (_logTrace.isDebugEnabled()) {
            sb.append( "if (fn:trace(" + context.getCurrentLoopVariable() + ", 'loop (" + iterNode.getShortName() + ") " +
                       context.getCurrentLoopVariable() + ": ')) ");
            XQueryCodeGenContext.emitEmptyThenAndElse(sb);
            sb.append(",");
        }

        emitNestedStart(sb,
                        iterNode,
                        exprNode,
                        userFuncExpr,
                        context,
                        gcc);

    }
}
