/*
 * Person-removed listener handled entirely in native code, with no startup delay and no handle.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.spin.api.coreapi.PersonRemovedListener;

public class PersonRemovedCallback extends Callback implements PersonRemovedListener {
	public PersonRemovedCallback() { 
	    }

		public native void personRemoved(Person person);
	 
}
