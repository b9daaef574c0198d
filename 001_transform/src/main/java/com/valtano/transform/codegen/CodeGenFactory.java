package com.valtano.transform.codegen;

import com.valtano.base.NodeTypeFactory;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;

/**
 * Chooses the code generator of the runtime (system property com.valtano.transform.codegen) and
 * gives the node classes and the runtime adaptor of that generator.
 */
public interface CodeGenFactory
    extends NodeTypeFactory
{
    /**
     * Names of the code generation types, by type number: 1 XQuery, 2 XSLT, 3 XQPull,
     * 4 Internal, 5 SQL.
     */
    public static final String[] CODEGEN_NAMES = { "", "XQuery", "XSLT", "XQPull",
        "Internal", "SQL" };

    /**
     * @return the code generation type of the runtime, an index of CODEGEN_NAMES
     */
    public int getCodeGenType();

    /**
     * @return the adaptor that compiles and runs the generated code for the map or structure
     */
    public RuntimeAdaptor createAdaptor(MapOrStructRuntimeInternal rt);
}
