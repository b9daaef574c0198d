/*
 * Holds one public constant string naming the ORM compiler package path.
 */
package ru.fentetec.platform.compiler.orm.conf;

public class LogHelper
{
  public static final String LOGGER_PATH = "ru.fentetec.platform.compiler.orm";
}
