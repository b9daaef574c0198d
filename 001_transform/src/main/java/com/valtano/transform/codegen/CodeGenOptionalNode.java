package com.valtano.transform.codegen;

/**
 * Code generation node of an optional output map element: its code is generated only when its
 * expression has a value.
 */
public interface CodeGenOptionalNode
    extends CodeGenExprNode
{
}
