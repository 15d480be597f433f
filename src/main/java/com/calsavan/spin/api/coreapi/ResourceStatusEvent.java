/*
 * Relays resource query and retrieval status changes to registered ResourceStatusListener
 * instances through the EventHost base. Each notifying method first checks hasListeners(), so no
 * event object is built when nobody is listening. It then hands postEvent an EventFunction whose
 * fire method casts each listener and calls the matching callback with the captured arguments.
 * Session holds the single static instance and exposes add and remove through its own static
 * methods.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class ResourceStatusEvent extends EventHost {

	/**
	 * Registration only accepts ResourceStatusListener, which is what keeps the casts inside every
	 * fire body valid.
	 */
	public void addStatusListener(ResourceStatusListener listener) {
		addListener(listener);
	}

	public void removeStatusListener(ResourceStatusListener listener) {
		removeListener(listener);
	}

	public synchronized void queryStarted(final Resource binaryResource, final Person source) {
		if (hasListeners()) {
			// The arguments are final so the anonymous EventFunction can read them whenever
			// postEvent calls fire for each listener.
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ResourceStatusListener) listener).queryStarted(binaryResource, source);
				}
			});
		}
	}

	public void queryFinished(final BinaryResource binaryResource, final Person source, final boolean result,
			final int errorCode) {
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ResourceStatusListener) listener).queryFinished(binaryResource, source, result, errorCode);
				}
			});
		}
	}

	public void retrieveStarted(final BinaryResource binaryResource, final Person source) {
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ResourceStatusListener) listener).retrieveStarted(binaryResource, source);
				}
			});
		}

	}

	/**
	 * The int result is passed to listeners unchanged; its meaning is set by the caller.
	 */
	public void retrieveFailed(final BinaryResource binaryResource, final Person source, final int result) {
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ResourceStatusListener) listener).retrieveFailed(binaryResource, source, result);
				}
			});
		}
	}

	/**
	 * Request added and removed events carry only the resource, with no person attached.
	 */
	public void retrieveRequestAdded(final BinaryResource binaryResource) {
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ResourceStatusListener) listener).retrieveRequestAdded(binaryResource);
				}
			});
		}
	}

	public void retrieveRequestRemoved(final BinaryResource binaryResource) {
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((ResourceStatusListener) listener).retrieveRequestRemoved(binaryResource);
				}
			});
		}
	}
}
