/*
 * Runnable worker that can be told to stop through shutDown.
 */
package ru.fentetec.platform.compiler.orm.recompile;

public interface IRunnable extends Runnable {
  public void shutDown();
}
