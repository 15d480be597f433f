/*
 * Reports the outcome of joining through one invitation. A successful join calls native code with
 * the stored invitation and the new space, and a failure goes straight to native code.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Invitation;
import com.calsavan.spin.api.coreapi.Space;
import com.calsavan.spin.api.coreapi.SpaceJoinedListener;

public class SpaceJoinedCallback extends Callback implements SpaceJoinedListener {
    /**
     * Fixed at construction and paired with every joined space reported.
     */
    final Invitation invitation;
    
    public SpaceJoinedCallback(Invitation invitation) {
	this.invitation = invitation;
    }
    
    private native void spaceJoined(Invitation invitation, Space space);

    /**
     * Runs on the caller's thread at once; there is no delayExecute here.
     */
    public void spaceJoined(final Space space) {
	spaceJoined(invitation, space);
    }
    
    public native void spaceJoinFailed(Invitation invitation);
}
