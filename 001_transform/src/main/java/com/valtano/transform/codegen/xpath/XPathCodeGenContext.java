/*
 * Holds the XPath code-generation context. init takes the XQuery adaptor delegate from the code
 * generator's runtime adaptor and sets the variable prefix and top variable. Until init has run,
 * getXQueryAdaptor returns the field's default null.
 */
package com.valtano.transform.codegen.xpath;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.xquery.XQueryAdaptorImpl;
import com.valtano.utillog.Log;

public abstract class XPathCodeGenContext
  extends CodeGenContext
{
  private static final Log _log; static {
    _log = LoggerSupport.makeLogger(); } 
  ///CLOVER:OFF
  protected XQueryAbstractAdaptor _xqueryAdaptor;
  
  public XPathCodeGenContext(BaseTypeNode typeNode)
  {
    super(typeNode);
  }

  public void init(CodeGenBaseNode baseNode)
  {
    // Just so we don't have to cast it everywhere
    XQueryAdaptorImpl adaptor = (XQueryAdaptorImpl)_codeGen.getMapRuntime()
        .getRuntimeAdaptor();
 
    _xqueryAdaptor = adaptor.getAdaptorDelegate();
    
    // Set the initial variable prefix based on the cgen context
    MapElemNode mapElem = baseNode.getMapElemNode();
    // Without a map elem node the prefix is not changed here. An input elem gets "$in" and any
    // other elem gets "$out".
    if (mapElem != null)
    {
      if (mapElem.isInput())
        setVariablePrefix("$in");
      else
        setVariablePrefix("$out");
    }
    setTopVariable("$top");    
  }
  ///CLOVER:ON
  
  public XQueryAbstractAdaptor getXQueryAdaptor()
  {
    return _xqueryAdaptor;
  }
}
