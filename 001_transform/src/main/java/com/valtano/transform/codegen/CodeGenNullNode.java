package com.valtano.transform.codegen;

/**
 * Code generation node of an output map element whose expression can give the null value.
 */
public interface CodeGenNullNode
    extends CodeGenExprNode
{
}
