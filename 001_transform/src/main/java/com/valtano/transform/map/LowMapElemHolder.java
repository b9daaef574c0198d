/*
 * Plain holder that pairs an input map elem with an output map elem and a Compatibility; toString
 * prints only the two map elems.
 */
package com.valtano.transform.map;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.Compatibility;
import com.valtano.utillog.Log;

public class LowMapElemHolder
{
  private static final Log _log = LoggerSupport.makeLogger();

  public MapElemNode      _inMapElemNode;
  public MapElemNode      _outMapElemNode;
  public Compatibility    _lowCompat;

  @Override
  public String toString()
  {
    return "in: " + _inMapElemNode + " out: " + _outMapElemNode;
  }
}
