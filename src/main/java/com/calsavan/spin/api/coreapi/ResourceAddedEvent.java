package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

/**
 * Resource additions for one space.
 */
class ResourceAddedEvent extends EventHost {

  private Space space;

  ResourceAddedEvent(Space s) {
    this.space = s;
  }

  /**
   * With existingFlag true, each resource in the space at registration time is also sent to this
   * listener.
   */
  public final void add(ResourceAddedListener lis, boolean existingFlag) {
    if (existingFlag) {
      // Copy the existing resources, then add the listener.
      //
      final Resource[] resources = space.getAllResources();
      addListener(lis);

      // Loop through the copy of the array send a (late) event for
      // for each of the existing resources.
      //
      for (int i = 0; i < resources.length; i++) {
        final Resource resource = resources[i];
        // The extra listener argument targets the replay at the new listener only.
        postEvent(new EventFunction() {
          public void fire(Listener l) {
            ((ResourceAddedListener) l).resourceAdded(resource);
          }
        }, lis);
      }
    }
    else {
      // i.e. we don't get the ones that are already added.
      addListener(lis);
    }
  }

  public final void remove(ResourceAddedListener listener) {
    removeListener(listener);
  }

  public final void post(final Resource resource) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((ResourceAddedListener) l).resourceAdded(resource);
        }
      });
    }
  }
}
