/*
 * Member-removed listener whose handler is native; events go directly to native code and never
 * pass through delayExecute.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.MemberRemovedListener;
import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.spin.api.coreapi.Space;

public class MemberRemovedCallback extends Callback implements MemberRemovedListener {

	public MemberRemovedCallback() { 
	}
	 public native void memberRemoved(Space space, Person person);

		
	
}
