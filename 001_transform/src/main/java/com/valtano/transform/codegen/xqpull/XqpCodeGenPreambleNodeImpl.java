package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenPreambleNodeImpl;
import com.valtano.utillog.Log;

/**
 * Preamble node for the xqpull target; it adds nothing to the base class.
 */
public class XqpCodeGenPreambleNodeImpl extends CodeGenPreambleNodeImpl
{
    private static final Log _log = LoggerSupport.makeLogger();

    public XqpCodeGenPreambleNodeImpl(BaseTypeNode type)
    {
        super(type);
    }
}
