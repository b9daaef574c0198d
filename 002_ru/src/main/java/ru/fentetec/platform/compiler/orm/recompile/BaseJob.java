/*
 * Records a job's outcome: setExitCode marks it finished with a code, and setException marks it
 * failed and forces the code to -1.
 */
package ru.fentetec.platform.compiler.orm.recompile;

abstract public class BaseJob implements IJob{
	private int status  = 0;
	private int rc;
	private Throwable exc;
	
	@Override
	public void setExitCode(int rc) {
	  status = STATUS_FINISHED;
	  this.rc = rc;		
	}
	
	@Override
	public int getStatus() {
	  return status;	
	}
	
	@Override
	public void setException(Throwable t) {
	  status = STATUS_EXCEPTION;
	  this.exc = t;
	  rc = -1;
	}

	@Override
	public int getExitCode() {
	  return rc;	
	}
	
	@Override
	public Throwable getException() {
	  return exc;	
	}

	@Override
	public String getExitStatus() {
	  // The exit code is checked first: 0 gives "OK", a non-zero code without an exception gives
	  // e.g. "ERR 3", and otherwise the exception class name is used.
	  if (rc==0) return "OK";
	  if (exc==null) return "ERR "+rc;
	  return "EXC "+exc.getClass().getName();
	}
}
