/*
 * Unit of work for a runner: run returns an exit code or throws, and the outcome is stored back
 * via setExitCode or setException.
 */
package ru.fentetec.platform.compiler.orm.recompile;

public interface IJob {
  public static final int STATUS_FINISHED   = 0; 
  public static final int STATUS_EXCEPTION  = 2; 	
	
  public int run (Runnable ctx) throws Throwable;	
  public void setExitCode (int rc);
  public void setException (Throwable t);
  public int getExitCode();
  public int getStatus();
  public Throwable getException();
  public String getExitStatus();
}
