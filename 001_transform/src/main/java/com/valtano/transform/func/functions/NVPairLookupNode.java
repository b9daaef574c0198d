/*
 * Defines a name-value pair lookup function node with three arguments in fixed order: a lookup
 * value, a first element and a last element. Its return type code matches that of the lookup value
 * argument. Beyond name, help id and argument setup it adds no behaviour.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.utillog.Log;

public class NVPairLookupNode extends FuncNodeImpl
{
  private static final Log _log = LoggerSupport.makeLogger();

  public NVPairLookupNode()
  {
    this(null);
  }

  public NVPairLookupNode(BaseTypeNode tree)
  {
    super(tree);

    setName("NameValuePairLookup");
    setHelpId("func_nvlookup");
    setReturnType(104);
  
    // Creation order fixes the indices: lookup value 0, first element 1, last element 2.
    FuncArgNode.createArg(this, "Lookup Value", 104);
    FuncArgNode.createArg(this, "First Element", 268435456);
    FuncArgNode.createArg(this, "Last Element", 268435456);
  }
}
