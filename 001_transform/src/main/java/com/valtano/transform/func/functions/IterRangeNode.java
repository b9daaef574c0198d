/*
 * Defines an index range loop, a variant of IterSeqNode that adds three arguments: a start index,
 * an end index and an end condition. Each position is recorded as its argument is created, so the
 * getters can find it in the argument list.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.utillog.Log;

public class IterRangeNode extends IterSeqNode
{

    private static final Log _log = LoggerSupport.makeLogger();

    public static final String ARG_START_INDEX = "Start Index";
    public static final String ARG_END_INDEX = "End Index";
    public static final String ARG_END_CONDITION = "End Condition";

    /**
     * Argument positions, filled in by addSubclassArgs.
     */
    protected int _argStartIndex;
    protected int _argEndIndex;
    protected int _argEndCondition;

    public IterRangeNode()
    {
        this(null);
    }

    public IterRangeNode(BaseTypeNode type)
    {
        super(type);
        setName("IndexRangeLoop");
        setHelpId("func_iterrange");
    }

    public int getArgStartIndex()
    {
        return _argStartIndex;
    }

    public int getArgEndIndex()
    {
        return _argEndIndex;
    }

    public int getArgEndCondition()
    {
        return _argEndCondition;
    }

    /**
     * argNum is the next free argument position. It is recorded for each argument and then
     * advanced, and the final position is returned. For example, entering with 1 gives start 1,
     * end 2, condition 3 and returns 4.
     */
    protected int addSubclassArgs(int argNum)
    {
        FuncArgNode
            .createArg(this, ARG_START_INDEX, 12, false, true);
        _argStartIndex = argNum++;

        FuncArgNode
            .createArg(this, ARG_END_INDEX, 12, false, true);
        _argEndIndex = argNum++;

        FuncArgNode.createArg(this, ARG_END_CONDITION, 1, false,
                              true);
        _argEndCondition = argNum++;
        return argNum;
    }
}
