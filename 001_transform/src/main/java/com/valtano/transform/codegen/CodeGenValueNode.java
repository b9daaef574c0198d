package com.valtano.transform.codegen;

/**
 * Code generation node that generates the value of an output map element from its expression.
 */
public interface CodeGenValueNode
    extends CodeGenExprNode
{
}
