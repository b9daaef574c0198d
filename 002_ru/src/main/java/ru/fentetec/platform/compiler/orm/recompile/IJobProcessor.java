/*
 * Job queue shared by a submitting thread and runner threads: callers submit jobs and wait for
 * idle, while runners fetch jobs and hand back each finished one through setResult.
 */
package ru.fentetec.platform.compiler.orm.recompile;

import java.util.List;
import java.util.concurrent.BrokenBarrierException;

public interface IJobProcessor {
  public void       submit (IJob job);	
  public boolean    isIdle ();
  public List<IJob> getProcessed ();
  public void setResultListener(IResultListener l);

  // needed for runners only!	
  public IJob fetch ();
  public void setResult (IJob job);
   
  public boolean waitIdle();
  public void run() throws InterruptedException, BrokenBarrierException;
  public void shutDown () throws InterruptedException, BrokenBarrierException;
}
