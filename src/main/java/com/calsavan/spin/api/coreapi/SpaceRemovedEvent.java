/*
 * Per-space host that announces removal through syncPostEvent, while the other hosts here use
 * postEvent. An exception from one listener is caught inside fire.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

final class SpaceRemovedEvent extends EventHost {
  private Space space;

  SpaceRemovedEvent(Space space) {
    this.space = space;
  }

  public final void add(SpaceRemovedListener listener) {
    addListener(listener);
  }

  public final void remove(SpaceRemovedListener listener) {
    removeListener(listener);
  }

  final void post() {
    if (hasListeners()) {
      syncPostEvent(new EventHost.EventFunction() {
          public void fire(Listener listener) {
            SpaceRemovedListener removedListener =
                    (SpaceRemovedListener) listener;
            // An exception from a listener is printed to standard output and does not propagate
            // out of fire.
            try {
              removedListener.spaceRemoved(space);
            } catch (Exception e) {
              e.printStackTrace(System.out);
            }
          }
        });
    }
  }
}
