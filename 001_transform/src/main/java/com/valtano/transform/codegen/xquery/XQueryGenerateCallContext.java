package com.valtano.transform.codegen.xquery;

import com.valtano.transform.codegen.xpath.XPathGenerateCallContext;

/**
 * Generate call context of the XQuery generator.
 */
public class XQueryGenerateCallContext
  extends XPathGenerateCallContext
{
}
