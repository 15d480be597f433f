/*
 * Space-removed listener handled entirely in native code, with no startup delay and no handle.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Space;
import com.calsavan.spin.api.coreapi.SpaceRemovedListener;

public class SpaceRemovedCallback extends Callback implements SpaceRemovedListener {
	
	public SpaceRemovedCallback() { 
	    }
	 
	   public native void spaceRemoved(Space space); 

}
