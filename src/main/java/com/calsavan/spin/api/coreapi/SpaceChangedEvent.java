/*
 * Per-space host that tells registered SpaceChangedListener objects that the space it was built
 * with has changed. post queues one spaceChanged call for each listener and does nothing when none
 * are registered.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class SpaceChangedEvent extends EventHost {
  private Space space;

  SpaceChangedEvent(Space space) {
    this.space = space;
  }

  public final void add(SpaceChangedListener listener) {
    addListener(listener);
  }

  public final void remove(SpaceChangedListener listener) {
    removeListener(listener);
  }

  void post() {
    if (hasListeners()) {
      postEvent(new EventHost.EventFunction() {
          public void fire(Listener listener) {
            ((SpaceChangedListener) listener).spaceChanged(space);
          }
        });
    }
  }
}
