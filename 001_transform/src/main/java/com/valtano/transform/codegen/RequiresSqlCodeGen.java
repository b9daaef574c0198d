package com.valtano.transform.codegen;

/**
 * Marks a function that can only be generated as SQL (a database column or function); the other
 * generators report its use as an error.
 */
public interface RequiresSqlCodeGen
{
}
