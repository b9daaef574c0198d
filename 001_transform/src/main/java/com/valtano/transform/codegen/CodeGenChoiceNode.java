package com.valtano.transform.codegen;

/**
 * Code generation node of a choice: the first child whose condition holds is generated.
 */
public interface CodeGenChoiceNode
    extends CodeGenExprNode
{
    /**
     * True when the choice is emitted by itself rather than by its parent.
     */
    public boolean isAutoEmit();

    /**
     * False leaves the emitting of the choice to its parent.
     */
    public void setAutoEmit(boolean autoEmit);
}
