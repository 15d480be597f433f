/*
 * Tells registered PersonRemovedListener instances that the one Person fixed at construction was
 * removed, and skips posting entirely when nobody listens.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class PersonRemovedEvent extends EventHost {
    Person person;

    public PersonRemovedEvent(final Person pp_) {
        person = pp_;
    }

    public final void add(PersonRemovedListener lis_) {
        addListener(lis_);
    }

    public final void remove(PersonRemovedListener lis_) {
        removeListener(lis_);
    }

    /**
     * Sends the stored person and takes no argument, unlike PersonChangedEvent.fire.
     */
    void post() {
        if (hasListeners())
            postEvent(new EventFunction() {
                public void fire(Listener l) {
                    ((PersonRemovedListener)l).personRemoved(person);
                }
            });
    }
}
