/*
 * Member-added listener whose handler is native, so each event goes straight to native code
 * without the base class delay.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.MemberAddedListener;
import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.spin.api.coreapi.Space;

public class MemberAddedCallback extends Callback implements MemberAddedListener {
	
	public MemberAddedCallback() { 
	    }

	public native void memberAdded(Space space, Person person);
	}
