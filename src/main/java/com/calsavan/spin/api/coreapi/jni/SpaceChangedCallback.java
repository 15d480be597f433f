/*
 * Space-changed listener handled natively, with only the inherited constructor and no delay.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Space;
import com.calsavan.spin.api.coreapi.SpaceChangedListener;

public class SpaceChangedCallback extends Callback implements SpaceChangedListener {
	 public native void spaceChanged(Space space); 

}
