/*
 * Relays integer flags to QOSListener instances. Its two post overloads match the listener's two
 * qos methods, one tied to a person and one not, and each builds nothing when there are no
 * listeners.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

public class QOSEvent extends EventHost {
    public final void add(QOSListener l) {
        addListener(l);
    }

    public final void remove(QOSListener l) {
        removeListener(l);
    }

    void post(final Person person, final int flag) {
        if (hasListeners())
            postEvent(new EventFunction() {
                public void fire(Listener l) {
                    ((QOSListener)l).qos(person, flag);
                }
            });
    }

    /**
     * Person-free variant that calls the single-argument qos on each listener.
     */
    void post(final int flag) {
        if (hasListeners())
            postEvent(new EventFunction() {
                public void fire(Listener l) {
                    ((QOSListener)l).qos(flag);
                }
            });
    }
}
