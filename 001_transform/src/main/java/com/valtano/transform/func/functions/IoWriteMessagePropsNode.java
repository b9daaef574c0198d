package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.func.IoWriteMessagePropsRuntimeImpl;
import com.valtano.utillog.Log;

/** 
 * A node that writes the message properties. The output is the
 * (inherited) standard struct or map associated with the function.<p>
 * 
 */
public class IoWriteMessagePropsNode extends IoWriteNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  public IoWriteMessagePropsNode(BaseTypeNode baseType)
  {
    super(baseType);

    setName("WriteMessageProperties");
    setHelpId("func_iowritemessageprops");
    // The runtime is replaced here, after the superclass constructor, so this node always uses the
    // message-properties runtime.
    setReturnType(42);
    _variableArgs = false;

    _runtime = new IoWriteMessagePropsRuntimeImpl();
  }

  @Override
  public boolean usesInheritedStructForRep()
  {
    return true;
  }

  @Override
  public boolean isNested()
  {
    return true;
  }

  @Override
  // Override this, so we don't sync the arguments
  protected void argsSetup()
  {
    _useOffsetArgs = false;
  }

}
