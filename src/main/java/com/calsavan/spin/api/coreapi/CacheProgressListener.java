package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

/**
 * Receivers of CacheProgressEvent. Success and failure both end with doneCaching, told apart by
 * its boolean.
 */
public interface CacheProgressListener extends Listener
{
	/**
	 * Notifies this listener when the caching has started.
	 * @param resource specifies the resource that is being cached.
	 */
	public void beginCaching(BinaryResource resource);
	
	/**
	 * Notifies this listener of the state of the caching transfer.
	 * @param cacheResource specifies the resource that is being cached.
	 */
	public void progressCaching(BinaryResource cacheResource, double value);
	
	/**
	 * Notifies this listener that the caching attempt is complete.
	 * @param cacheResource specifies the resource that is being cached.
	 * @param successful indicates whether the resource was successfully
	 * cached.
	 */
	public void doneCaching(BinaryResource cacheResource, boolean successful);
}
