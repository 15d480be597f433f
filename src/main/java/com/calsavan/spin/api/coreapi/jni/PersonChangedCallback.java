/*
 * Person-changed listener handled entirely in native code, with no startup delay and no handle.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.spin.api.coreapi.PersonChangedListener;

public class PersonChangedCallback extends Callback implements PersonChangedListener {
	public PersonChangedCallback() { 
	    }
	 
	   public native void personChanged(Person person); 
}
