/*
 * Notifies PersonAddedListener instances of added persons. post hands one person to every
 * registered listener. add with existingFlag set also replays each current person to the new
 * listener, and it takes the snapshot and registers while holding the PersonManager instance's
 * lock, so nothing else locking that instance can run between those two steps.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

import unnamed.PersonManager;

final class PersonAddedEvent extends EventHost {
    public final synchronized void add(
        PersonAddedListener listener, boolean existingFlag) {
        if (existingFlag) {
            // Atomically, because this must not miss any events.
            Person[] persons;
            synchronized(PersonManager.getInstance()) {
                persons = Person.getPersons();
                addListener(listener);
            }
            // The replay runs after the PersonManager lock is released, and each call gives the
            // new listener to the two-argument postEvent.
            for (int i=0; i<persons.length; i++) {
                final Person person = persons[i];
                postEvent(new EventFunction(){
                    public void fire(Listener l) {
                        ((PersonAddedListener)l).personAdded(person);
                    }
                }, listener);
            }
        } else {
            addListener(listener);
        }
    }

    public final void remove(PersonAddedListener listener) {
        removeListener(listener);
    }

    final synchronized void post(final Person person) {
        if (hasListeners())
            postEvent(new EventFunction() {
                public void fire(Listener l) {
                    ((PersonAddedListener)l).personAdded(person);
                }
            });
    }
}
