/*
 * Adds a third argument, Else, to the IfThen function. IfThenNode.execute checks for a count of
 * three arguments and evaluates this one when the condition is false.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

/**
 * IfThen with an additional "Else" argument
 */
public class IfThenElseNode extends IfThenNode
{
    private static final Log _log = LoggerSupport.makeLogger();

    public IfThenElseNode()
    {
        this(null);
    }

    public IfThenElseNode(BaseTypeNode parent)
    {
        super(parent);

        setName("IfThenElse");
        setHelpId("func_ifthenelse");

        // It is created after the superclass's Condition and Then arguments, so it is argument
        // index 2.
        FuncArgNode.createArg(this,
                "Else",
                104);
    }
   
}
