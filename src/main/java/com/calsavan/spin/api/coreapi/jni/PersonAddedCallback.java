/*
 * Forwards person-added events to native code along with the integer handle given at construction.
 * Each event goes through delayExecute, so it runs inline once the startup delay has ended, or
 * otherwise on a daemon thread after it ends.
 */
package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.spin.api.coreapi.PersonAddedListener;

public class PersonAddedCallback extends Callback implements PersonAddedListener {
    /**
     * Passed back unchanged as userData on every native call.
     */
    final int nativeHandle;

    public PersonAddedCallback(int handle) {
	nativeHandle = handle;
    }
    
    private native void personAdd(Person person, int userData);

    public void personAdded(final Person person) {
	delayExecute(
	    new Runnable() {
		public void run() {
		    dispatchPersonAdd(PersonAddedCallback.this, person, nativeHandle);
		}
	    }
	);
    }
    
    /**
     * Static hop from the delayed Runnable into the private native method.
     */
    static void dispatchPersonAdd(PersonAddedCallback callback, Person person, int nativeHandle ) {
	callback.personAdd(person, nativeHandle);
    }
}
