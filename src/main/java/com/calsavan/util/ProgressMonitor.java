package com.calsavan.util;

/**
 * This is a simple progress manager
 *
 */
public interface ProgressMonitor extends ProgressListener{

	/**
	 * Returns true if progress reporting has been canceled, false otherwise.
	 * 
	 * @return A flag indicating whether progress has been canceled.
	 */
	public boolean isCanceled();
}
