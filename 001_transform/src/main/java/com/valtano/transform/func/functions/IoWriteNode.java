/*
 * Base for function nodes that write output rather than read input. By default it installs an
 * IoWriteRuntimeImpl, turns off offset arguments, and matches only the output side. When cloned,
 * the copy gets its own cloned runtime instead of sharing this one. createDefaultRuntime builds a
 * write runtime that uses the execution context result.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.utillog.Log;

import org.talend.transform.runtime.api.MapOrStructRuntime;

/**
 * Abstract class for functions that write.
 */
public abstract class IoWriteNode extends IoNode
{
  private static final Log _log = LoggerSupport.makeLogger();

  public IoWriteNode()
  {
    this(null);
  }

  public IoWriteNode(BaseTypeNode baseType)
  {
    super(baseType);
  }

  /**
   * Creates the io runtime.
   */
  @Override
  public void createIoRuntime()
  {
    // Subclasses may replace this runtime in their own constructors.
    _runtime = new IoWriteRuntimeImpl();
  }

  @Override
  // Override this, so we don't sync the arguments
  protected void argsSetup()
  {
    // Leaving offset arguments off means the argument list is not synchronized with offsets.
    _useOffsetArgs = false;
  }

  /**
   * Utility routine used by runtime implementations.
   * @return IoRuntime that defaults to the map's execution context.
   */

  public static IoWriteRuntime createDefaultRuntime(
                                                                MapOrStructRuntime mapRuntime,
                                                                MapExecutionContextInternal ec,
                                                                ExprHolderNode topExprHolder)
  {
    IoWriteRuntime ioRuntime = new IoWriteRuntimeImpl();
    // With this flag set, the runtime takes its result from the execution context.
    ioRuntime.setUseExecutionContextResult(true);
    return ioRuntime;
  }

  @Override
  public boolean matchSide(boolean input)
  {
    // Returns true only when input is false, so write nodes match the output side.
    return !input;
  }

  @Override
  public Object cloneNode(int cloneReason)
  {
    IoWriteNode node = (IoWriteNode) super.cloneNode(cloneReason);

    // The clone gets its own cloned runtime, so later setter calls on either node do not reach the
    // other.
    node._runtime = (IoWriteRuntime) ((IoWriteRuntimeImpl) _runtime).clone();

    return node;
  }

}
