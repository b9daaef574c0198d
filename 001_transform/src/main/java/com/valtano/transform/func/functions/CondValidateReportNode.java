/*
 * Extends ValidateReportNode by putting a "Condition" argument before the inherited arguments.
 * getDataArgNumber returns 1, the position right after that condition.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

public class CondValidateReportNode extends ValidateReportNode
{
    @SuppressWarnings("unused")
    private static final Log   _log = LoggerSupport.makeLogger();

    /** Help for the CondValidateReport function */
    public static final String HELP_CONTEXT = "func_condvalidatereport"; //$NON-NLS-1$

    public CondValidateReportNode()
    {
        this(null);
    }

    public CondValidateReportNode(BaseTypeNode parent)
    {
        super(parent);
        this.setName("CondValidateReport");
        setHelpId(HELP_CONTEXT);
        setReturnType(1);
    }

    public void addArgs()
    {
        // The condition is created before super.addArgs, so it takes index 0 and the inherited
        // arguments start at 1.
        FuncArgNode.createArg(this, "Condition", 1);
        super.addArgs();
    }

    public int getDataArgNumber()
    {
        return 1;
    }
}
