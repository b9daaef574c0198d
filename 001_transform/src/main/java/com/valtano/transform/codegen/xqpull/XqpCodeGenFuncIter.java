/*
 * Builds the step chain of the XQuery pull runtime for an iteration function in a mapping
 * expression. For a sequence iteration, emitIterNode calls emitLoopIn, which adds a Clone step and
 * a Child step on a new loop stream, then wraps them in a For step that writes to a second new
 * stream. It records the dependency and kicker bits on the runtime context and stores the For call
 * context as the current context element's _gcc. Each emit method takes a GenerateCallContext and
 * returns the one the caller must pass on. Each new step is built over the previous context's
 * _code, so dropping a returned context loses the steps added before it.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenFuncIterImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.xquery.XQueryCodeGenContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterFlatToHierarchyNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterRecursiveNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.func.functions.IterSortKeyNode;
import com.valtano.transform.func.functions.IterVariableNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.xqpull.Child;
import com.valtano.transform.runtime.xqpull.Clone;
import com.valtano.transform.runtime.xqpull.For;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import org.eclipse.core.runtime.IStatus;

public class XqpCodeGenFuncIter extends CodeGenGenFuncIterImpl
{
    private static final Log _log = LoggerSupport.makeLogger();
    /**
     * Kept apart from _log under the runtime Trace logger name. When its debug level is on,
     * fn:trace calls are written into the generated query text.
     */
    private static final Log _logTrace = LoggerSupport.makeLogger("com.valtano.transform.runtime.Trace");

    /**
     * The expression generator goes to the superclass as _exprGen, which getGenFunc and
     * emitIterSortKeyNode use.
     */
    public XqpCodeGenFuncIter(XqpCodeGenExpr exprGen)
    {
        super(exprGen);
    }

    public CodeGenGenExpr getGenFunc()
    {
        return _exprGen.getGenFunc();
    }

    /**
     * Returns this instance, since this object is itself the iteration generator.
     */
    public CodeGenGenExpr getGenFuncIter()
    {
        return this;
    }

    /**
     * Assumes the expression's function is an IterNode and the call context is an
     * XqpGenerateCallContext; the casts throw otherwise. Every path that returns normally gives
     * back the call context it received.
     */
    public GenerateCallContext generateTextFinish(StringBuffer sb,
                                                  ExprNode exprNode,
                                                  int type,
                                                  ExprNode userFuncExpr,
                                                  CodeGenContext context,
                                                  GenerateCallContext gcc)
    {
        IterNode iterNode = (IterNode)exprNode.getFunc();
        XqpGenerateCallContext xgcc = (XqpGenerateCallContext)gcc;

        if (_log.isDebugEnabled()) {
            _log.debug("getXQueryTextFinish: " + this);
        }

        if (iterNode instanceof IterSeqNode) {
            // Pop back to the for loop
            XqpGenerateCallContext xgccEnclosing = (XqpGenerateCallContext)context.getCurrentContextElem()._gcc;
            XqpGenerateCallContext parent = (XqpGenerateCallContext)xgccEnclosing._parent;
            while (parent != null && !(parent.getCode() instanceof For)) {
                parent = (XqpGenerateCallContext)parent._parent;
            }
            return xgcc;
        }
        else if (iterNode instanceof IterFlatToHierarchyNode) {
            Util.implementmeDie();
        }
        else if (iterNode instanceof IterFixedNode) {
            Util.implementmeDie();
        }

        return xgcc;
    }

    protected GenerateCallContext emitIterVariableNode(StringBuffer sb,
                                                       ExprNode exprNode,
                                                       int type,
                                                       ExprNode userFuncExpr,
                                                       CodeGenContextElem ce,
                                                       CodeGenContext context,
                                                       GenerateCallContext gcc)
    {
        IterVariableNode node = (IterVariableNode)exprNode.getFunc();

        Util.implementmeDie();
        ExprNode argExpr = (ExprNode)exprNode.getArgValue(node.getArgConst(), userFuncExpr);

        // Only an argument expression with at least one argument of its own is checked. If that
        // first argument is not a ConstNode, error 1204 is recorded against the argument's
        // enclosing node and nothing is emitted.
        if (argExpr.getArgCount(userFuncExpr) > 0) {
            argExpr = (ExprNode)argExpr.getArgValue(0, userFuncExpr);
            if (argExpr.getFunc() instanceof ConstNode) {
                Util.implementmeDie();
            }
            else {
                StatusItemImpl re =
                        context.getResults().addItem(IStatus.ERROR, 1204);
                re.addNode(argExpr.getEnclosingNode());
            }
        }

        return gcc;
    }

    protected GenerateCallContext emitIterIndexNode(StringBuffer sb,
                                                    ExprNode exprNode,
                                                    int type,
                                                    ExprNode userFuncExpr,
                                                    CodeGenContextElem ce,
                                                    CodeGenContext context,
                                                    GenerateCallContext gcc)
    {
        IterIndexNode iterFuncNode = (IterIndexNode)exprNode.getFunc();

        // Index type 1 (the loop output index) records error 19 with an explanatory text instead
        // of emitting steps. Any value other than 0 and 1 goes to Util.impossible.
        switch (iterFuncNode.getIndexType()) {
        case 0: {
            Util.implementmeDie();
            break;
        }

        case 1: {
            StatusItemInternal si = context.getResults().addItem(IStatus.ERROR, 19);

            si.setText("Getting the loop output index is not yet supported.");
            break;
        }

        default:
            Util.impossible("Invalid index type: " + iterFuncNode);
        }

        return gcc;
    }

    protected GenerateCallContext emitIterSortKeyNode(StringBuffer sb,
                                                      ExprNode exprNode,
                                                      int type,
                                                      ExprNode userFuncExpr,
                                                      CodeGenContext context,
                                                      GenerateCallContext gcc)
    {
        // The first arg to the sortkey is the child expr
        ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

        // A sort key with no child expression adds nothing and leaves the call context as it was.
        if (childNode == null) {
            return gcc;
        }

        // The child expression is generated first, and its returned context is threaded on so that
        // later steps chain after it.
        gcc = _exprGen.generateText(sb, childNode, 268435456, userFuncExpr, context, gcc);
        IterSortKeyNode sortKeyNode = (IterSortKeyNode)exprNode.getFunc();
        Util.implementmeDie();

        // The order modifier follows the key expression, as XQuery's order-by syntax requires;
        // ascending is the default, so nothing is written for it.
        if (sortKeyNode.isAscending() == false) {
            sb.append(" descending");
        }

        return gcc;
    }

    protected GenerateCallContext emitIterFilterSingleIndexNode(StringBuffer sb,
                                                                ExprNode exprNode,
                                                                int type,
                                                                ExprNode userFuncExpr,
                                                                CodeGenContext context,
                                                                GenerateCallContext gcc)
    {
        Util.implementmeDie();
        return gcc;
    }

    protected GenerateCallContext emitIterFilterIsValidNode(StringBuffer sb,
                                                            ExprNode exprNode,
                                                            int type,
                                                            ExprNode userFuncExpr,
                                                            CodeGenContext context,
                                                            GenerateCallContext gcc)
    {
        Util.implementmeDie();
        return gcc;
    }

    // This is a loop node
    protected GenerateCallContext emitIterNode(StringBuffer sb,
                                               ExprNode exprNode,
                                               int type,
                                               ExprNode userFuncExpr,
                                               CodeGenContext context,
                                               GenerateCallContext gcc)
    {
        IterNode iterNode = (IterNode)exprNode.getFunc();

        if (iterNode instanceof IterFixedNode) {
            Util.implementmeDie();
            return gcc;
        }

        XqpGenerateCallContext xgcc = (XqpGenerateCallContext)gcc;
        XqpRuntimeContext rcc = (XqpRuntimeContext)context;

        MapElemNode inputMapElem = iterNode.getMapElem(exprNode, userFuncExpr);

        // With no input map element there is nothing to iterate, so no steps are added.
        if (inputMapElem == null) {
            return gcc;
        }

        CodeGenContextElem parentContextElem =
            context.getParentContextElem(exprNode, userFuncExpr, iterNode);

        // This flag is set on the current context element before any branch on the iteration kind,
        // so every kind that gets this far marks the index variable as used.
        context.getCurrentContextElem()._usesIndexVariable = true;

        iterNode.setOuterIfEmitted(false);

        if (parentContextElem != null) {
            // A top-level loop has no parent context element, so ancestor setup is skipped for it.
            parentContextElem.setupAncestor(iterNode, inputMapElem);
        }

        if (iterNode instanceof IterSeqNode) {
            if (inputMapElem == null) {
                return gcc;
            }

            xgcc = (XqpGenerateCallContext)emitLoopIn(sb, parentContextElem, inputMapElem,
                                                      exprNode, userFuncExpr, context, xgcc);

            // Save this because the context is replaced with the 'for' below
            short inputStream = xgcc._outputStream;

            // For example, if emitLoopIn left its output on stream 7 and newStream gives 8, then 8
            // gets 7 as its dependency and 8 is marked in _kickers. The For step reads 7 and
            // writes 8.
            short newStream = rcc.newStream();
            rcc._dependencies.set(newStream, xgcc._outputStream);
            rcc._kickers.set(newStream);

            // The new context's parent is the one returned by emitLoopIn, and the For step is
            // built over that context's code, so Clone, Child and For form one chain.
            xgcc = new XqpGenerateCallContext(rcc,
                                              xgcc,
                                              new For(newStream, xgcc._outputStream, xgcc._code),
                                              newStream);

            xgcc._inputStream = inputStream;

            // Stored so that later generation within this context element, such as
            // generateTextFinish, finds the For context through getCurrentContextElem()._gcc.
            context.getCurrentContextElem()._gcc = xgcc;

            emitXQueryEndOfStart(sb,
                                 inputMapElem,
                                 parentContextElem,
                                 iterNode,
                                 exprNode,
                                 userFuncExpr,
                                 context,
                                 xgcc);
            return xgcc;
        }
        else if (iterNode instanceof IterRecursiveNode) {
            Util.implementmeDie();
            return gcc;
        }
        else if (iterNode instanceof IterFlatToHierarchyNode) {
            Util.implementmeDie();
            return gcc;
        }
        else {
            // Any IterNode subclass not handled above ends here and gets null instead of a call
            // context.
            Util.impossible("Unknown type of iter func: " + exprNode.getFunc());
            return null;
        }
    }

    protected GenerateCallContext emitLoopIn(StringBuffer sb,
                                             CodeGenContextElem parentContextElem,
                                             MapElemNode inputMapElem,
                                             ExprNode exprNode,
                                             ExprNode userFuncExpr,
                                             CodeGenContext context,
                                             GenerateCallContext gcc)
    {
        XqpGenerateCallContext xgcc = (XqpGenerateCallContext)gcc;
        XqpRuntimeContext rcc = (XqpRuntimeContext)context;

        getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context);

        // Inside a nested loop, the source stream is the parent context element's output, not the
        // stream of the context passed in.
        XqpGenerateCallContext enclosingXgcc = xgcc;

        if (parentContextElem != null) {
            enclosingXgcc = (XqpGenerateCallContext)parentContextElem._gcc;
        }

        // The Child step reads a copy of the enclosing stream, as a value does: it leaves only
        // the loop's elements on its stream, and the elements after the loop read the enclosing one
        short loopStream = rcc.newStream();
        // For example, with the enclosing output on stream 3 and a new stream 7, stream 7 depends
        // on 3. Clone copies 3 to 7, and Child then works on 7, so stream 3 is left as it was.
        rcc._dependencies.set(loopStream, enclosingXgcc._outputStream);
        xgcc = new XqpGenerateCallContext(rcc, xgcc,
                new Clone(enclosingXgcc._outputStream, loopStream, xgcc._code), loopStream);
        // Both steps write to loopStream, so the returned context's _outputStream is the loop
        // stream that emitIterNode feeds into its For step. The Child step selects the input map
        // element by its generated element name.
        xgcc =
                new XqpGenerateCallContext(rcc,
                                           xgcc,
                                           new Child(loopStream,
                                                     context._codeGen.getElemName(inputMapElem),
                                                     (short)1,
                                                     xgcc._code),
                                           loopStream);
        return xgcc;
    }

    /**
     * Writes text only when the trace logger's debug level is on. The fn:trace call on the current
     * loop variable, labelled with the iteration's short name, is followed by an empty then and
     * else and a comma. It thus becomes the first item of a comma-separated sequence ahead of the
     * loop body.
     */
    protected void emitXQueryEndOfStart(StringBuffer sb, MapElemNode inputMapElem,
                                        CodeGenContextElem parentContextElem,
                                        IterNode iterNode, ExprNode nodeExpr,
                                        ExprNode userFuncExpr, CodeGenContext context,
                                        GenerateCallContext gcc)
    {
        if (_logTrace.isDebugEnabled()) {
            sb.append("if (fn:trace(");
            sb.append(context.getCurrentLoopVariable());
            sb.append(", 'loop (");
            sb.append(iterNode.getShortName());
            sb.append(") ");
            sb.append(context.getCurrentLoopVariable());
            sb.append(": ')) ");
            XQueryCodeGenContext.emitEmptyThenAndElse(sb);
            sb.append(",");
        }
    }

    public void emitRecursiveCall(IterNode iterNode, ExprNode nodeExpr, ExprNode userFuncExpr,
                                  CodeGenContext context, GenerateCallContext gcc)
    {
    }

    protected GenerateCallContext maybeEmitOutputIndexUpdate(StringBuffer sb, ExprNode exprNode,
                                                             ExprNode userFuncExpr,
                                                             CodeGenContext context,
                                                             GenerateCallContext gcc)
    {
        return null;
    }

}
