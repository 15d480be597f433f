/*
 * Notifies ResourceChangedListener instances that its Resource changed; Resource creates one per
 * instance and disposes it in disassociateWithCoreResource.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class ResourceChangedEvent extends EventHost {

  private Resource resource;

  ResourceChangedEvent(Resource r) {
    this.resource = r;
  }

  public final void add(ResourceChangedListener l) {
    addListener(l);
  }

  public final void remove(ResourceChangedListener l) {
    removeListener(l);
  }

  /**
   * No-argument overload of the inherited postEvent that posts even when no listener is
   * registered.
   */
  public void postEvent() {
    postEvent(new EventFunction() {
      public void fire(Listener l) {
        ((ResourceChangedListener) l).resourceChanged(resource);
      }
    });
  }

}
