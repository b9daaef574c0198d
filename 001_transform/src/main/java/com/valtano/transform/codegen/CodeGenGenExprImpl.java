package com.valtano.transform.codegen;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.TreePath;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.GetPropNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterRefNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.utillog.Log;

import java.util.List;
import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;

/**
 * A generator for Expr Java code
 *
 */
public abstract class CodeGenGenExprImpl
    extends BaseNodeImpl
    implements CodeGenGenExpr, CodeGenGenExprEmit
{
    private static final Log _log = LoggerSupport.makeLogger();

    private static final Log _logTrace = LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace");

    protected CodeGenGenExprEmit _exprGen;

    protected CodeGenGenExpr     _funcGen;

    protected CodeGenGenFuncIter _iterFuncGen;

    /** Allow missing iteration when function takes an array argument */
    public static final int      CG_BYPASS_MISSING_ITER_CHECK = 0x100;

    /** Bypass all warnings involving invalid data, etc. */
    public static final int      CG_BYPASS_WARNINGS = 0x200;

    // Codegen usage
    public static final int      CG_NORMAL = 0;

    /* We want to evaluate as a singular data item - without occurs index */
    public static final int      CG_FOR_VAL = 0x002;

    /* Do not emit cast, regardless of expression */
    public static final int      CG_NO_CAST = 0x004;

    /**
     * 0x105 is 0x100 | 0x004 | 0x001, so it shares bits with CG_BYPASS_MISSING_ITER_CHECK and
     * CG_NO_CAST. Any test of (useType & CG_FOR_COUNT) != 0 is true when any one of those three
     * bits is set.
     */
    public static final int      CG_FOR_COUNT = 0x105;

    public CodeGenGenExprImpl(BaseTypeNode type)
    {
        super(type);
    }

    public void setupPartners(CodeGenGenExprEmit exprEmit,
                              CodeGenGenFuncIter funcIter)
    {
        _exprGen = exprEmit;
        _iterFuncGen = funcIter;
    }

    @Override
    public CodeGenGenExpr getGenFunc()
    {
        return _funcGen;
    }

    @Override
    public CodeGenGenExpr getGenFuncIter()
    {
        return _iterFuncGen;
    }

    @Override
    public GenerateCallContext generateText(StringBuffer sb,
                                            ExprNode expr,
                                            int type,
                                            ExprNode userFuncExpr,
                                            CodeGenContext context,
                                            GenerateCallContext gcc)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("generateText: " + expr + " req type: "
                       + Types.typeToString(type) + " ret type: "
                       + Types.typeToString(expr.getReturnType())
                       + " userFuncExpr: " + userFuncExpr + " func: "
                       + expr.getFunc() + " context: " + context);
        }

        // This section decides if it is necessary to emit code to do a type
        // cast. This is done when a cast is forced, when the return type and
        // the required type differ, or for property getters.
        int origType = type;

        boolean allowCast = true;
        if (expr instanceof ExprMapElemRefNode) {
            ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode) expr;
            if ((exprMapElemRef.getCodeGenUseType() & CG_NO_CAST) != 0) {
                allowCast = false;
            }

        }

        boolean castCheckEmitted = false;
        // If the return type is the generic object type (0x10000000), then
        // we don't do any cast checks, we leave everything non-cast.
        if (expr.getReturnType() != 0x10000000 && allowCast) {

            // Strip the sequence flag from both types
            int returnTypeNoSeq = expr.getReturnType() & 0xefffffff;
            int origTypeNoSeq = origType & 0xefffffff;

            type = origTypeNoSeq;
            // When the required and returned types are in the same category, the more specific
            // return type replaces the required one. The sequence flag is still stripped.
            if (Types.isCategory(origTypeNoSeq, returnTypeNoSeq)) {
                // If the required type and the return type match, then use the
                // return type
                type = expr.getReturnType() & 0xefffffff;
                if (_log.isDebugEnabled()) {
                    _log.debug("generateText: " + expr
                               + " changed req type to: "
                               + Types.typeToString(type));
                }
            }

            // If no required type has been supplied, use what you got back
            if (origTypeNoSeq == 0) {
                type = expr.getReturnType();
            }

            // There is a problem with a:getStringProp(.) not
            // being able to distinguish between string and occurs-index.
            // So we have to make a determination here whether or not the
            // java function will return an object or a string.
            boolean isGetPropCastable = (expr.getFunc() instanceof GetPropNode);

            // A property getter used as operand 0 of a Java function is not force-cast. This keeps
            // that operand uncast for the Java call.
            if (isGetPropCastable) {
                // For the moment we exclude this from the special handling
                // if it is used as the first operand of a java function
                BaseNode parent = expr.getParentBaseNode();
                if (parent instanceof ExprNode) {
                    ExprNode parentExpr = ((ExprNode) parent);
                    if (parentExpr.getFunc() instanceof JavaNode
                        && expr.getPositionInParent() == 0) {
                        isGetPropCastable = false;
                    }
                }
            }

            // A cast check is emitted when the caller forces one, when the required type is not a
            // sequence type and its simple type differs from the flag-stripped return type, or for
            // a property getter. The getter case applies even when allowCast is false.
            if (gcc._forceCast || (allowCast
                    && (type & 0x10000000) == 0
                    && Types.simpleType(type) != returnTypeNoSeq)
                || isGetPropCastable) {
                if (_log.isDebugEnabled()) {
                    _log.debug("generateText: " + expr
                               + " emitting cast check for req type: "
                               + Types.typeToString(type) + " ret type: "
                               + Types.typeToString(expr.getReturnType()));
                }
                // The forced cast is consumed here, so nested generateText calls sharing this gcc
                // do not emit a second cast check.
                gcc._forceCast = false;
                castCheckEmitted = true;
                emitCastStart(expr, type, userFuncExpr, context, gcc);
            }
        }

        boolean doTrace = false;
        if (_logTrace.isDebugEnabled() && expr.getFunc() != null
            && !(expr.getFunc() instanceof IterNode) && !gcc._suppressTrace) {
            doTrace = true;
        }

        // Trace start and end wrap the generated text from inside any cast check. That order
        // matches the close order below: trace end first, then cast end.
        if (doTrace) {
            context.emitTraceStart(expr, type, userFuncExpr, context, gcc);
        }

        gcc = generateExprText(sb, expr, type, userFuncExpr, context, gcc);

        if (doTrace) {
            context.emitTraceEnd(expr, type, userFuncExpr, context, gcc);
        }

        // The cast end is emitted only when the cast start was emitted above, so the generated
        // code stays balanced.
        if (castCheckEmitted) {
            emitCastEnd(expr, type, userFuncExpr, context, gcc);
        }

        return gcc;

    }

    protected void exprMapElemRefError(ExprMapElemRefNode exprMapElemRef,
                                       MapElemNode mapElem,
                                       int severity,
                                       int resultInfo,
                                       CodeGenContext context)
    {
        StatusItemInternal re = context._codeGen.getResults().addItem(severity,
                                                                      resultInfo,
                                                                      2,
                                                                      null);
        re.addNode(exprMapElemRef);
        re.addNode(104, mapElem);
        re.addNode(101, exprMapElemRef.getEnclosingNode());
    }

    protected GenerateCallContext generateExprText(StringBuffer sb,
                                                   ExprNode expr,
                                                   int type,
                                                   ExprNode userFuncExpr,
                                                   CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        if (expr instanceof ExprFuncArgNode) {
            // An argument node that still needs attention, or that has no value, produces no text.
            // gcc is returned unchanged.
            if (expr.needsAttention() > 0) {
                return gcc;
            }

            ExprNode argExpr = (ExprNode) expr.getArgValue(0, null);
            if (argExpr == null) {
                return gcc;
            }

            // The return type of the place where we are invoking the
            // parameter.
            return generateText(sb,
                                argExpr,
                                expr.getReturnType(),
                                userFuncExpr,
                                context,
                                gcc);
        }

        if (expr instanceof ExprMapElemRefNode) {
            ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode) expr;

            MapElemNode mapElem = (MapElemNode) exprMapElemRef.getReferencedNode();
            if (_log.isDebugEnabled()) {
                _log.debug("exprMapElemRef: " + mapElem);
            }

            // When no element is referenced, an empty value call is emitted: the empty emitter
            // followed by "()".
            if (mapElem == null) {
                // There is no referenced node, so we
                // generate an empty value.
                emitEmpty(sb, context);
                sb.append("()");
                return gcc;
            }

            boolean input = mapElem.isInput();
            if (!input) {
                // This is for an output node, we must determine if the
                // expression is being used during the input phase, in which case
                // it is an error, because the output value will not
                // be known at that time.
                if (context.isInput()) {
                    exprMapElemRefError(exprMapElemRef,
                                        mapElem,
                                        4,
                                        233,
                                        context);
                    return gcc;
                }

                // If the output element has an expression, then the value of
                // the output is entirely dependent on that - the exprMapElemRef
                // node we are looking at just represents that
                ExprNode outputValueExpr = mapElem.getExpr(6);
                if (outputValueExpr != null) {

                    // Use the current context if an enclosing expression is
                    // an output iteration
                    boolean useCurrentContext = false;
                    // The search walks outward through parent expressions. It stops at the first
                    // function whose iteration type is 1, and then the current context element is
                    // used.
                    ExprNode checkExpr = (ExprNode) expr.getParentBaseNode();
                    while (checkExpr != null) {
                        if (checkExpr.getFunc() != null) {
                            int t = checkExpr.getFunc().getIterType();
                            if (t == 1) {
                                useCurrentContext = true;
                                break;
                            }
                        }
                        checkExpr = (ExprNode) checkExpr.getParentBaseNode();
                    }

                    CodeGenContextElem ce;

                    // Either use the output context elem or the one associated
                    // with the containing element
                    MapElemNode lookContextElem = null;

                    // First look up our parent hierarchy and try to find
                    // an output iteration node
                    ExprNode iterExpr = ((MapElemNode) exprMapElemRef.getEnclosingNode()).findEnclosingExpr(0);
                    if (iterExpr.getFunc() instanceof IterRefNode) {
                        lookContextElem = (MapElemNode) iterExpr.getEnclosingNode();
                    }

                    // Since we could not find that look in the guide in which
                    // the enclosing node is used
                    if (lookContextElem == null) {
                        // The fallback uses the iteration expression enclosing the referenced
                        // output element itself.
                        iterExpr = mapElem.findEnclosingExpr(0);
                        lookContextElem = (MapElemNode) iterExpr.getEnclosingNode();
                    }

                    if (useCurrentContext) {
                        ce = context._currentElem;
                    } else {
                        // If we get here, it must be because this is an output
                        // not based on an iter. In that case we need to
                        // make sure
                        // we operate it relative to the look context.
                        ce = context.getContextElemForOutput(lookContextElem);
                    }

                    // If the output has side effects we can't process it more
                    // than once,
                    // so we have to retrieve the value from the saved
                    // output values.
                    if (!outputValueExpr.isHasSideEffects()) {

                        boolean pushedOverride = false;

                        // Figure out the current context
                        // elem,
                        // see if it matches
                        // the context elem of the output, and if not push that
                        // onto the list.

                        if (iterExpr.getFunc() instanceof IterRefNode) {
                            // The iteration comes from a reference, so the
                            // output needs to know what context to operate on
                            context.pushOverrideContextElem(ce);
                            pushedOverride = true;
                        } else {

                            // Determine if we need to reset the context elem.
                            // Need to do this by grabbing the expression for
                            // the element and finding the context
                            iterExpr = mapElem.findEnclosingExpr(0);
                            if (iterExpr != null) {
                                MapElemNode iterContext = (MapElemNode) iterExpr.getEnclosingNode();
                                ce = context.getContextElemForOutput(iterContext);
                                CodeGenContextElem currentCe = context.getCurrentContextElem();
                                if (currentCe != ce) {
                                    // Walk up the current ce until we find the
                                    // same element or find the top
                                    while (currentCe != ce) {
                                        currentCe = currentCe.getEnclosingConsideringAgIters();
                                        if (currentCe == null) {
                                            break;
                                        }
                                    }
                                    if (currentCe != null) {
                                        context.pushOverrideContextElem(ce);
                                        pushedOverride = true;
                                    }
                                }
                            }
                        }

                        gcc = generateText(sb,
                                           outputValueExpr,
                                           type,
                                           userFuncExpr,
                                           context,
                                           gcc);
                        // This pops only what this call pushed, so the override stack stays as it
                        // was for the caller.
                        if (pushedOverride) {
                            context.popOverrideContextElem();
                        }

                        return gcc;
                    } else {
                        // The output value is side-effect-ish, so we need to
                        // emit
                        // code that retrieves it from the saved values
                        RuntimeSupport.emitRuntimeSupportCall(sb,
                                                              "getSavedOutputValue");
                        // The generated call passes the element's string form as a quoted literal
                        // and the loop variable of ce as the occurrence.
                        sb.append("\n  ('");
                        sb.append(mapElem.toString());
                        sb.append("',");
                        sb.append(ce._loopVariable);
                        sb.append(")");
                        return gcc;
                    }
                }

                // Give a warning unless warnings are bypassed
                if ((exprMapElemRef.getCodeGenUseType() & CG_BYPASS_WARNINGS) == 0) {
                    exprMapElemRefError(exprMapElemRef,
                                        mapElem,
                                        2,
                                        220,
                                        context);
                }

                emitMapElemRefEmptyOutput(sb, mapElem, context);

                return gcc;
            } // End if not input map elem ref

            CodeGenContextElem contextElem = null;
            // An override pushed by an output-expression evaluation takes precedence over the
            // normal input context lookup.
            contextElem = context.getOverrideContextElem();
            if (contextElem == null) {
                // Figure out what context elem to use for the input value
                contextElem = context.getContextElemForInput(mapElem);
            }

            // If we could not find it just return
            if (contextElem == null) {
                exprMapElemRefError(exprMapElemRef,
                                    mapElem,
                                    64,
                                    236,
                                    context);
                return gcc;
            }

            // Now chase up until we find the parent MapElemNode
            MapElemNode contextLoopAncestor = null;
            // The loop ends only when some enclosing context element has a map element; each step
            // moves one level outward through _enclosingContextElem.
            while (contextLoopAncestor == null) {
                contextLoopAncestor = contextElem._inMapElem;
                if (contextLoopAncestor == null) {
                    contextElem = contextElem._enclosingContextElem;
                }
            }

            boolean emittedIf = false;
            MapElemNode choiceComparisonElem = null;

            // Here we need to insure that the target of the path we
            // generate is in scope, since we do not do the generation
            // in order, we can't rely on an assertion failure to catch
            // this. If it is not in scope, it is reported as an error.

            // What we need to do is find the input loop context ancestor of the
            // referenced element and compare

            MapElemNode inElemNode = contextLoopAncestor;

            // This special handling applies only to a choice group that does not itself appear in
            // the document. Such a choice needs a runtime test to pick the branch that holds the
            // referenced element.
            if (inElemNode.getGroupType() == 2
                && !inElemNode.appearsInDocument()) {
                // The loop context is a choice that does not appear in the
                // document

                MapElemNode lookMapElem = null;
                List visChildren = contextLoopAncestor.getVisibleChildren();
                int len = visChildren.size();
                int i;
                // Find the first child of the choice that is an ancestor
                // of the referenced element (or is the referenced element)
                for (i = 0; i < len; i++) {
                    lookMapElem = (MapElemNode) visChildren.get(i);
                    if (lookMapElem.isAncestorOf(mapElem)
                        || mapElem.isAncestorOf(lookMapElem)) {
                        break;
                    }
                }

                // If no child matched, the generation is marked failed and an error item is
                // recorded. No text is emitted.
                if (i == len || lookMapElem == null) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Ancestor of: " + mapElem
                                   + " not found as child of iter context "
                                   + contextElem);
                    }

                    gcc._failed = true;
                    StatusItemImpl re = context._codeGen.getResults().addItem(ExecutionStatus.FATAL,
                                                                              234,
                                                                              mapElem.getResultErrorSide(),
                                                                              null);
                    re.addNode(mapElem);
                    return gcc;
                }

                choiceComparisonElem = lookMapElem;
                contextLoopAncestor = null;

                // Ok, we have a contextLoopAncestor, which was our best guess
                // for what to use before, make sure it is actually
                // the right one we want, if not try to find the right one
                len = inElemNode.getChildCount();
                for (i = 0; i < len; i++) {
                    lookMapElem = (MapElemNode) inElemNode.getChildAt(i);
                    if (lookMapElem.isAncestorOf(mapElem)) {
                        break;
                    }
                }
                if (i == len || lookMapElem == null) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Ancestor of: " + mapElem
                                   + " not found as child of iter context "
                                   + contextElem);
                    }
                    gcc._failed = true;
                    return gcc;
                }

                contextLoopAncestor = lookMapElem;

                // Invoke the choice context elem function, whenever we
                // encounter a choice, we need to emit the appropriate
                // code (if, or whatever)
                emitNvChoice(sb,
                             mapElem,
                             choiceComparisonElem,
                             contextElem,
                             context);

                // This records that emitNvChoice opened a construct, so emitNvChoiceEnd is called
                // after the reference is emitted.
                emittedIf = true;

            } // if choice group type and not appears in document

            gcc = emitMapElemRef(sb,
                                 expr,
                                 type,
                                 userFuncExpr,
                                 mapElem,
                                 contextLoopAncestor,
                                 contextElem,
                                 context,
                                 gcc);

            if (emittedIf) {
                emitNvChoiceEnd(sb,
                                mapElem,
                                choiceComparisonElem,
                                contextElem,
                                context);
            }

            return gcc;

        } // expr is ExprMapRefNode

        // A function we are calling or function argument

        // If the function implements UseIterCodeGen then we change to using the
        // Iteration code
        // generation mechanism for the function, rather than generating it
        // directly in line

        FuncNode funcNode = expr.getFunc();
        // Functions marked UseIterCodeGen go through the iteration generator. All others go
        // through _funcGen.
        if (funcNode instanceof UseIterCodeGen) {
            gcc = _iterFuncGen.generateText(sb,
                                            expr,
                                            type,
                                            userFuncExpr,
                                            context,
                                            gcc);
            return gcc;
        }

        return _funcGen.generateText(sb, expr, type, userFuncExpr, context, gcc);

    }

    /**
     * Emit the start of a type cast check
     */
    abstract public GenerateCallContext emitCastStart(ExprNode expr,
                                                      int type,
                                                      ExprNode userFuncExpr,
                                                      CodeGenContext context,
                                                      GenerateCallContext gcc);

    /**
     * Emit the contents of an empty
     */
    abstract protected void emitEmpty(StringBuffer sb, CodeGenContext context);

    /**
     * This must emit the end of the if statement and the else clause with a
     * throws
     */
    abstract public GenerateCallContext emitCastEnd(ExprNode expr,
                                                    int type,
                                                    ExprNode userFuncExpr,
                                                    CodeGenContext context,
                                                    GenerateCallContext gcc);

    abstract protected GenerateCallContext emitMapElemRef(StringBuffer sb,
                                                          ExprNode expr,
                                                          int type,
                                                          ExprNode userFuncExpr,
                                                          MapElemNode mapElem,
                                                          MapElemNode contextLoopAncestor,
                                                          CodeGenContextElem contextElem,
                                                          CodeGenContext context,
                                                          GenerateCallContext gcc);

    /**
     * Emit an empty (retrieve the value from the appropriate map) for this
     * element, which is being looked at on its output side.
     */
    abstract protected void emitMapElemRefEmptyOutput(StringBuffer sb,
                                                      MapElemNode mapElem,
                                                      CodeGenContext context);

    abstract protected void emitNvChoice(StringBuffer sb,
                                         MapElemNode mapElem,
                                         MapElemNode choiceComparisonElem,
                                         CodeGenContextElem contextElem,
                                         CodeGenContext context);

    abstract protected void emitNvChoiceEnd(StringBuffer sb,
                                            MapElemNode mapElem,
                                            MapElemNode choiceComparisonElem,
                                            CodeGenContextElem contextElem,
                                            CodeGenContext context);

    abstract protected void emitNvChoiceAny(StringBuffer sb,
                                            MapElemNode mapElem,
                                            CodeGenContextElem contextElem,
                                            CodeGenContext context);

    abstract protected void emitNvChoiceNormal(StringBuffer sb,
                                               MapElemNode mapElem,
                                               CodeGenContextElem contextElem,
                                               CodeGenContext context);

    @Override
    public GenerateCallContext getTextForMapElem(MapElemNode mapElemNode,
                                                 StringBuffer sb,
                                                 int type,
                                                 ExprNode userFuncExpr,
                                                 CodeGenContext context,
                                                 GenerateCallContext gcc,
                                                 int codeGenUseType)
    {
        // A temporary reference node of runtime type 231 is built. It points at and is enclosed by
        // the same element, so the normal generateText path can handle a bare map element.
        ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode) context.getRuntime().getType(NodeTypeNumbers.EXPR_MAP_ELEM_REF).createNode();
        exprMapElemRef.setCodeGenUseType(codeGenUseType);
        exprMapElemRef.setReferencedNode(mapElemNode);
        exprMapElemRef.setEnclosingNode(mapElemNode);
        return context.getCodeGenExpr().generateText(sb,
                                                     exprMapElemRef,
                                                     type,
                                                     userFuncExpr,
                                                     context,
                                                     gcc);
    }

    @Override
    public GenerateCallContext getPathForMapElem(MapElemNode mapElemNode,
                                                 StringBuffer sb,
                                                 ExprNode userFuncExpr,
                                                 CodeGenContext context,
                                                 GenerateCallContext gcc)
    {
        // This reference node is not given a use type or generated directly. It only carries the
        // referenced element to emitPath.
        ExprMapElemRefNode exprMapElemRef = new ExprMapElemRefNode();
        exprMapElemRef.setReferencedNode(mapElemNode);

        CodeGenContextElem contextElem = context.getContextElemForInput(mapElemNode);

        MapElemNode contextLoopAncestor = contextElem._inMapElem;

        // Passing 0x10000000, the generic object type, bypasses the missing-iteration check in
        // calculatePath.
        context.getCodeGenExpr().emitPath(sb,
                                          exprMapElemRef,
                                          0x10000000,
                                          userFuncExpr,
                                          context,
                                          contextElem,
                                          mapElemNode,
                                          contextLoopAncestor,
                                          gcc);
        return gcc;
    }

    /**
     * Calculate the path beginning with the input elem and ending with the
     * (optional) ancestor and process any fetch stuff - use seq index,
     * etc.
     */
    public String calculatePath(ExprMapElemRefNode exprMapElemRef,
                                int type,
                                ExprNode userFuncExpr,
                                CodeGenContext context,
                                CodeGenContextElem contextElem,
                                MapElemNode pathMapElem,
                                MapElemNode contextLoopAncestor)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("exprMapElemRef: contextElem: " + contextElem
                       + " contextAnc: " + contextLoopAncestor);
        }

        StringBuffer sb = new StringBuffer();

        // pathMapElem might be equal to contextLoopAncestor,
        // in which case no path string is needed
        if (pathMapElem != contextLoopAncestor) {

            int xpathOptions = 0;

            // The path from the loop ancestor to the element
            // contextLoopAncestor is the ancestor of pathMapElem
            TreePath treePath = pathMapElem.getTreePathToAncestor(contextLoopAncestor);

            // The iteration check is skipped for ancestor aggregates, for references with the
            // bypass bit, and for the generic object type.
            if (!exprMapElemRef.isAncestorAggregate()
                && (exprMapElemRef.getCodeGenUseType() & CG_BYPASS_MISSING_ITER_CHECK) == 0
                && ((type & 0x10000000) == 0)) {
                // For each part of the tree we are traversing make sure there
                // is a corresponding iter

                int len = treePath.getPathCount();
                for (int i = 0; i < len; i++) {
                    MapElemNode mapElem = (MapElemNode) treePath.getPathComponent(i);

                    // For each path component that needs an iteration, some enclosing context
                    // element used as input scope must lie under that component. Otherwise error
                    // item 222 is recorded, but the path is still built.
                    if (context.needsIter(mapElem)) {
                        // Walk until we find the iter (or until we hit the top)
                        CodeGenContextElem ce = context._currentElem;

                        // Does an iter exist at this level
                        boolean found = false;
                        while (ce != null) {
                            if (ce._inMapElem != null && ce._useAsInputScope) {
                                if (mapElem.isAncestorOf(ce._inMapElem)) {
                                    found = true;
                                    break;
                                }
                            }
                            ce = ce._enclosingContextElem;
                        }

                        if (!found) {
                            // There must not have been an iter for the
                            // childMapElem
                            // Emit an error
                            StatusItemImpl re = context._codeGen.getResults().addItem(IStatus.ERROR,
                                                                                      222,
                                                                                      1,
                                                                                      null);
                            ExprHolderNode encHolder = exprMapElemRef.getEnclosingNode();
                            re.setText("Expression: "
                                       + encHolder.getExprDisplayNames()[exprMapElemRef.getEnclosingNodeTree()]);
                            re.addNode(104, mapElem);
                            re.addNode(101, encHolder);
                        }
                    }
                }

            }

            // Simple single directly repeatable element aggregates dont use
            // occurs indexes
            boolean forCount = (exprMapElemRef.getCodeGenUseType() & CG_FOR_COUNT) == CG_FOR_COUNT;
            // For a count over an element without same-named siblings, xpathOptions is 2. This
            // means no occurrence indexes are used.
            if (forCount && !exprMapElemRef.getMapElem().hasMultipleWithSameName()) {
                xpathOptions = 2;
            }

            // For an invisible loop ancestor, the first path component is dropped from the tree
            // path. For counts, it is matched by a name predicate instead when that component is
            // visible.
            if (!contextLoopAncestor.isVisible()) {
                if (forCount) {
                    xpathOptions |= 4;
                }

                // Trim off the first element in the path, we will manually
                // special-case it
                BaseNode[] objPath = treePath.getPath();

                // If this is the only element, skip building a path
                if (objPath.length == 1) {
                    treePath = null;
                } else {
                    // This builds a path from the remaining components, starting at offset 1.
                    treePath = new TreePath(objPath, objPath.length, 1);
                }

                if (forCount) {
                    // Hack this in manually
                    // TODO This is only right if they are counting
                    // the element in the iteration. When they are counting
                    // the max then we need to do something else.
                    if (objPath[0].isVisible()) {
                        sb.append("[fn:name() = '");
                        sb.append(objPath[0].getLocalName());
                        sb.append("']");
                    }
                }

            }

            if (treePath != null) {

                String path = context._codeGen.getVisibleXpathToAncestor(pathMapElem,
                                                                         treePath,
                                                                         xpathOptions);

                if (_log.isDebugEnabled()) {
                    _log.debug("exprMapElemRef:  emitting: " + path);
                }

                sb.append(path);
            }
        } // if required to emit the path

        return sb.toString();

    }

    @Override
    public GenerateCallContext generateTextFinish(StringBuffer sb,
                                                  ExprNode exprNode,
                                                  int type,
                                                  ExprNode userFuncExpr,
                                                  CodeGenContext context,
                                                  GenerateCallContext gcc)
    {
        FuncNode funcNode = exprNode.getFunc();
        // The finish step exists only for UseIterCodeGen functions. For others, gcc is returned
        // unchanged.
        if (funcNode instanceof UseIterCodeGen) {
            gcc = _iterFuncGen.generateTextFinish(sb,
                                                  exprNode,
                                                  type,
                                                  userFuncExpr,
                                                  context,
                                                  gcc);
        }
        return gcc;
    }

    /**
     * An internal interface method used by getElemName
     */
    @Override
    public void emitElemNameText(StringBuffer sb,
                                 ExprNode exprNode,
                                 ExprNode userFuncExpr,
                                 CodeGenContext context,
                                 GenerateCallContext gcc)
    {

        ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

        // Note the assumption here is that this is something that returns a
        // string
        generateText(sb, childNode, 2, userFuncExpr, context, gcc);
    }

    @Override
    public void emitRecursiveCall(IterNode iterNode,
                                  ExprNode exprNode,
                                  ExprNode userFuncExpr,
                                  CodeGenContext context,
                                  GenerateCallContext gcc)
    {
        ((CodeGenGenFuncIterImpl) _iterFuncGen).emitRecursiveCall(iterNode,
                                                                  exprNode,
                                                                  userFuncExpr,
                                                                  context,
                                                                  gcc);
    }

}
