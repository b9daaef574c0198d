package ru.fentetec.platform.compiler.orm.recompile;

/**
 * Creates one worker of a job processor; the worker fetches its jobs from the controller.
 */
public interface IRunnerFactory {
  /**
   * id names the new worker; the returned runner pulls its jobs from controller.
   */
  public IRunnable createRunner (IJobProcessor controller, String id);
}
