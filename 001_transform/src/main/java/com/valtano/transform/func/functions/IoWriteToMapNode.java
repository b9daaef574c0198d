package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

/** 
 * A node that writes to a map.
 * see superclass for additional information.<p>
 * 
 */
public class IoWriteToMapNode extends IoWriteNode
{
  private static final Log _log = LoggerSupport.makeLogger();
  
  public IoWriteToMapNode()
  {
    this(null);
  }

  /**
   * This node adds no arguments or runtime of its own and relies on the default runtime from
   * IoWriteNode.
   */
  public IoWriteToMapNode(BaseTypeNode baseType)
  {
    super(baseType);
    setName("WriteToMap");
    setHelpId("func_iowritetomap");
  }

}
