/*
 * A Constant variant named ConstantIfBlank. It adds one "Input Value" argument to ConstNode and
 * replaces the return type that ConstNode's constructor set.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

public class ConstIfBlankNode extends ConstNode
{
    @SuppressWarnings("unused")
    private static final Log    _log = LoggerSupport.makeLogger();

    /** Help for the Const function that returns a value if the input is blank*/
    public static final String HELP_CONTEXT_IF_BLANK = "func_constifblank";

    public ConstIfBlankNode()
    {
        this(null);
    }

    public ConstIfBlankNode(BaseTypeNode parent)
    {
        super(parent);
        this.setName("ConstantIfBlank");
        setHelpId(HELP_CONTEXT_IF_BLANK);
        // Overrides the return type that ConstNode's constructor set through
        // setDataType(Types.STRING); _dataType itself stays Types.STRING.
        setReturnType(104);
        
        FuncArgNode.createArg(this, "Input Value", 104);
    }
}
