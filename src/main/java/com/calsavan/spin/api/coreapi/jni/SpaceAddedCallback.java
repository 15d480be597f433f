/*
 * Forwards new spaces and space invitations to native code, each paired with the integer handle
 * given at construction. Both events go through delayExecute. They therefore run inline once the
 * startup delay has ended, or otherwise on a daemon thread that waits for it. The two events share
 * one handle and one delay, but neither waits for the other.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Invitation;
import com.calsavan.spin.api.coreapi.Space;
import com.calsavan.spin.api.coreapi.SpaceAddedListener;

public class SpaceAddedCallback extends Callback implements SpaceAddedListener {
    /**
     * Shared by both the space and the invitation paths as userData.
     */
    final int nativeHandle;

    public SpaceAddedCallback(int handle) {
	nativeHandle = handle;
    }
    
    private native void spaceAdd(Space space, int userData);

    
    /**
     * Second native entry on the same object, so one registered listener also covers invitations.
     */
    private native void spaceInvitation(Invitation invitation, int userData);

    public void spaceAdded(final Space space) {
	delayExecute(
	    new Runnable() {
		public void run() {
		    dispatchSpaceAdd(SpaceAddedCallback.this, space, nativeHandle);
		}
	    }
	);
    }

    public void spaceInvitation(final Invitation invitation) {
	delayExecute(
	    new Runnable() {
		public void run() {
		    dispatchSpaceInvitation(SpaceAddedCallback.this, invitation, nativeHandle);
		}
	    }
	);
    }
    
    /**
     * Static bridges from the delayed Runnables into the private native methods.
     */
    static void dispatchSpaceAdd(SpaceAddedCallback callback, Space space, int nativeHandle) {
	callback.spaceAdd(space, nativeHandle);
    }
    
    static void dispatchSpaceInvitation(SpaceAddedCallback callback, Invitation invitation, int nativeHandle) {
	callback.spaceInvitation(invitation, nativeHandle);
    }
}
