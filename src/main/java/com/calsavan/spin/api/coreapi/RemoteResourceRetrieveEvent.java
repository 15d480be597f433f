/*
 * Posts retrieval-progress updates for the one Resource given at construction to each registered
 * RemoteResourceRetrieveListener.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class RemoteResourceRetrieveEvent extends EventHost {

  private Resource resource;

  RemoteResourceRetrieveEvent(Resource r) {
    this.resource = r;
  }

  public final void add(RemoteResourceRetrieveListener l) {
    addListener(l);
  }

  public final void remove(RemoteResourceRetrieveListener l) {
    removeListener(l);
  }

  /**
   * Carries nothing but the resource, and posts without a hasListeners check.
   */
  public void remoteResourceRetrieveRequestUpdated() {
    postEvent(new EventFunction() {
      public void fire(Listener l) {
        ((RemoteResourceRetrieveListener)l).resourceRetrieveUpdated(resource);
      }
    });
  }

}
