/*
 * Notifies MemberAddedListener objects when a person joins the space given at construction; post
 * reports each new member to all listeners.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

final class MemberAddedEvent extends EventHost {

  private Space space;

  public MemberAddedEvent(Space space) {
    this.space = space;
  }

  public final void add(MemberAddedListener listener, boolean includeExisting) {
    if (includeExisting) {
      // The member list is read before the listener is registered; each existing member is then
      // posted with this listener passed to the two-argument postEvent.
      final Person[] members = space.getMembers();
      addListener(listener);
      for (int i = 0; i < members.length; i++) {
        // Each member is copied into a final local because the anonymous callback can only capture
        // final variables.
        final Person person = members[i];
        postEvent(new EventHost.EventFunction() {
            public void fire(Listener listener) {
              ((MemberAddedListener)listener).memberAdded(space, person);
            }
          }, listener);
      }
    }
    else {
      addListener(listener);
    }
  }

  public final void remove(MemberAddedListener listener) {
    removeListener(listener);
  }
  
  final void post(final Person member) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
          public void fire(Listener listener) {
            ((MemberAddedListener)listener).memberAdded(space, member);
          }
        });
    }
  }  
}
