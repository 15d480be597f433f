/*
 * Relays the stages of caching a binary resource to CacheProgressListener objects: a start,
 * progress values, then one doneCaching call whose flag is true on success and false on failure.
 * Each post method skips building an event when no listener is registered.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class CacheProgressEvent extends EventHost
{
	public void addProgressListener(CacheProgressListener listener) {
		addListener(listener);
	}

	public void removeProgressListener(CacheProgressListener listener) {
		removeListener(listener);
	}
	
	public void postStarted(final BinaryResource binaryResource) {
		if( hasListeners() ) {
			postEvent( new EventFunction() {
							public void fire(Listener listener) {
								((CacheProgressListener)listener).beginCaching(binaryResource); }});
		}
	}
	
	/**
	 * Unlike the other post methods, this one is synchronized on the event object, and value is
	 * passed to listeners unchanged.
	 */
	public synchronized void postProgress(final BinaryResource binaryResource,
										  final double value) {
		if( hasListeners() ) {
			postEvent( new EventFunction() {
							public void fire(Listener listener) {
								((CacheProgressListener)listener).progressCaching(binaryResource, value); }});
		}
	}
	
	public void postSucceeded(final BinaryResource binaryResource) {
		if( hasListeners() ) {
			postEvent( new EventFunction() {
							public void fire(Listener listener) {
								((CacheProgressListener)listener).doneCaching(binaryResource, true); }});
		}
	}
	
	public void postFailed(final BinaryResource binaryResource) {
		if( hasListeners() ) {
			postEvent( new EventFunction() {
							public void fire(Listener listener) {
								((CacheProgressListener)listener).doneCaching(binaryResource, false); }});
		}
	}
}
