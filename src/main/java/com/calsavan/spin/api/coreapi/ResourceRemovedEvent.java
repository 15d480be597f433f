package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

final class ResourceRemovedEvent extends EventHost {

  private Resource resource;

  ResourceRemovedEvent(Resource r) {
    this.resource = r;
  }

  /**
   * Add, remove and post share this object's lock, so registration and posting never interleave.
   */
  final synchronized void add(ResourceRemovedListener l) {
    // A dead resource notifies the listener at once, on the caller's thread, without registering
    // it.
    if (resource.isAlive()) {
      addListener(l);
    }
    else {
      // if the resource was deleted inbetween the determination
      // and the send it'd be good to get the notification
      //
      l.resourceRemoved(resource);
    }
  }

  final synchronized void remove(ResourceRemovedListener l) {
    removeListener(l);
  }

  final synchronized void post() {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((ResourceRemovedListener) l).resourceRemoved(resource);
        }
      });
    }
  }
}
