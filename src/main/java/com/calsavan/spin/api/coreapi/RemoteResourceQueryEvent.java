/*
 * Reports the stages of a remote query for the one Resource fixed at construction: initiated,
 * updated with more results, and complete. Each stage maps to the matching
 * RemoteResourceQueryListener method, nothing here enforces that order, and callers post each
 * stage themselves.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class RemoteResourceQueryEvent extends EventHost {

  private Resource resource;

  RemoteResourceQueryEvent(Resource r) {
    this.resource = r;
  }

  public final void add(RemoteResourceQueryListener l) {
    addListener(l);
  }

  public final void remove(RemoteResourceQueryListener l) {
    removeListener(l);
  }

  /**
   * Unlike the Person event classes, these three methods post without first checking hasListeners.
   */
  public void remoteResourceQueryInitiated() {
    postEvent(new EventFunction() {
      public void fire(Listener l) {
        ((RemoteResourceQueryListener)l).queryResourceInitiated(resource);
      }
    });
  }

  public void remoteResourceQueryUpdated() {
    postEvent(new EventFunction() {
      public void fire(Listener l) {
        ((RemoteResourceQueryListener)l).queryResourceQueryUpdated(resource);
      }
    });
  }

  public void remoteResourceQueryComplete() {
    postEvent(new EventFunction() {
      public void fire(Listener l) {
        ((RemoteResourceQueryListener)l).queryResourceQueryComplete(resource);
      }
    });
  }

}
