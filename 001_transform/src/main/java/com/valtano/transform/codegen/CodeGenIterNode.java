package com.valtano.transform.codegen;

/**
 * Code generation node of a loop over an input map element; a loop over a recursive structure
 * calls itself.
 */
public interface CodeGenIterNode
    extends CodeGenExprNode
{
    public int getRecursiveType();

    public boolean isRecursiveCallEmitted();

    /**
     * Records whether the loop's call to itself has already been emitted for this node.
     */
    public void setRecursiveCallEmitted(boolean recursiveCallEmitted);

    /**
     * Generates the call of the loop to itself for the next level of the recursion.
     */
    public void generateRecursiveCall(CodeGenContext context, GenerateCallContext gcc);
}
