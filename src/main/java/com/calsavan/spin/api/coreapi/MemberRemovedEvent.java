/*
 * Notifies MemberRemovedListener objects when a person leaves the space given at construction.
 * Listeners get no replay on registration, only later posts, and post does nothing when no
 * listener is registered.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

final class MemberRemovedEvent extends EventHost {
  private Space space;
  public MemberRemovedEvent(Space space) {
    this.space = space;
  }
  
  public final void add(MemberRemovedListener listener) {
    addListener(listener);
  }  
  
  public final void remove(MemberRemovedListener listener) {
    removeListener(listener);
  }
  
  final void post(final Person member) {    
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener listener) {
          ((MemberRemovedListener) listener).memberRemoved(space, member);
        }
      });
    }
  }
}
