/*
 * Configures the "WriteMessage" function node, which keeps its endpoint, its properties map and
 * its write-context-properties flag on the IoWriteMessageRuntimeImpl that the constructor
 * installs, not in fields of the node. Each accessor casts _runtime and delegates to it.
 * setupIoRuntime runs the inherited setup first and then pushes the endpoint onto the runtime.
 * setupPropDescriptors exposes the three settings as bean properties in front of the inherited
 * descriptors.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteMessageRuntimeImpl;
import com.valtano.utillog.Log;

import java.beans.PropertyDescriptor;
import java.util.Map;

/** 
 * A node that writes to a message. 
 */
public class IoWriteMessageNode extends IoWriteNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Each constant names a bean property whose get/is and set methods appear below, so the names
   * must stay in step with those methods.
   */
  public static final String             ENDPOINT                = "endpoint";
  public static final String             PROPERTIES              = "properties";
  public static final String             WRITE_CONTEXT_PROPERTIES = "writeContextProperties";

  public IoWriteMessageNode()
  {
    this(null);
  }

  public IoWriteMessageNode(BaseTypeNode baseType)
  {
    super(baseType);

    setName("WriteMessage");
    setHelpId("func_iowritemessage");
    setVariableArgs(false);

    // Replaces any runtime installed by the superclass; the casts in the accessors below depend on
    // _runtime still being this type.
    _runtime = new IoWriteMessageRuntimeImpl();
  }

  @Override
  public IoRuntime setupIoRuntime(MapExecutionContextInternal ec,
                                      ExprNode exprContext,
                                      boolean construct)
  {
    // The inherited setup runs first, so the endpoint set afterwards is the value left on the
    // runtime that is returned.
    super.setupIoRuntime(ec, exprContext, construct);
    _runtime.setEndpoint(getEndpoint());
    return _runtime;
  }

  public String getEndpoint()
  {
    return _runtime.getEndpoint();
  }

  public void setEndpoint(String url)
  {
    _runtime.setEndpoint(url);
  }

  public Map<String, Object> getProperties()
  {
    // Both the getter and the setter use the same runtime instance, so a value set here is what
    // setupIoRuntime later hands out.
    return ((IoWriteMessageRuntimeImpl) _runtime).getProperties();
  }

  public void setProperties(Map<String, Object> properties)
  {
    ((IoWriteMessageRuntimeImpl) _runtime).setProperties(properties);
  }

  public boolean isWriteContextProperties()
  {
    return ((IoWriteMessageRuntimeImpl) _runtime).isWriteContextProperties();
  }

  public void setWriteContextProperties(
                                                    boolean writeContextProperties)
  {
    ((IoWriteMessageRuntimeImpl) _runtime).setWriteContextProperties(writeContextProperties);
  }

  @Override
  public PropertyDescriptor[] setupPropDescriptors()
  {
    // Display names come from Messages; these three entries are placed ahead of those returned by
    // the superclass.
    PropertyDescriptor pd[] = 
    { 
        PropertySupport.createPropertyDescriptor(getClass(), ENDPOINT, new Object[]
                                 { "displayName", Messages.IoMessageNode_Endpoint }),
        PropertySupport.createPropertyDescriptor(getClass(), PROPERTIES, new Object[]
                                 { "displayName", Messages.IoMessageNode_Properties }),
        PropertySupport.createPropertyDescriptor(getClass(), WRITE_CONTEXT_PROPERTIES, new Object[]
                                 { "displayName", Messages.IoWriteMessageNode_WriteContextProperties }),
    };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());

  }
}
