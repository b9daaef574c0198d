package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenContextStackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Emits one XQuery function per context element. push reserves a unique name, writes the call into
 * the enclosing element's buffer and opens the function; pop closes it and appends it to the main
 * stream.
 */
public class XQueryCodeGenStackManager extends CodeGenBaseNodeImpl
    implements CodeGenContextStackManager
{
    /**
     * Names already handed out by push, used as a set (key and value are the same string). It is
     * never cleared, so names stay unique for the life of this manager.
     */
    protected Map _funcNames;

    public static final String OUTER_SUFFIX = "__outer";

    /**
     * Bit flags for argType that can be OR'ed, e.g. MAKE_FOR_CALL | MAKE_FOR_INNER_CALL.
     */
    protected static final int MAKE_FOR_CALL = 1;

    protected static final int MAKE_FOR_FUNC = 1 << 1;

    protected static final int MAKE_FOR_TRACE = 1 << 2;

    protected static final int MAKE_FOR_INNER_CALL = 1 << 3;

    public XQueryCodeGenStackManager(BaseTypeNode typeNode)
    {
        super(typeNode);
        _nodeType = "XQueryStackManager";
        _funcNames = new HashMap();
    }

    public static void insertCall(CodeGenContext context,
                                  CodeGenContextElem calledContextElem,
                                  CodeGenContextElem callingContextElem)
    {
        // A call passes actual values: the level becomes the literal 1 and the loop variable is
        // taken from the enclosing element.
        StringBuffer args = makeArgs(context, calledContextElem, callingContextElem, MAKE_FOR_CALL);
        insertCall(context, calledContextElem, callingContextElem, args.toString());
    }

    public static void insertCall(CodeGenContext context,
                                  CodeGenContextElem calledContextElem,
                                  CodeGenContextElem callingContextElem,
                                  String args)
    {
        insertCall(context, calledContextElem._funcName,
                   callingContextElem, args);
    }

    public static void insertCallInner(CodeGenContext context,
                                       CodeGenContextElem callingContextElem)
    {
        // The inner function is called from inside the element's own function, so the element is
        // both callee and caller. The inner-call flag adds the "__outer" copy of its loop
        // variable, matching createInnerFunction.
        StringBuffer args = makeArgs(context, callingContextElem, callingContextElem,
                                     MAKE_FOR_CALL | MAKE_FOR_INNER_CALL);
        insertCall(context, callingContextElem._innerFuncName,
                   callingContextElem, args.toString());
    }

    public static void insertCall(CodeGenContext context, String calledFuncName,
                                  CodeGenContextElem callingContextElem,
                                  String args)
    {
        // With no calling element nothing is emitted.
        if (callingContextElem != null)
        {
            StringBuffer sb = callingContextElem._sb;
            sb.append("local:");
            sb.append(calledFuncName);
            sb.append(args);
            sb.append("\n");
        }
    }

    /**
     * Make the outer variable for the name of the loop variable that
     * is passed to a lowermost function.
     *
     * @param loopVariable the variable itself in $xxx form
     *
     * @return the variable to use for the outer loop
     */
    public static String makeOuterLoopVariable(String loopVariable)
    {
        // Example: "$item" gives "$item__outer".
        return loopVariable + OUTER_SUFFIX;
    }

    // Used for function definition, calls, and trace statements
    // the other stuff that is in the parameter list must be included,
    // such as the parameters for the enclosing functions' loop variables
    // and indexes
    protected static List getArgList(CodeGenContext context,
                                     CodeGenContextElem contextElem,
                                     CodeGenContextElem callingContextElem,
                                     int argType)
    {
        // XQuery binds arguments by position, so definitions and calls must build this list in the
        // same order. The order is: level, direct loop variable, top variable, outer loop variable
        // (inner only), then a loop variable and index pair per enclosing element, nearest first.
        List args = new ArrayList();
        // The level and loop variable for this map elem are included
        // in the loop variables of this map element
        if (contextElem._levelVariable != null)
        {
            if ((argType & MAKE_FOR_CALL) != 0)
            {
                args.add("1");
            }
            else
            {
                args.add(contextElem._levelVariable);
            }
        }

        if (contextElem._directLoopVariable != null)
        {
            if ((argType & MAKE_FOR_CALL) != 0)
            {
                String arg = contextElem._enclosingContextElem._loopVariable;
                // If this is an n-level element pass the previous loop variable
                // modified to get up to that level
                BaseNode parentOfCallee = contextElem._inMapElem.getParentBaseNode();
                // This applies only when the callee's map parent lies strictly below the enclosing
                // element's map node. The path from getVisibleXpathToAncestor is then appended to
                // the enclosing loop variable.
                if ((parentOfCallee != contextElem._enclosingContextElem._inMapElem)
                    && contextElem._enclosingContextElem._inMapElem
                        .isAncestorOf(parentOfCallee))
                {
                    String xpath = context._codeGen.getVisibleXpathToAncestor(
                                                                              parentOfCallee,
                                                                              contextElem._enclosingContextElem._inMapElem,
                                                                              0);
                    arg += xpath;
                }
                args.add(arg);
            }
            else
            {
                args.add(contextElem._directLoopVariable);
            }
        }

        args.add(context.getTopVariable());

        if ((argType & MAKE_FOR_INNER_CALL) != 0)
        {
            args.add(makeOuterLoopVariable(contextElem._loopVariable));
        }

        for (contextElem = contextElem._enclosingContextElem; contextElem != null;
             contextElem = contextElem._enclosingContextElem)
        {
            args.add(contextElem._loopVariable);

            String indexLoopVariable;
            // The index offset is added only at the caller's own level and only for calls;
            // definitions keep the plain index name. Example: index "$i" with offset "1" gives "$i
            // + 1".
            if ((contextElem == callingContextElem)
                && ((argType & (MAKE_FOR_CALL | MAKE_FOR_INNER_CALL)) != 0)
                && (contextElem._loopVariableIndexOffset != null))
            {
                indexLoopVariable = contextElem.getLoopVariableIndex() + " + "
                                    + contextElem._loopVariableIndexOffset; //$NON-NLS-1$
            }
            else
            {
                indexLoopVariable = contextElem.getLoopVariableIndex();
            }
            args.add(indexLoopVariable);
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
        // Trace mode builds no parameter list. Each argument becomes its own fn:trace statement
        // ending in ",", for use at the start of a function body.
        if ((argType & MAKE_FOR_TRACE) != 0)
        {
            for (int i = 0; i < len; i++)
            {
                args.append("  if (fn:trace("); //$NON-NLS-1$
                args.append(argList.get(i));
                args.append(", '  arg #" + i + " " + argList.get(i) + "')) "); //$NON-NLS-1$ //$NON-NLS-2$
                XQueryCodeGenContext.emitEmptyThenAndElse(args);
                args.append(",\n"); //$NON-NLS-1$
            }
            return args;
        }

        // Example: ["1", "$top", "$a", "$i"] gives "(1,$top,$a,$i)".
        args.append("("); //$NON-NLS-1$
        for (int i = 0; i < len; i++)
        {
            if (i > 0)
            {
                args.append(",");
            }
            args.append(argList.get(i));
        }
        args.append(")"); //$NON-NLS-1$

        return args;
    }

    /**
     * Create a function header for a function that contains inner elements.
     *
     * @return the string buffer to insert the body into
     */
    public StringBuffer createInnerFunction(CodeGenContext context,
                                            CodeGenContextElem contextElem,
                                            String funcName)
    {
        return createFunction(context, contextElem, funcName, MAKE_FOR_INNER_CALL);
    }

    public StringBuffer createFunction(CodeGenContext context,
                                       CodeGenContextElem contextElem,
                                       String funcName, int argType)
    {
        // With no calling element, no index offset reaches the declared parameters.
        StringBuffer args = makeArgs(context, contextElem, null, MAKE_FOR_FUNC | argType);

        StringBuffer sb = new StringBuffer();

        // The element's description goes into an XQuery comment ahead of the declaration.
        sb.append("\n\n(: " + contextElem.toString() + " :)"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("\ndeclare function local:"); //$NON-NLS-1$
        sb.append(funcName);
        sb.append(args.toString());
        sb.append("\n{"); //$NON-NLS-1$

        // Tracing depends on debug logging at generation time. Each trace statement ends in ",",
        // so the body that follows continues the sequence.
        if (_logTrace.isDebugEnabled())
        {
            sb.append("if (fn:trace(('')"); //$NON-NLS-1$
            sb.append(", 'enter " + funcName + "')) "); //$NON-NLS-1$ //$NON-NLS-2$
            XQueryCodeGenContext.emitEmptyThenAndElse(sb);
            sb.append(",\n"); //$NON-NLS-1$
            StringBuffer traceArgs = makeArgs(context, contextElem, null,
                                              MAKE_FOR_TRACE | argType);
            sb.append(traceArgs.toString());
        }
        return sb;
    }

    public void createFunctionTrailer(StringBuffer sb)
    {
        sb.append("\n};\n"); //$NON-NLS-1$
    }

    @Override
    public void push(CodeGenContext context, CodeGenContextElem contextElem)
    {
        // Start the string buffer for the context element - this is
        // only needed while the fragment for the element is being
        // constructed, "pop" will get the buffer and insert it into the
        // main stream

        String funcName = contextElem._loopVariable.substring(1);
        // The name is the loop variable without its first character; taken names get "_1", "_2",
        // ... e.g. "item", then "item_1".
        String lookFuncName = funcName;
        int suffix = 0;

        while (true)
        {
            Object obj = _funcNames.get(lookFuncName);
            if (obj == null)
            {
                // Found an unused name - put into map so we don't
                // use this name again
                funcName = lookFuncName;
                _funcNames.put(funcName, funcName);
                break;
            }
            ++suffix;
            lookFuncName = funcName + "_" + suffix;
        }

        contextElem._funcName = funcName;

        // _funcName must be set before this call, which writes into the enclosing element's
        // buffer; _sb is replaced only afterwards.
        insertCall(context, contextElem, contextElem._enclosingContextElem);

        // Start a new function for this element
        StringBuffer sb = createFunction(context, contextElem, funcName, 0);
        contextElem._sb = sb;
    }

    @Override
    public void pop(CodeGenContext context, CodeGenContextElem contextElem)
    {
        // Requires a prior push for this element. Nested elements pop first, so their functions
        // reach the main stream before the enclosing one.
        StringBuffer sb = contextElem._sb;
        createFunctionTrailer(sb);

        context.getMainSb().append(sb);
    }

    @Override
    public void finish(CodeGenContext context)
    {
    }
}
