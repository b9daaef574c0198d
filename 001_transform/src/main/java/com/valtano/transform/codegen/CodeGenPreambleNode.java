package com.valtano.transform.codegen;

/**
 * Code generation node that generates the preamble of the code: the namespace
 * declarations and the declarations needed by the rest of the code.
 */
public interface CodeGenPreambleNode
    extends CodeGenBaseNode
{
}
