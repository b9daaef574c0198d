/*
 * Picks a code generation backend from the system property "com.valtano.transform.codegen" and
 * resolves runtime adaptors and node implementation classes for it. The constructor reads the
 * property once into _codeGenType, and both createAdaptor and getNodeClass switch on that stored
 * code. getNodeClass maps a node's interface to a backend-specific class for a qualifier, where 0
 * stands for the configured code. Qualifier 5 selects SQL classes, a value the constructor never
 * assigns.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.NodeTypeFactory;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.codegen.sql.SqlCodeGenContext;
import com.valtano.transform.codegen.sql.SqlCodeGenGenExpr;
import com.valtano.transform.codegen.xqpull.XqpCodeGenExpr;
import com.valtano.transform.codegen.xqpull.XqpCodeGenPreambleNodeImpl;
import com.valtano.transform.codegen.xqpull.XqpCodeGenStackManager;
import com.valtano.transform.codegen.xqpull.XqpCountNode;
import com.valtano.transform.codegen.xqpull.XqpExprChoiceNode;
import com.valtano.transform.codegen.xqpull.XqpExprIoNode;
import com.valtano.transform.codegen.xqpull.XqpExprNullNode;
import com.valtano.transform.codegen.xqpull.XqpExprOptionalNode;
import com.valtano.transform.codegen.xqpull.XqpExprValidateNode;
import com.valtano.transform.codegen.xqpull.XqpExprValueNode;
import com.valtano.transform.codegen.xqpull.XqpIfOccursNode;
import com.valtano.transform.codegen.xqpull.XqpMapElemNode;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.transform.codegen.xquery.XQueryCodeGenChoiceNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenContext;
import com.valtano.transform.codegen.xquery.XQueryCodeGenCountNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenGenExpr;
import com.valtano.transform.codegen.xquery.XQueryCodeGenIfOccursNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenIoNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenMapElemNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenNullNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenOptionalNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenPreambleNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenStackManager;
import com.valtano.transform.codegen.xquery.XQueryCodeGenValidateNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenValueNodeImpl;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.internal.InternalAdaptorImpl;
import com.valtano.transform.runtime.xqpull.XqpAdaptorImpl;
import com.valtano.transform.runtime.xquery.XQueryAdaptorImpl;
import com.valtano.transform.runtime.xquery.saxon9.Saxon9AdaptorImpl;
import com.valtano.util.Util;

import org.talend.transform.runtime.api.MapRuntime;

public class CodeGenFactoryImpl implements NodeTypeFactory,
                CodeGenFactory
{
    /**
     * Property values are compared case-insensitively, so "XQPull" or "XQPULL" both select code 3.
     */
    public static final String CODEGEN_XQUERY_PROP   = "xquery";
    public static final String CODEGEN_XSLT_PROP     = "xslt";
    public static final String CODEGEN_XQPULL_PROP   = "xqpull";
    public static final String CODEGEN_INTERNAL_PROP = "internal";
    
    /**
     * Holds 1 for xquery, 2 for xslt, 3 for xqpull and 4 for internal, as assigned in the
     * constructor.
     */
    protected int _codeGenType;

    public CodeGenFactoryImpl()
    {
        String cgTypeProp = System.getProperty(
                        "com.valtano.transform.codegen");
        // The default of 1 stays when the property is missing or matches none of the four names.
        // For example, "xsl" leaves the code at 1.
        _codeGenType = 1;
        if (cgTypeProp != null)
        {
          if (cgTypeProp.equalsIgnoreCase(CODEGEN_XQUERY_PROP))
              _codeGenType = 1;
          
          else if (cgTypeProp.equalsIgnoreCase(CODEGEN_XSLT_PROP))
              _codeGenType = 2;
          
          else if (cgTypeProp.equalsIgnoreCase(CODEGEN_XQPULL_PROP))
              _codeGenType = 3;
          
          else if (cgTypeProp.equalsIgnoreCase(CODEGEN_INTERNAL_PROP))
              _codeGenType = 4;
        }
    }

    public int getCodeGenType()
    {
        return _codeGenType;
    }

    /**
     * Builds a new adaptor around rt on every call, chosen by the configured code.
     */
    public RuntimeAdaptor createAdaptor(MapOrStructRuntimeInternal rt)
    {
        switch (getCodeGenType())
        {
        case 1:
        // Codes 1 and 2 share this branch, so xslt gets the same XQuery adaptor as xquery.
        case 2:
            XQueryAbstractAdaptor adaptor = null;

            // A fresh Saxon9 adaptor is created per call and wrapped by XQueryAdaptorImpl together
            // with rt.
            adaptor = new Saxon9AdaptorImpl();

            return new XQueryAdaptorImpl(rt, adaptor);

        case 3:
            return new XqpAdaptorImpl(rt);

        case 4:
            // The cast throws ClassCastException if rt is not a MapRuntime.
            return new InternalAdaptorImpl((MapRuntime)rt);

        default:
            // If Util.impossible returns normally, the caller receives null.
            Util.impossible("Invalid code gen type: " + getCodeGenType());
            return null;

        }
    }

    /**
     * Interfaces are matched by reference equality against the interface the node type reports. A
     * subinterface or any other interface matches no branch and yields null.
     */
    public Class getNodeClass(BaseTypeNode type, int qualifier)
    {
        Class iface = type.getNodeInterface();

        // A zero qualifier means the configured code gen type
        if (qualifier == 0)
            qualifier = getCodeGenType();

        switch (qualifier)
        {
        // Codes 4 and 2 have no node classes. They call Util.impossible and fall to the null
        // return if that call returns.
        case 4:
            Util.impossible("No codegen for internal");
            break;

        case 1:
            // CodeGenBaseNode and CodeGenIterNode resolve to the same shared implementations here
            // and in the xqpull branch. Only the remaining interfaces get backend-specific
            // classes.
            if (iface == CodeGenBaseNode.class)
                return CodeGenBaseNodeImpl.class;
            else if (iface == CodeGenMapElemNode.class)
                return XQueryCodeGenMapElemNodeImpl.class;
            else if (iface == CodeGenCountNode.class)
                return XQueryCodeGenCountNodeImpl.class;
            else if (iface == CodeGenValueNode.class)
                return XQueryCodeGenValueNodeImpl.class;
            else if (iface == CodeGenIoNode.class)
                return XQueryCodeGenIoNodeImpl.class;
            else if (iface == CodeGenIterNode.class)
                return CodeGenIterNodeImpl.class;
            else if (iface == CodeGenOptionalNode.class)
                return XQueryCodeGenOptionalNodeImpl.class;
            else if (iface == CodeGenNullNode.class)
                return XQueryCodeGenNullNodeImpl.class;
            else if (iface == CodeGenValidateNode.class)
                return XQueryCodeGenValidateNodeImpl.class;
            else if (iface == CodeGenIfOccursNode.class)
                return XQueryCodeGenIfOccursNodeImpl.class;
            else if (iface == CodeGenChoiceNode.class)
                return XQueryCodeGenChoiceNodeImpl.class;
            else if (iface == CodeGenPreambleNode.class)
                return XQueryCodeGenPreambleNodeImpl.class;
            else if (iface == CodeGenContextStackManager.class)
                return XQueryCodeGenStackManager.class;
            else if (iface == CodeGenGenExpr.class)
                return XQueryCodeGenGenExpr.class;
            else if (iface == CodeGenContext.class)
                return XQueryCodeGenContext.class;
            // An interface not listed above breaks out and ends in the null return.
            break;

        case 2:
            Util.impossible("No codegen for x");
            break;

        case 3:
            // Mirrors the xquery branch interface for interface, but with the xqpull classes. For
            // example, CodeGenContext resolves to XqpRuntimeContext here instead of
            // XQueryCodeGenContext.
            if (iface == CodeGenBaseNode.class)
                return CodeGenBaseNodeImpl.class;
            else if (iface == CodeGenMapElemNode.class)
                return XqpMapElemNode.class;
            else if (iface == CodeGenCountNode.class)
                return XqpCountNode.class;
            else if (iface == CodeGenValueNode.class)
                return XqpExprValueNode.class;
            else if (iface == CodeGenIoNode.class)
                return XqpExprIoNode.class;
            else if (iface == CodeGenIterNode.class)
                return CodeGenIterNodeImpl.class;
            else if (iface == CodeGenOptionalNode.class)
                return XqpExprOptionalNode.class;
            else if (iface == CodeGenNullNode.class)
                return XqpExprNullNode.class;
            else if (iface == CodeGenValidateNode.class)
                return XqpExprValidateNode.class;
            else if (iface == CodeGenIfOccursNode.class)
                return XqpIfOccursNode.class;
            else if (iface == CodeGenChoiceNode.class)
                return XqpExprChoiceNode.class;
            else if (iface == CodeGenPreambleNode.class)
                return XqpCodeGenPreambleNodeImpl.class;
            else if (iface == CodeGenContextStackManager.class)
                return XqpCodeGenStackManager.class;
            else if (iface == CodeGenGenExpr.class)
                return XqpCodeGenExpr.class;
            else if (iface == CodeGenContext.class)
                return XqpRuntimeContext.class;
            break;

        // The SQL qualifier resolves only CodeGenGenExpr and CodeGenContext. Every other
        // interface, such as CodeGenValueNode, returns null.
        case 5:
            if (iface == CodeGenGenExpr.class)
                return SqlCodeGenGenExpr.class;
            else if (iface == CodeGenContext.class)
                return SqlCodeGenContext.class;
            break;
        }
        // Reached for unmatched interfaces and for qualifiers outside 1 to 5, such as 6 or a
        // negative value.
        return null;
    }
}
