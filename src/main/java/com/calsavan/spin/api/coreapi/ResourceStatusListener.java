/*
 * Callback contract for resource status events: ResourceStatusEvent calls one of these per posted
 * event, and Session registers implementations. Only queryStarted receives a plain Resource rather
 * than a BinaryResource.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface ResourceStatusListener extends Listener {

	public void queryStarted(Resource binaryResource, Person source);

	public void queryFinished(BinaryResource binaryResource, Person source, boolean result, int errorCode);

	public void retrieveStarted(BinaryResource binaryResource, Person source);

	public void retrieveFailed(BinaryResource binaryResource, Person source, int result);

	public void retrieveRequestAdded(BinaryResource binaryResource);

	public void retrieveRequestRemoved(BinaryResource binaryResource);

}
