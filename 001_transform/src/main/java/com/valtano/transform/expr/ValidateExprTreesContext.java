package com.valtano.transform.expr;

import com.valtano.transform.runtime.ExecutionStatusInternal;

/**
 * What a pass that validates the expression trees of a struct's or map's elements carries along.
 */
public class ValidateExprTreesContext
{
    // Where the problems found are reported
    public ExecutionStatusInternal _results;

    /**
     * Validation options passed to each expression's validateTree; for maps 1 marks the input side
     * and 2 the output side, 0x100000 marks the elements whose expressions are validated as used.
     */
    public int                     _userData;

    /**
     * Both fields start unset (null results, no options), so the caller fills them in before the
     * pass.
     */
    public ValidateExprTreesContext()
    {
    }
}
