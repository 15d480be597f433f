/*
 * Runs queued ArchiveSaveTask threads one at a time on a single daemon thread. queuedIds mirrors
 * the ids in queue so that enqueue can reject duplicates. run takes the head task, drops its id,
 * starts the task at minimum priority and joins it before taking the next. When the queue is
 * empty, run waits up to five seconds. cancel stops the running task and strips queued ones, and
 * shutdown clears running and wakes the thread.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Vector;

public class ResourceCachingQueue extends Thread {

	//Singleton Instance of the Queue
	private static ResourceCachingQueue instance = null;
	private static final Object instanceLock = new Object();

	final Vector queue = new Vector();
	final Vector queuedIds = new Vector();
	private ArchiveSaveTask currentTask;

	private boolean running = true;

	public static final ResourceCachingQueue getInstance() {
		if (instance == null) {
			synchronized(instanceLock) {
				if (instance == null) {
					instance = new ResourceCachingQueue();
				}
			}
		}

		return instance;
	}

	private ResourceCachingQueue() {
		super("Daemon: ResourceCachingQueue");
		this.setDaemon(true);
		// Starting the thread in the constructor means the first getInstance call launches the
		// worker.
		this.start();
	}

	/**
	 * Enqueue resource archiver task.
	 */
	public final synchronized void enqueue(ArchiveSaveTask task) {
		String resourceId = task.getResourceId();
		String resourceName = SpinResourceManager.getInstance().getResourceName(resourceId);
		if (!queuedIds.contains(resourceId)) {
			queuedIds.add(resourceId);
			queue.add(task);
			Log.dev("ResourceCachingQueue", "ADDING " +  resourceName + " TO LOCAL ARCHIVE QUE.");
		}
		else {
			Log.err("ResourceCachingQueue", "WARNING: ALREADY ADDED " +  resourceName + " TO LOCAL ARCHIVE QUE.");
		}
	}

	public void cancel(String id) {

		//cancel current task
		if (currentTask != null && currentTask.getResourceId().equalsIgnoreCase(id) ) {
			currentTask.cancel();
		}

		//cancel task on the queue
		if (queuedIds.remove(id)) {
			for (int i=queue.size()-1; i >= 0; i--) {
				if ( ((ArchiveSaveTask)queue.get(i)).getResourceId().equalsIgnoreCase(id) ) {
					queue.remove(i);
				}
			}
		}
	}
	
	public boolean isQueued(String id) {
		return queuedIds.contains(id);
	}

	public boolean isCurrentlyCaching(String resourceId) {
		if (currentTask != null && currentTask.getResourceId().equalsIgnoreCase(resourceId) ) {
			return true;
		}
		return false;
	}

	public final void shutdown() {
		running = false;
		synchronized(this) {
			notifyAll();
		}
	}

	/**
	 * Each run of this thread will check to see if there are additional
	 * resources to archive.
	 */
	public final void run() {
		try {

			while(running) {
      try	{
					//Attempt to archive some files
					if (!queue.isEmpty()) {
						currentTask = (ArchiveSaveTask)queue.remove(0);
						// The id is dropped as soon as the task is taken, so the same resource can
						// be enqueued again while it is caching.
						queuedIds.remove(currentTask.getResourceId());
						currentTask.setPriority(Thread.MIN_PRIORITY);
						currentTask.start();
						
						//tasks run one at a time
						currentTask.join();
					}
					else {
						synchronized (this) {
							// enqueue never notifies, so a newly added task is picked up when this
							// timed wait ends.
							this.wait(5000);
						}
					}
				}
     catch (Exception e) {
         Log.err("ResourceCachingQueue", "FAILURE IN LOCAL ARCHIVE THREAD.");
         Log.err("ResourceCachingQueue", e);
      }
     finally {
         // The task is cleared after every pass, including failed ones, so isCurrentlyCaching
         // turns false once the task ends.
         currentTask = null;
      }
			}
		} catch (Exception e) {
			Log.err("ResourceCachingQueue", "FATAL ERROR: LocalAddQue:run()");
			Log.err("ResourceCachingQueue", e);
		}
	}
}
