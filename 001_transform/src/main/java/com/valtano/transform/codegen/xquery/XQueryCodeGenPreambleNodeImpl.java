package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenPreambleNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.rep.db.RuntimeSupportDatabase;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.utillog.Log;

/**
 * This is a codegen node for preamble.
 *
 */
public class XQueryCodeGenPreambleNodeImpl extends CodeGenPreambleNodeImpl
{

   private static final Log _log = LoggerSupport.makeLogger();

     public XQueryCodeGenPreambleNodeImpl(BaseTypeNode node)
     {
          super(node);          
     }

   /**
    * Writes an XQuery prolog namespace declaration. For the default namespace the prefix is
    * ignored.
    */
   protected void declareNamespace(CodeGenContext cgc, StringBuffer sb,
                                   String prefix, String uri, boolean defaultNs)
   {
        sb.append("declare ");
        if (defaultNs) 
        {
             sb.append("default element namespace ");
        } 
        else 
        {
             sb.append("namespace ");
             sb.append(prefix);
             sb.append(" = ");
        }
        
        sb.append("\"");
        sb.append(uri);
        sb.append("\";\n");

        return;
   }
 
   protected GenerateCallContext generateSubclass(CodeGenContext cgc,
      GenerateCallContext info)
   {
        // The superclass emits the namespace declarations first. The prolog requires those
        // declarations to come before anything that uses the prefixes.
        info = super.generateSubclass(cgc, info);
        
        // The super class does namespace declarations, after that we add
        // our local functions
        StringBuffer sb = cgc.getCurrentSb();

        addStandardFunctions(sb);
        return(info);
   }

   protected void addStandardFunctions(StringBuffer sb)
   {
      // This declares the namespaces that are the java/xquery interface
      // so that we can refer to the functions later in the code.
      emitJavaNamespaceDecl(sb, RuntimeSupport.class.getName());
      // Each runtime support class is bound to a namespace so the generated query can call its
      // Java methods, such as replaceExecProperties.
      emitJavaNamespaceDecl(sb, RuntimeSupportDatabase.class.getName());
   }

}
