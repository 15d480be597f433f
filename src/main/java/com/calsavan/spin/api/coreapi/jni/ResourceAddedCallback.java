/*
 * Forwards resource-added events to native code together with the integer handle given at
 * construction, after the startup delay enforced by delayExecute in the base class.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Resource;
import com.calsavan.spin.api.coreapi.ResourceAddedListener;

public class ResourceAddedCallback extends Callback implements ResourceAddedListener {
    /**
     * Returned unchanged as the userData argument of each native call.
     */
    final int nativeHandle;

    public ResourceAddedCallback(int handle) {
	nativeHandle = handle;
    }
    
    /**
     * Native overload; the two-argument form keeps it apart from the one-argument listener method.
     */
    private native void resourceAdded(Resource resource, int userData);

    public void resourceAdded(final Resource resource) {
	delayExecute(
	    new Runnable() {
		public void run() {
		    dispatchResourceAdd(ResourceAddedCallback.this, resource, nativeHandle);
		}
	    }
	);
    }
    
    /**
     * Called from the delayed Runnable to reach the private native overload.
     */
    static void dispatchResourceAdd(ResourceAddedCallback callback, Resource resource, int user) {
	callback.resourceAdded(resource, user);
    }
}
