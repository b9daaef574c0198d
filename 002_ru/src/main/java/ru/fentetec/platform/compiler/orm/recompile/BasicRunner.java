/*
 * Worker loop that pulls jobs from the processor, runs each with itself as context and reports the
 * result until shutDown clears its flag. It waits at the processor's barrier on start and on exit,
 * so the controller must be a ParallelProcessor.
 */
package ru.fentetec.platform.compiler.orm.recompile;

import java.util.concurrent.BrokenBarrierException;

public class BasicRunner implements IRunnable {
	private boolean running = true;
	private Object lock = new Object();
	private String id;
	private IJobProcessor controller;
	protected String getId () {
		return id;	
	}
	
	public BasicRunner(IJobProcessor controller, String id) {
	  this.id = id;
	  this.controller = controller;	
	}
	
	public void run () {
		try {
		  ((ParallelProcessor)controller).barrier ("Start");
		  while (true) {
			  // The stop flag is checked only between jobs, so a job in progress still completes
			  // and is reported, while jobs still queued stay in the queue.
			  synchronized (lock) {
			    if (!running) break;
			  }
			  IJob job = controller.fetch ();
			  if (job == null) {
			    Thread.sleep (100);	 
			    continue;
			  } 
			  try {
			    int rc = job.run (this);
			    job.setExitCode (rc);
			  } catch (Throwable t) {
			  	// A throwing job gets exit code -1 and the exception is recorded; the worker keeps
			  	// looping.
			  	job.setException (t);
			  }
			  controller.setResult (job);
		  }
		} catch (InterruptedException | BrokenBarrierException e) {
			e.printStackTrace ();
		}
		// Runs whether the loop ended normally or by exception, so the worker still attempts the
		// closing barrier that shutDown awaits.
		try {
		  ((ParallelProcessor)controller).barrier ("FINISH");	
		} catch (InterruptedException | BrokenBarrierException e) {
			e.printStackTrace ();
		}
	}

	@Override
	public void shutDown() {
	  synchronized (lock) {
	    running = false;
	  }	
	}
}
