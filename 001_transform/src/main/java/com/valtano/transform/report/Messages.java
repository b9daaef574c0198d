/*
 * Holds the localized report messages; the static block fills each public static String field from
 * the bundle entry whose key matches the field name.
 */
package com.valtano.transform.report;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
  private static final String BUNDLE_NAME = "com.valtano.transform.report.messages"; //$NON-NLS-1$
  public static String ReportNodeImpl_ProblemsCompiling;
  public static String ReportNodeImpl_RunningReport;
  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages()
  {
  }
}
