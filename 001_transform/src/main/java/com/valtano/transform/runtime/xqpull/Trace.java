/*
 * Wraps another iterator and, when debug logging is enabled, logs the input before each next()
 * call and the event it produced. The lines are indented by a static depth shared across
 * instances, so nested traces nest.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

public class Trace extends Iterator {

  private static final Log _log = LoggerSupport.makeLogger("com.valtano.transform.xqp.Trace");

  /**
   * Shared by all instances; raised before the input call and lowered after it.
   */
  static int _count = 0;
  boolean _tracep;
  
  public Trace(Iterator input) {
    super((short)-1,input);
    // No logging when the wrapped iterator is itself a dump or trace.
    _tracep = !input.isDumpOrTrace();
  }
  
  public boolean isInstanceOf(Class cls) {
    return _input.isInstanceOf(cls);
  }
  
  protected boolean doSetStream() {
    return false;
  }
  
  public boolean isDumpOrTrace() {
    return true;
  }
  
  String tabs(int n) {
    String tab="";
    for (short i=0;i<n;i++)
      tab = tab+ "   ";
    // Example: n=2 yields six spaces followed by "3 ".
    return tab+(n+1)+" ";
  }
  
  public Event next() {
    if (_tracep && _log.isDebugEnabled())
      _log.debug(tabs(_count++)+_input);
    Event e=_input.next();
    if (_tracep && _log.isDebugEnabled())
      _log.debug(tabs(--_count)+"--> "+e);
    return e;
  }
  
  public String toString() {
    return  _input.toString(); 
  }
  
  
}
