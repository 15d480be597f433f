package com.calsavan.util;

/**
 * This class represents a progress notification.
 * 
 *
 */
public class ProgressEvent extends EventHost {

	/**
	 * Reference Object.
	 */
	private final Object refObject;

	/**
	 * Indicates an operation whose progress is not known.
	 */
	public static final double UNKNOWN = -2.0;

	/**
	 * Indicates an operation that has failed.
	 */
	public static final double FAILED = -1.0;

	/**
	 * Indicates an operation that succeeded.
	 */
	public static final double SUCCEEDED = 2.0;

	/**
	 * The current status of the progress operation.
	 */
	private double currentStatus;

	/**
	 * Protects access to the currentStatus.
	 */
	private Object succeededLock = new Object();

	/**
	 * Constructs a ProgressEvent that stores the object that is progressing.
	 * 
	 * @param refObject
	 *            object that is progressing
	 * @param currentStatus
	 *            an initial status
	 */
	public ProgressEvent(Object refObject, double currentStatus) {
		this.refObject = refObject;
		// The status is taken as given, so passing SUCCEEDED makes later listeners get succeeded()
		// straight away when notifyCurrent is set.
		this.currentStatus = currentStatus;
	}

	/**
	 * Constructs a ProgressEvent given the specified dispatcher and refObject.
	 * 
	 * @param eventDispatcher
	 *            the dispatcher used to deliver events.
	 * @param refObject
	 *            object that is progressing
	 */
	public ProgressEvent(EventDispatcher eventDispatcher, Object refObject) {
		// currentStatus starts at 0.0 here, so a listener added with notifyCurrent gets
		// progress(ref, 0.0) before anything has been posted.
		super(eventDispatcher);
		this.refObject = refObject;
	}

	/**
	 * Adds a progress listener, optionally notifying the listener with
	 * currentStatus.
	 * 
	 * @param progressListener
	 *            notify this listener on future and past progress events
	 * @param notifyCurrent
	 *            If true, then the ProgressListener will be notified about the
	 *            current status. Otherwise, if the progress event has already
	 *            finished, then the ProgressListener is not notified.
	 */
	public void addProgressListener(ProgressListener progressListener,
			boolean notifyCurrent) {
		// Registration and the immediate notification share the lock used by status updates, so
		// the status cannot change between the two.
		synchronized (succeededLock) {
			addListener(progressListener);

			if (notifyCurrent) {
				// Exact == comparison works because the sentinels are assigned as constants.
				// Progress values from 0.0 to 1.0 never equal -2, -1 or 2.
				if (currentStatus == SUCCEEDED)
					progressListener.succeeded(refObject);
				else if (currentStatus == FAILED)
					progressListener.failed(refObject);
				else if (currentStatus == UNKNOWN)
					;
				else
					progressListener.progress(refObject, currentStatus);
			}
		}
	}

	/**
	 * Remove a progress listener.
	 * 
	 * @param progressListener
	 *            This progress Listener will no longer be notified of events.
	 */
	public void removeProgressListener(ProgressListener progressListener) {
		removeListener(progressListener);
	}

	/**
	 * Indicates that ReferenceObject is reporting progress.
	 * 
	 * @param completed
	 *            a number between 0.0 and 1.0 (inclusively) indicating the
	 *            percentage of the entire job that has completed.
	 */
	public synchronized void postProgress(final double completed) {
		// Only the status write is locked. The event is posted outside the lock, so listener
		// callbacks never run while succeededLock is held.
		synchronized (succeededLock) {
			currentStatus = completed;
		}

		// Skips building and posting an event when nobody is listening.
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ProgressListener) listener).progress(refObject, completed);
				}
			});
		}
	}

	/**
	 * Reports that progress has completed successfully.
	 */
	public void postSucceeded() {
		synchronized (succeededLock) {
			currentStatus = SUCCEEDED;
		}

		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ProgressListener) listener).succeeded(refObject);
				}
			});
		}
	}

	/**
	 * Indicates that progress has failed.
	 */
	public void postFailed() {
		synchronized (succeededLock) {
			currentStatus = FAILED;
		}

		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ProgressListener) listener).failed(refObject);
				}
			});
		}
	}
}
