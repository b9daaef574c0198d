/*
 * Keeps a static, process-wide map from status item codes to help topic names, with code 24
 * registered when the class loads.
 */
package com.valtano.transform.runtime;

import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps status item codes to help topics.
 */
public class StatusItemHelp
{
  private static final Log _log = LoggerSupport.makeLogger();

  public static String HELP_ENCODINGS = "flat_encodings";

  protected static Map<Integer, String> _statusItemToHelp = new HashMap<Integer, String>();

  static {
    // Character encodings
    addHelp(24, HELP_ENCODINGS);
  }

  /**
   * Returns null for a code that has no registered topic.
   */
  public static String lookupHelp(int itemNumber)
  {
    Integer i = new Integer(itemNumber);
    return _statusItemToHelp.get(i);
  }

  /**
   * Registering a code that is already present replaces its topic.
   */
  public static void addHelp(int itemNumber, String helpString)
  {
    Integer i = new Integer(itemNumber);
    _statusItemToHelp.put(i, helpString);
  }

}
