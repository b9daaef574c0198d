package com.valtano.transform.codegen.sql;

import com.valtano.transform.codegen.GenerateCallContext;

/**
 * Generate call context of the SQL generator, which needs no state of its own.
 */
public class SqlGenerateCallContext extends GenerateCallContext
{
}
