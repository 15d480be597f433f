/*
 * Each post method queues one call for each registered UpdateListener, carrying its version
 * strings, and queues nothing when no listener is registered. add and remove only forward to the
 * base host.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

/**
 * Posts software update alerts (beta, regular and forced updates) to
 * registered {@link UpdateListener}s.
 */
public class UpdateEvent extends EventHost {
  public final void add(UpdateListener listener) {
    addListener(listener);
  }

  public final void remove(UpdateListener listener) {
    removeListener(listener);
  }

  void postBeta(final String currentProductionVersion) {
    if (hasListeners()) {
      // The captured string is read only when the dispatcher runs fire, not at the moment of
      // posting.
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((UpdateListener) l).betaAlert(currentProductionVersion);
        }
      });
    }
  }

  void postUpdate(final String newVersion, final String updateURL) {
    if (hasListeners()) {
      // Both strings are captured unchanged and handed to updateAlert together for each listener.
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((UpdateListener) l).updateAlert(newVersion, updateURL);
        }
      });
    }
  }

  void postForceUpdate(final String newVersion) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((UpdateListener) l).forcedUpdateAlert(newVersion);
        }
      });
    }
  }
}
