package ru.fentetec.platform.compiler.orm.recompile;

/**
 * Receives every job the processor has finished, whatever its exit status.
 */
public interface IResultListener {
  /**
   * Called for failed jobs too, so check the job's status before using its results.
   */
  public void handleResult (IJob job);
}
