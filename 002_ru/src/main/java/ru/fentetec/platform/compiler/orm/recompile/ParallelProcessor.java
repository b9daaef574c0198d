/*
 * Runs submitted jobs on N worker threads built by a runner factory and collects the results. run
 * starts the workers and meets them at an N+1-party barrier, and shutDown signals them and meets
 * them there again after their loops end. The queue, the running set, the counters and the
 * listener call are all guarded by the queued_jobs monitor, so isIdle never sees a job that has
 * left the queue but is not yet marked running.
 */
package ru.fentetec.platform.compiler.orm.recompile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import ru.fentetec.platform.compiler.logging.LogManager;
import ru.fentetec.platform.compiler.logging.Logger;

public class ParallelProcessor implements IJobProcessor {
  private Logger log = LogManager.getLogger ("ru.fentetec.platform.compiler.orm.recompile.ParallelProcessor");  	
  private int N;
  private IRunnable[] runners;
  private List<IJob> queued_jobs   = new ArrayList<IJob>();
  private Set<IJob> running_jobs   = new HashSet<IJob>();
  private List<IJob> finished_jobs = new ArrayList<IJob>();
  private CyclicBarrier bar;
  private IRunnerFactory rf;
  /**
   * The default listener appends each result to finished_jobs, and a listener set through
   * setResultListener replaces it, so getProcessed stops growing. The listener is called while the
   * queue lock is held.
   */
  private IResultListener rl = new IResultListener() {
	@Override
    public void handleResult(IJob job) {
	  finished_jobs.add (job);		
	}  
  };
  
  // statistics
  private long submits = 0;
  private long finished = 0;
  private long finished_w_err = 0;
  private long finished_w_exc = 0;
  
  public void resetStat () {
    submits = 0;	
	finished = 0;
	finished_w_err = 0;
	finished_w_exc = 0;
  }
  
  public void showStat () {
    log.info ("------- STATISTICS ---------------------------------------");	  
    log.info ("Submits:                    "+submits);
    log.info ("Jobs finished:              "+finished);
    log.info ("Jobs finished w/errors:     "+finished_w_err);
    log.info ("Jobs finished w/exceptions: "+finished_w_exc);
  }
  
  public void barrier (String reason) throws InterruptedException, BrokenBarrierException {
	log.debug ("BARRIER("+reason+") "+Thread.currentThread ().getName ());	  
    bar.await ();
  }
  
  public ParallelProcessor (IRunnerFactory rf, int N) {
	this.N = N;
	runners = new IRunnable[N];
	// One party per worker plus the caller, so run and shutDown return only after every worker
	// reaches the matching barrier.
	bar = new CyclicBarrier (N+1);
	this.rf = rf;
  }
  
  public void submit(IJob job) {
    synchronized (queued_jobs) {
      queued_jobs.add (job);	
      // setException(null) leaves status EXCEPTION and code -1, so setExitCode(0) must follow to
      // reset the job to finished with code 0.
      job.setException (null);
      job.setExitCode (0);
      submits++;
    }
  }
  
  @Override
  public void run() throws InterruptedException, BrokenBarrierException {
	for (int i = 0; i < N; i++) {
      runners[i] = rf.createRunner (this, "Worker#"+i);	
	}
	for (int i = 0; i < N; i++) {
      Thread th = new Thread (runners[i]);
      th.start ();	
	}
	barrier ("Thread start (main)"); 
  }
  
  @Override
  public void shutDown() throws InterruptedException, BrokenBarrierException {
	for (IRunnable r : runners) {
      r.shutDown ();	
	}
	barrier ("Thread end (main)");  
    showStat ();
  }
  
  public List<IJob> getProcessed () {
    return finished_jobs;	  
  }
  
  // runners
  
  @Override
  public IJob fetch() {
    synchronized (queued_jobs) {
      if (queued_jobs.isEmpty ()) return null;	
      // First in, first out; the job enters running_jobs under the same lock.
      IJob job = queued_jobs.remove (0);
      running_jobs.add (job);
      return job;
    }	
  }
  
  @Override
  public boolean isIdle() {
    synchronized (queued_jobs) {
      if (!queued_jobs.isEmpty()) return false;
      return running_jobs.isEmpty ();
    }
  }

  @Override
  public void setResult(IJob job) {
    synchronized (queued_jobs) {	  
      finished++;
      int rc = job.getExitCode ();
      // A job that threw has code -1, so it is counted both as an error and as an exception.
      if (rc!=0) finished_w_err++;
      if (job.getException ()!=null) finished_w_exc++;
      running_jobs.remove (job);
      if (rl!=null) rl.handleResult (job);
      log.trace ("DONE "+finished+" OF "+submits+"("+job.getExitStatus ()+")");
    }
  }
  
  public boolean waitIdle () {
    // Polls every 100 ms. It returns false if interrupted and true once the queue and the running
    // set are both empty.
    while (!isIdle ()) {
      try {
        Thread.sleep (100);
      } catch (InterruptedException e) {
        return false;
      }	
    }
    return true;
  }
  
  
public void setResultListener(IResultListener l) {
	this.rl = l;
}
	  
}
