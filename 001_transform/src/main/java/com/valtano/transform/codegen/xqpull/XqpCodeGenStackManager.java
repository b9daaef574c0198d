/*
 * Writes the XQuery text for nested loops. Each pushed context element gets a uniquely named local
 * function declaration, and a call to it is appended to the enclosing element's buffer. Declared
 * parameters and call arguments both come from one walk in getArgList, so their positions match.
 * The order is: level variable, direct loop variable, top variable, an optional outer loop
 * variable, then a loop variable and index pair for each enclosing element, outward. push must
 * precede pop for the same element, because pop closes the buffer that push created. _funcNames is
 * shared across all pushes on one manager.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenContextStackManager;
import com.valtano.transform.codegen.xquery.XQueryCodeGenContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XqpCodeGenStackManager extends CodeGenBaseNodeImpl implements
        CodeGenContextStackManager
{
    /**
     * Used as a set of the function names already issued; each key maps to itself.
     */
    protected Map         _funcNames;
    public static final String OUTER_SUFFIX = "__outer";

    /**
     * Bit flags combined with |. MAKE_FOR_CALL gives call arguments, while its absence gives
     * declared parameters. MAKE_FOR_TRACE gives fn:trace lines, and MAKE_FOR_INNER_CALL adds the
     * outer loop variable.
     */
    protected static final int MAKE_FOR_CALL       = 0x0001;
    protected static final int MAKE_FOR_FUNC       = 0x0002;
    protected static final int MAKE_FOR_TRACE      = 0x0004;
    protected static final int MAKE_FOR_INNER_CALL      = 0x0008;

    public XqpCodeGenStackManager(BaseTypeNode type)
    {
        super(type);
        _nodeType = "XqpStackManager";
        _funcNames = new HashMap();
    }

    /**
     * Arguments are computed for the called element but appended to the calling element's buffer.
     */
    public static void insertCall(CodeGenContext context,
                                  CodeGenContextElem calledContextElem,
                                  CodeGenContextElem callingContextElem)
    {
        StringBuffer args = makeArgs(context, calledContextElem, callingContextElem, MAKE_FOR_CALL);
        insertCall(context, calledContextElem, callingContextElem, args.toString());
    }

    public static void insertCall(CodeGenContext context,
                                  CodeGenContextElem calledContextElem,
                                  CodeGenContextElem callingContextElem,
                                  String args)
    {
        insertCall(context, calledContextElem._funcName, callingContextElem, args);
    }

    /**
     * An inner call has the same element as callee and caller and targets _innerFuncName. The
     * inner flag adds the outer loop variable, matching the parameters from createInnerFunction.
     */
    public static void insertCallInner(CodeGenContext context,
                                       CodeGenContextElem callingContextElem)
    {
        StringBuffer args = makeArgs(context, callingContextElem, callingContextElem,
                                     MAKE_FOR_CALL|MAKE_FOR_INNER_CALL);
        insertCall(context, callingContextElem._innerFuncName, callingContextElem, args.toString());
    }

    public static void insertCall(CodeGenContext context,
                                  String calledFuncName,
                                  CodeGenContextElem callingContextElem,
                                  String args)
    {
        // An outermost element has no enclosing element to call from, so nothing is appended.
        if (callingContextElem == null) {
            return;
        }

        // Appends a line of the form local:name(args).
        StringBuffer sb = callingContextElem._sb;
        sb.append("local:");
        sb.append(calledFuncName);
        sb.append(args);
        sb.append("\n");
    }

    public static String makeOuterLoopVariable(String loopVariable)
    {
        // For example, "$x" becomes "$x__outer".
        return loopVariable + OUTER_SUFFIX;
    }

    protected static List getArgList(CodeGenContext context,
                                     CodeGenContextElem contextElem,
                                     CodeGenContextElem callingContextElem,
                                     int argType)
    {
        List args = new ArrayList();

        if (contextElem._levelVariable != null) {
            // A call passes the literal level 1, while a declaration names the level variable.
            if ((argType & MAKE_FOR_CALL) != 0) {
                args.add("1");
            }
            else {
                args.add(contextElem._levelVariable);
            }
        }

        if (contextElem._directLoopVariable != null) {
            if ((argType & MAKE_FOR_CALL) != 0) {
                // A call passes the enclosing element's loop variable, extended below with an
                // XPath path when needed.
                String arg = contextElem._enclosingContextElem._loopVariable;

                // If the callee's parent is below the enclosing map element,
                // add the path from the enclosing element to it
                BaseNode parentOfCallee = contextElem._inMapElem.getParentBaseNode();

                // The path is added only when the callee's map parent differs from the enclosing
                // map element and lies below it.
                if (parentOfCallee != contextElem._enclosingContextElem._inMapElem
                    && contextElem._enclosingContextElem._inMapElem.isAncestorOf(parentOfCallee)) {
                    arg += context._codeGen.getVisibleXpathToAncestor(parentOfCallee,
                                                                      contextElem._enclosingContextElem._inMapElem,
                                                                      0);
                }

                args.add(arg);
            }
            else {
                args.add(contextElem._directLoopVariable);
            }
        }

        // The top variable is included in every form, with the same text.
        args.add(context.getTopVariable());

        if ((argType & MAKE_FOR_INNER_CALL) != 0) {
            args.add(makeOuterLoopVariable(contextElem._loopVariable));
        }

        contextElem = contextElem._enclosingContextElem;

        while (contextElem != null) {
            args.add(contextElem._loopVariable);
            String indexLoopVariable;

            // For a call from the calling context, add its index offset
            if ((contextElem == callingContextElem)
                    && ((argType & (MAKE_FOR_CALL | MAKE_FOR_INNER_CALL)) != 0)
                    && (contextElem._loopVariableIndexOffset != null)) {
                indexLoopVariable =
                        contextElem.getLoopVariableIndex() + " + "
                                + contextElem._loopVariableIndexOffset;
            }
            else {
                indexLoopVariable = contextElem.getLoopVariableIndex();
            }
            args.add(indexLoopVariable);
            contextElem = contextElem._enclosingContextElem;
        }

        return args;
    }

    protected static StringBuffer makeArgs(CodeGenContext context,
                                           CodeGenContextElem contextElem,
                                           CodeGenContextElem callingContextElem,
                                           int argType)
    {
        List argList = getArgList(context, contextElem, callingContextElem, argType);

        StringBuffer args = new StringBuffer();
        int len = argList.size();

        // The trace form writes one fn:trace line per argument, with its position and text, and no
        // parentheses. It is meant for the start of a function body.
        if ((argType & MAKE_FOR_TRACE) != 0) {
            for (int i = 0; i < len; i++) {
                args.append("  if (fn:trace(");
                args.append(argList.get(i));
                args.append(", '  arg #");
                args.append(i);
                args.append(" ");
                args.append(argList.get(i));
                args.append("')) ");
                XQueryCodeGenContext.emitEmptyThenAndElse(args);
                args.append(",\n");
            }
            return args;
        }

        // For example, the arguments "a", "b" and "c" give "(a,b,c)". An empty list gives "()".
        args.append("(");

        for (int i = 0; i < len; i++) {
            if (i > 0) {
                args.append(",");
            }

            args.append(argList.get(i));
        }

        args.append(")");
        return args;
    }

    public StringBuffer createInnerFunction(CodeGenContext context,
            CodeGenContextElem contextElem,
            String funcName)
    {
        // Declares with MAKE_FOR_INNER_CALL so the parameter list includes the outer loop variable
        // that insertCallInner passes.
        return createFunction(context, contextElem, funcName, MAKE_FOR_INNER_CALL);
    }

    public StringBuffer createFunction(CodeGenContext context,
                                       CodeGenContextElem contextElem,
                                       String funcName,
                                       int type)
    {
        // A null calling element means no index offsets are added to the parameter names.
        StringBuffer args = makeArgs(context, contextElem, null, MAKE_FOR_FUNC | type);

        StringBuffer sb = new StringBuffer();
        // Opens the declaration only. The body is appended to the returned buffer later, and
        // createFunctionTrailer closes it.
        sb.append("\n\ndeclare function local:");
        sb.append(funcName);
        sb.append(args.toString());
        sb.append("\n{");

        if (_logTrace.isDebugEnabled()) {
            sb.append("if (fn:trace(()");
            sb.append(", 'enter " + funcName + "')) ");
            XQueryCodeGenContext.emitEmptyThenAndElse(sb);
            sb.append(",\n");

            sb.append(makeArgs(context, contextElem, null, MAKE_FOR_TRACE|type).toString());
        }

        return sb;
    }

    public void createFunctionTrailer(StringBuffer sb)
    {
        // Closes the body, followed by the semicolon that XQuery requires after a function
        // declaration in the prolog.
        sb.append("\n};\n");
    }

    public void push(CodeGenContext context, CodeGenContextElem contextElem)
    {
        // The function name needs to be made unique
        String funcName = contextElem._loopVariable.substring(1);
        int suffix = 0;
        String lookFuncName = funcName;

        while (_funcNames.get(lookFuncName) != null) {
            lookFuncName = funcName + "_" + (++suffix);
        }

        funcName = lookFuncName;
        _funcNames.put(funcName, funcName);
        contextElem._funcName = funcName;

        // The call is written into the enclosing element's buffer before this element's _sb is
        // replaced with its own declaration buffer.
        insertCall(context, contextElem, contextElem._enclosingContextElem);

        StringBuffer sb = createFunction(context, contextElem, funcName, 0);
        contextElem._sb = sb;
    }

    public void pop(CodeGenContext context, CodeGenContextElem contextElem)
    {
        StringBuffer sb = contextElem._sb;
        // Only the closing text is appended. The buffer stays on the context element, and pop does
        // not collect it anywhere.
        createFunctionTrailer(sb);
    }

    public void finish(CodeGenContext context)
    {
    }
}
