/*
 * Notifies PersonChangedListener instances that a person changed. post sends the person fixed at
 * construction, while fire sends whichever person is passed in.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class PersonChangedEvent extends EventHost {
    Person person;

    public PersonChangedEvent(Person pp_) {
        person = pp_;
    }

    /**
     * Leaves person null, so post would deliver null and only fire supplies a person.
     */
    PersonChangedEvent() {
    }

    public final void add(PersonChangedListener lis_) {
        addListener(lis_);
    }

    public final void remove(PersonChangedListener lis_) {
        removeListener(lis_);
    }

    void post() {
        if (hasListeners())
            postEvent(new EventFunction() {
                public void fire(Listener l) {
                    ((PersonChangedListener)l).personChanged(person);
                }
            });
    }

    /**
     * The parameter shadows the field, so listeners get the argument rather than the stored
     * person.
     */
    void fire(final Person person) {
        if (hasListeners())
            postEvent(new EventFunction() {
                public void fire(Listener l) {
                    ((PersonChangedListener)l).personChanged(person);
                }
            });
    }
}
