/*
 * Base for functions used by the runtime: static helpers encode booleans and integers as strings,
 * add gives an instance its context and registers it by name in the context's FunctionTable,
 * created on first use, and the function methods wrap the instance in a unary or binary iterator.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

/** A (potentially user defined) function.
 */
public abstract class Function {

    static public final String trueV = "true";
    /**
     * boolValue(false) gives this empty string rather than a word.
     */
    static public final String falseV = "";

    // Integer values are represented as strings preceded by a space.

    public XqpRuntimeContext _context;

    /**
     * Null gives 0 and one leading space is stripped, so intValue(42) gives " 42" and toInt reads
     * 42 back; an empty string makes substring throw.
     */
    public static final int toInt(String x) {
        return x == null ? 0
                : x.substring(0, 1).equals(" ") ? Integer.parseInt(x
                        .substring(1)) : Integer.parseInt(x);
    }

    public static final String boolValue(boolean b) {
        return b ? trueV : falseV;
    }

    public static final String intValue(int n) {
        return " " + String.valueOf(n);
    }

    public static final void add(XqpRuntimeContext context, String fnc,
            Function f) {
        f._context = context;
        if (context._functions == null) {
            context._functions = new FunctionTable(context);
        }
        context._functions.insert(fnc, f);
    }

    /** Create an Iterator for this function
     */
    Iterator function(short stream, short kicker, short left, short right,
            Iterator input) {
        // A negative kicker selects BinaryOpr, which takes no kicker; otherwise BinaryOperation
        // receives it.
        if (kicker < 0) {
            return new BinaryOpr(stream, left, right, this, input);
        }
        return new BinaryOperation(stream, left, right, kicker, this, input);
    }

    Iterator function(short stream, short operand, Iterator input) {
        return new UnaryOperation(stream, operand, this, input);
    }

    String internal(final String[] args) {
        return "";
    }

}
