package com.valtano.transform.codegen;

/**
 * Code generation node that counts the occurrences of a map element, for the
 * occurrence checks.
 */
public interface CodeGenCountNode
    extends CodeGenBaseNode
{
}
