package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * Queue for resources which are waiting to be downloaded
 * to archive. These are ones being transferred
 * and deferred in their transfer.
 */
public class ResourceDownloadQueue extends Thread {

	//Singleton Instance of the Queue
	private static ResourceDownloadQueue instance = null;
	private static final Object instanceLock = new Object();

	/**
	 * Resources waiting to be downloaded.
	 */
	final Vector queue = new Vector();
	/**
	 * Maps each resource id to its SyncBackoff in queue. Both are changed together under this
	 * object's lock.
	 */
	final HashMap pendingByResource = new HashMap();

	private boolean running = true;

	public static final ResourceDownloadQueue getInstance() {
		if(instance==null) {
			synchronized(instanceLock) {
				if(instance==null) {
					instance = new ResourceDownloadQueue();
				}
			}
		}
		return instance;
	}

	private ResourceDownloadQueue() {
		super("Daemon: ResourceDownloadQueue");
		this.setDaemon(true);
		this.start();
	}

	/**
	 * Queue a resource for retrieval into the archive of a space.
	 * If the resource is already queued its wait is reset.
	 * @param resource to be retrieved
	 * @param space space the resource belongs to
	 */
	public final synchronized void enqueue(Resource resource, Space space)  {
		// A resource already queued gets its wait reset rather than a second entry.
		if(!pendingByResource.containsKey(resource.getResourceId())) { //this resource is not already added!
			SyncBackoff wres = new SyncBackoff(resource, space);
			synchronized (this) {
				queue.add(wres);
				pendingByResource.put(resource.getResourceId(), wres);
			}
			Log.dev("ResourceDownloadQueue", "ADDING RESOURCE " + resource.getName() + " TO ARCHIVE RETRIEVE QUE.");
		}
		else {
			SyncBackoff wres = (SyncBackoff)pendingByResource.get(resource.getResourceId());
			wres.resetWait();
		}
		// Wakes the run loop so a new or reset entry is checked without waiting out the current
		// cycle.
		notifyAll();
		Thread.yield();
	}

	/**
	 * Check to see if the resource is already on the queue
	 */
	public final synchronized boolean isQueued(String resourceId) {
		return pendingByResource.containsKey(resourceId);
	}

	/**
	 * Remove from the queue for resource
	 */
	public final synchronized void remove(String resourceId) {
		Object o = pendingByResource.remove(resourceId);
		// For an unknown id, o is null, which matches nothing in queue because nulls are never
		// added.
		queue.remove(o);
	}

	/**
	 * Get the number of seconds before next retrieve attempt
	 */
	public final int getRemainingSeconds(String resourceId) {
		SyncBackoff resWait = (SyncBackoff)pendingByResource.get(resourceId);
		if(resWait != null) {
			// Integer division truncates toward zero. Example: 90,500 ms ahead gives 90, and an
			// entry overdue by 1,500 ms gives -1, the same value returned for an id that is not
			// queued.
			return (int)((resWait.nextAllowedTime - System.currentTimeMillis())/1000);
		}
		else {
			return -1;
		}
	}

	/**
	 * Check to see if resource is currently being download in another thread.
	 * Always reports false.
	 */
	public final boolean isBeingDownloaded(String resourceId) {
		return false;
	}

	public final void shutdown() {
		running = false;
		synchronized(this) {
			notifyAll();
		}
	}

	public final void wakeUp() {
		synchronized(this) {
			notifyAll();
		}
	}

	/**
	 * Each run of this thread will check to see if any resources
	 * previously queued for downloading have any free slots in the
	 * repository to download to.
	 */
	public final void run() {
		try {
			Random generator = new Random();

			while(running) {
				long currentTime = System.currentTimeMillis();
				try {
					//Attempt transmit of files
					if (!queue.isEmpty()) {
						Log.dev("ResourceDownloadQueue", "Enumerating Through Resource Download Queue");
						// Lowered during the pass to the soonest time any entry becomes due.
						long cycleTime = 3*60000; //Maximum amount of time to wait until next cycle

						/**
						 * Elements are checked in random order so that no resource
						 * stays "stuck" at the top of the queue.
						 */
						ArrayList queueCopy = new ArrayList(queue);
						while(!queueCopy.isEmpty()) {
							SyncBackoff resWait = (SyncBackoff)queueCopy.remove(generator.nextInt(queueCopy.size()));

							Space space = resWait.space;
							if (space.hasResource(resWait.resource.getResourceId())) { //Resource is still in the space
								if (currentTime > resWait.nextAllowedTime) { //Time for new retrieve
									if (!space.getDownloadQueue().hasResource(resWait.resource.getResourceId())) { //make sure it's not already in the download queue
										if (!space.getDownloadQueue().isTransferring(resWait.resource.getResourceId())) { //make sure it's not already downloading
											if (!space.getDownloadQueue().downloadSlotsFull()) { //Checks to see if space has free download slot

												Log.dev("ResourceDownloadQueue", "ATTEMPT REMOTE RETRIEVE OF QUEUED RESOURCE " + resWait.resource.getName() + " FOR ARCHIVE.");
												// The wait grows before the retrieve, so the backoff
												// still applies if retrieve throws into the
												// Throwable handler below.
												resWait.increaseWait();
												resWait.resource.retrieve(resWait.space.getSpaceId());
												// Refreshed because retrieve may take a while.
												currentTime = System.currentTimeMillis();
												long newCycleTime = resWait.nextAllowedTime - currentTime;
												if (cycleTime > newCycleTime) {
													cycleTime = newCycleTime > 0 ? newCycleTime : 0;
												}
												Log.dev("ResourceDownloadQueue", "DONE ATTEMPTING REMOTE RETRIEVE OF QUEUED RESOURCE " + resWait.resource.getName() + " FOR ARCHIVE.");
											}
											else {
												long newCycleTime = space.getDownloadQueue().getMinRetrievalTime();
												if (cycleTime > newCycleTime) {
													// Unlike the other branches, a non-positive minimum
													// retrieval time falls back to 3 minutes instead of
													// 0.
													cycleTime = newCycleTime > 0 ? newCycleTime : 3*60000;
												}
												UserInterfaceMessenger.sendUIMessage(220, space.getSpaceId()  + "|" + resWait.resource.getResourceId() + "|" + resWait.resource.getType());
												Log.dev("ResourceDownloadQueue", "DOWNLOAD SLOTS FILLED - WAITING " + cycleTime);
												// Ends the whole pass. The remaining entries are not
												// checked until the next cycle, and the message at
												// the end of the loop is skipped for this entry.
												break;
											}
										}
										else {
											Log.dev("ResourceDownloadQueue", resWait.resource.getName() + " is currently downloading.");
										}
									}
									else {
										Log.dev("ResourceDownloadQueue", resWait.resource.getName() + " is already cached.");
										remove(resWait.resource.getResourceId());
									}
								}
								else { //Is not yet time for another retrieve try
									long newCycleTime = resWait.nextAllowedTime - currentTime;
									if (cycleTime > newCycleTime) {
										cycleTime = newCycleTime > 0 ? newCycleTime : 0;
									}
								}

							}

							else { //Resource is no longer in the space.
								Log.dev("ResourceDownloadQueue", resWait.resource.getName() + " is no longer in the space.");
								remove(resWait.resource.getResourceId());
							}

							// Sent for every entry checked, including ones just removed.
							UserInterfaceMessenger.sendUIMessage(220, resWait.space.getSpaceId()  + "|" + resWait.resource.getResourceId() + "|" +  resWait.resource.getType());
						}


						// Example: a cycleTime of 0 becomes 10, so overdue entries never make the
						// loop spin without pausing.
						long timeToWait = (cycleTime > 10) ? cycleTime : 10; //minimum ten milliseconds per cycle
						Log.dev("ResourceDownloadQueue", "Waiting " + timeToWait + " milli seconds for next download queue cycle check.");

						/**
						 * Timed wait, so a notifyAll done right before this wait
						 * cannot hang the queue indefinitely.
						 */
						synchronized(this) {
							this.wait(timeToWait);
						}
					}
					else { //Nothing in queue... wait 3 minutes to check it again.
						synchronized(this) {
							// enqueue, wakeUp, resetForSpace or shutdown can end this wait early.
							this.wait(3*60000);
						}
					}

				}
				catch (Throwable e) {
					// Catching Throwable keeps the thread alive after any failure in a pass.
					Log.err("ResourceDownloadQueue", "FAILURE: PROBLEMS IN RESOURCE RETRIEVAL QUE.");
					Log.err("ResourceDownloadQueue", e);
				}
			}

		}
		catch (Exception e) {
			Log.err("ResourceDownloadQueue", "FATAL ERROR: ResourceQue:run()");
			Log.err("ResourceDownloadQueue", e);
		}
	}

	/**
	 * Matches the space by object identity. The thread is notified only if at least one entry was
	 * reset.
	 */
	public void resetForSpace(Space space) {
		boolean gotOne = false;
		Enumeration items = queue.elements();
		while(items.hasMoreElements()) {
			SyncBackoff res = (SyncBackoff)items.nextElement();
			if(res.space == space) {
				Log.dev("ResourceDownloadQueue", "Resetting: " + res.resource.getName() + " in download queue.");
				res.resetWait();
				gotOne = true;
			}
		}
		if(gotOne) {
			synchronized(this) {
				notifyAll();
			}
		}
	}
}
