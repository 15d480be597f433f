/*
 * Runs named tasks on a pool of daemon threads. execute queues a job and then starts a new thread,
 * or wakes an idle one. Worker threads drain the queue, move themselves into the idle list, wait
 * idleWaitMillis, and exit when the queue is empty and the pool has more threads than
 * idleThreadLimit. Every change to the job queue and the two thread lists happens while holding
 * the lock on the pool object. That lock is taken by the synchronized execute and by the workers
 * through their owner field. At maxThreads, a job waits in the queue. Once more than 10 jobs are
 * pending, one extra thread is started beyond the limit.
 */
package unnamed;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.Log;

import java.util.ArrayList;

public abstract class ThreadPoolImpl implements TaskExecutor {	
	/**
	 * Jobs are inserted at index 0 and workers take them from the end, so the oldest job runs
	 * first.
	 */
	private ArrayList pendingJobs;	
	private ThreadList idleThreads;
	/**
	 * Busy threads, including those just started or woken by execute. A worker that finds no job
	 * moves itself from this list to idleThreads.
	 */
	private ThreadList threads;
	
	/** The limit of available threads */
	protected int maxThreads;
	
	/** The limit of idle threads */
	protected int idleThreadLimit;

	protected int minThreads;
	
	/** The number of milliseconds a thread waits idle to get a job, or else the
	 * thread will suicide. */
	protected long idleWaitMillis;
	
	/** Accessor for toolkit logger... */
	protected Log log;

	/** Used to differentiate pooled helper threads. */
	protected String threadNamePrefix = "";
		
	/** The ThreadGroup of the pool */
	protected ThreadGroup threadGroup;

	/** Counter used to number the threads created by the pool. */
	private int createdCount = 0;
	
		
	public ThreadPoolImpl() {		
		pendingJobs = new ArrayList();
		idleThreads = new ThreadList(this);
		threads = new ThreadList(this);
	}	
	
	/**
	 * Holds the pool lock for the whole call, so a worker started here cannot touch the lists
	 * until the call returns.
	 */
	public synchronized void execute( Runnable task, String name )
	{
		pendingJobs.add( 0, new Job(this, task, name ));	
		
		int i;
		if( idleThreads.size() <= 0 )
		{
			// A maxThreads of -1 means there is no limit.
			if( maxThreads == -1 || countThreads() < maxThreads )
			{
				//create more threads
				createdCount++;
				PoolThread t = new PoolThread( this, new Thread()	{
					private Object owner;
										
					{
						// Pointing owner at the pool makes synchronized(owner) share the lock used
						// by execute. Daemon threads do not keep the JVM running.
						owner = ThreadPoolImpl.this;
						this.setDaemon(true);
					}
					
					public void run() {					
						Job currentJob = null;
						try {
							boolean goAway = false;
							// Workers stop taking jobs once Spin begins shutting down.
							while( !Spin.isShutdownInitiated()) {
								//execute pending jobs until none are left
								for(;;) {
									synchronized( owner ) {
										if( pendingJobs.size() != 0 ) {
											currentJob = (Job)pendingJobs.remove(pendingJobs.size()-1);
										} else {														
											// With no job left, the thread takes itself out of
											// whichever list holds it and appends itself to
											// idleThreads. A thread found in neither list has been
											// dropped from the pool and exits.
											PoolThread me = threads.removeCurrentThread();
											if( me == null ) {	
												me = idleThreads.removeCurrentThread();
												if(me==null) {
													goAway = true;
												}
											}
											if(!goAway) {
												PoolThread.getThread(me).setName( threadNamePrefix + ":idle thread " + PoolThread.getIndex(me) );
												idleThreads.add(me);													
											}
										}
									}											

									if( goAway ) {
										return;
									}
									// A null job here means the thread has just gone idle, so it
									// leaves the drain loop to wait.
									if( currentJob == null ) {
										break;
									}
									
									// Execute the job
									this.setName( threadNamePrefix + ":" + Job.getName( currentJob ));
									this.setPriority( Thread.NORM_PRIORITY );
									// The task runs outside the pool lock. An exception from it
									// reaches the outer catch, which removes this thread from the
									// pool.
									Job.getTask( currentJob ).run();
									//Explicitly release resources to allow GC
									Job.setTask( currentJob, null );
									Job.setName( currentJob, null );
									currentJob = null;
								}
								
								// If idle longer than idletimeout, then thread dies off
								try {
									// Waits on the thread object itself, which is the monitor
									// execute notifies. The wait ends on that notify or after
									// idleWaitMillis.
									synchronized( this ) {
										this.wait( idleWaitMillis );
									}
								} catch( InterruptedException e ) {
									// An interrupt makes the thread leave the idle list and end.
									synchronized( owner ) {
										idleThreads.removeCurrentThread();
									}											
									goAway = true;
									break;
								}
												
								//Go away if not still busy for some time...
								synchronized( owner ) {
									// The thread exits only if there is no work, a limit is set
									// and the pool is over it. For example, with idleThreadLimit 2
									// and 3 threads, one thread leaves. Otherwise it goes back to
									// draining jobs.
									if( pendingJobs.size() == 0 && idleThreadLimit != -1 && countThreads() > idleThreadLimit) {
										if(idleThreads.removeCurrentThread()==null)
											threads.removeCurrentThread();
										goAway = true;
									}
								}
								if( goAway ) {
									return;
								}
							}
						} catch ( Exception e ) {
							//synchronized with Job executor....
							synchronized( owner ) {
								if(idleThreads.removeCurrentThread()==null)
									threads.removeCurrentThread();
							}
							Log.err("ThreadPoolImpl", "Fatal Error in THreadPool Thread: run()" );
							Log.err("ThreadPoolImpl", e );
						}	       	    
					}
				});
				//assign it a name...will be reassigned on job invocation
				PoolThread.getThread(t).setName( "New Thread" );
				// Starting before the add is harmless: the new thread blocks on the pool lock
				// until execute returns, so it is already in threads when it looks for itself.
				PoolThread.getThread(t).start();
				threads.add( t );
			}
			else {
				
				
				// At the limit, the job just added stays queued until a running thread takes it.
				Log.err("ThreadPoolImpl", "Reached max threads: " + maxThreads );
				Log.err("ThreadPoolImpl", "Pending jobs " + pendingJobs.size() );
				Log.dev("ThreadPoolImpl", "Current Job NAME: " + name );
				PoolThread t;
				Log.dev("ThreadPoolImpl", "CURRENT RUNNING THREAD LISTING" );
				
				for( i = 0; i < threads.size(); i++ ) {
					t = (PoolThread)threads.get(i);					
					Log.dev("ThreadPoolImpl", "THREAD :" + i + " " + PoolThread.getThread(t).getName() );
				}
				
				// Too many pending jobs: start one more thread beyond the limit
				if(pendingJobs.size() > 10) {
					// Uses the same worker loop as above, added beyond maxThreads because of the
					// backlog.
					t = new PoolThread( this, new Thread()	{
						private Object owner;
												
						{
							owner = ThreadPoolImpl.this;
							this.setDaemon(true);
						}
						
						public void run() {					
							Job currentJob = null;
							try {
								boolean goAway = false;
								while( !Spin.isShutdownInitiated()) {
									//execute pending jobs until none are left
									for(;;) {
										synchronized( owner ) {
											if( pendingJobs.size() != 0 ) {
												currentJob = (Job)pendingJobs.remove(pendingJobs.size()-1);
											} else {														
												PoolThread me = threads.removeCurrentThread();
												if( me == null ) {	
													me = idleThreads.removeCurrentThread();
													if(me==null) {
														goAway = true;
													}
												}
												if(!goAway) {
													PoolThread.getThread(me).setName( threadNamePrefix + ":idle thread " + PoolThread.getIndex(me) );
													idleThreads.add(me);													
												}
											}
										}											
		
										if( goAway ) {
											return;
										}
										if( currentJob == null ) {
											break;
										}
										
										// Execute the job
										this.setName( threadNamePrefix + ":" + Job.getName( currentJob ));
										this.setPriority( Thread.NORM_PRIORITY );
										Job.getTask( currentJob ).run();
										//Explicitly release resources to allow GC
										Job.setTask( currentJob, null );
										Job.setName( currentJob, null );
										currentJob = null;
									}
									
									// If idle longer than idletimeout, then thread dies off
									try {
										synchronized( this ) {
											this.wait( idleWaitMillis );
										}
									} catch( InterruptedException e ) {
										synchronized( owner ) {
											idleThreads.removeCurrentThread();
										}											
										goAway = true;
										break;
									}
													
									//Go away if not still busy for some time...
									synchronized( owner ) {
										if( pendingJobs.size() == 0 && idleThreadLimit != -1 && countThreads() > idleThreadLimit) {
											if(idleThreads.removeCurrentThread()==null)
												threads.removeCurrentThread();
											goAway = true;
										}
									}
									if( goAway ) {
										return;
									}
								}
							}catch ( Exception e ) {
								//synchronized with Job executor....
								synchronized( owner ) {
									if(idleThreads.removeCurrentThread()==null)
										threads.removeCurrentThread();
								}
								Log.err("ThreadPoolImpl", "Fatal Error in THreadPool Thread: run()" );
								Log.err("ThreadPoolImpl", e );
							}	       	    
						}
					});
					//assign it a name...will be reassigned on job invocation
					PoolThread.getThread(t).setName( "new Thread" );
					PoolThread.getThread(t).start();
					threads.add( t );					
				}
			}			
		} else {	
			// Takes the most recently idled thread and moves it into threads before waking it.
			PoolThread t = (PoolThread)idleThreads.remove(idleThreads.size()-1);
			// A thread that has died is replaced by a newly started one, and the dead entry is not
			// put back.
			if( !PoolThread.getThread(t).isAlive() ) {
				// Uses the same worker loop as above.
				t = new PoolThread( this, new Thread()	{
					private Object owner;
											
					{
						owner = ThreadPoolImpl.this;
						this.setDaemon(true);
					}
					
					public void run() {					
						Job currentJob = null;
						try {
							boolean goAway = false;
							while( !Spin.isShutdownInitiated()) {
								//execute pending jobs until none are left
								for(;;) {
									synchronized( owner ) {
										if( pendingJobs.size() != 0 ) {
											currentJob = (Job)pendingJobs.remove(pendingJobs.size()-1);
										} else {														
											PoolThread me = threads.removeCurrentThread();
											if( me == null ) {	
												me = idleThreads.removeCurrentThread();
												if(me==null) {
													goAway = true;
												}
											}
											if(!goAway) {
												PoolThread.getThread(me).setName( threadNamePrefix + ":idle thread " + PoolThread.getIndex(me) );
												idleThreads.add(me);													
											}
										}
									}											

									if( goAway ) {
										return;
									}
									if( currentJob == null ) {
										break;
									}
									
									// Execute the job
									this.setName( threadNamePrefix + ":" + Job.getName( currentJob ));
									this.setPriority( Thread.NORM_PRIORITY );
									Job.getTask( currentJob ).run();
									//Explicitly release resources to allow GC
									Job.setTask( currentJob, null );
									Job.setName( currentJob, null );
									currentJob = null;
								}
								
								// If idle longer than idletimeout, then thread dies off
								try {
									synchronized( this ) {
										this.wait( idleWaitMillis );
									}
								} catch( InterruptedException e ) {
									synchronized( owner ) {
										idleThreads.removeCurrentThread();
									}											
									goAway = true;
									break;
								}
												
								//Go away if not still busy for some time...
								synchronized( owner ) {
									if( pendingJobs.size() == 0 && idleThreadLimit != -1 && countThreads() > idleThreadLimit) {
										if(idleThreads.removeCurrentThread()==null)
											threads.removeCurrentThread();
										goAway = true;
									}
								}
								if( goAway ) {
									return;
								}
							}
						} catch ( Exception e ) {
							//synchronized with Job executor....
							synchronized( owner ) {
								if(idleThreads.removeCurrentThread()==null)
									threads.removeCurrentThread();
							}
							Log.err("ThreadPoolImpl", "Fatal Error in THreadPool Thread: run()" );
							Log.err("ThreadPoolImpl", e );
						}	       	    
					}
				});
				//assign it a name...will be reassigned on job invocation
				PoolThread.getThread(t).setName( "Unused Thread" );
				PoolThread.getThread(t).start();
				threads.add( t );
			}
			else {
				threads.add( t );
				// notify must hold the monitor of the thread object the worker waits on.
				synchronized( PoolThread.getThread(t) ) {
					PoolThread.getThread(t).notify();
				}
			}
		}
	}
	
	
	/**
	 * Counts busy and idle threads together. It is compared with both maxThreads and
	 * idleThreadLimit.
	 */
	private int countThreads() {
		return threads.size()+idleThreads.size();
	}

	/**
	 * Compares the given name, ignoring case, with the current names of busy threads. A worker
	 * running a job is named with the prefix, a colon and the job name, so a match needs the full
	 * name.
	 */
	private boolean isJobRunning( String script )
	{
		int sz = this.threads.size();
		for( int i=0; i<sz; i++ ) {
			PoolThread p =(PoolThread) threads.get(i);
			if( PoolThread.getThread(p).getName( ).equalsIgnoreCase( script )) {
				Log.dev( "ThreadPoolImpl", "Job " + script + " is already running - discarding" );
				return true;
			}
		}
 		return false;
	}
	
	/**
	 * Looks for a queued job whose name equals the given one, ignoring case. The first match
	 * returns true.
	 */
	private boolean isJobPending( String script )
	{
		int sz = this.pendingJobs.size();
		for( int i=0; i<sz; i++ ) {
			Job j =(Job) pendingJobs.get(i);
			if( Job.getName( j ).equalsIgnoreCase( script )) {
				Log.dev( "ThreadPoolImpl", "Job " + script + " is already pending - discarding" );
				return true;
			}

		}
 		return false;
	}

	/**
	 * PoolThread reads this to number a wrapper when it is constructed.
	 */
	static int getCreatedCount( ThreadPoolImpl pool ) {
		return pool.createdCount;
	}
}
