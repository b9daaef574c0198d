package com.valtano.transform.codegen;

/**
 * Code generation node that generates the code of a map element only if its input
 * occurs.
 */
public interface CodeGenIfOccursNode
    extends CodeGenBaseNode
{
}
