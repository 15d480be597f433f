package com.calsavan.util;

/**
 * Listener notified about the progress of a job.
 * 
 *
 */
public interface ProgressListener extends Listener {

	/**
	 * Indicates that progress is being made.
	 * 
	 * @param referenceObject
	 *            object that posted progress
	 * 
	 * @param completed
	 *            A value between 0 and 1 indicating the percentage of the job
	 *            that has completed.
	 */
	public void progress(Object referenceObject, double completed);

	/**
	 * Indicates that a job has succeeded.
	 * 
	 * @param referenceObject
	 *            object that posted progress
	 */
	public void succeeded(Object referenceObject);

	/**
	 * Indicates that a job has failed.
	 * 
	 * @param referenceObject
	 *            object that posted progress
	 */
	public void failed(Object referenceObject);
}
