/*
 * Per-space host for join outcomes. postJoined tells each listener the space was joined and then
 * unregisters that listener, so it fires only once, while postJoinFailed notifies listeners
 * without unregistering them.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

final class SpaceJoinedEvent extends EventHost {
  private Space space;

  public SpaceJoinedEvent(Space space) {
    this.space = space;
  }

  public final void add(SpaceJoinedListener listener, boolean synchronous) {
    // With synchronous true and a space that is not an invitation, the listener hears spaceJoined
    // at once on the caller's thread, before it is registered.
    if (synchronous && !space.isInvitation()) {
      listener.spaceJoined(space);
    }
    addListener(listener);
  }

  public final void remove(SpaceJoinedListener listener) {
    removeListener(listener);
  }

  final void postJoined() {
    if (hasListeners()) {
      postEvent(
        new EventHost.EventFunction() {
          public void fire(Listener listener) {
            SpaceJoinedListener joinedListener = (SpaceJoinedListener) listener;
            joinedListener.spaceJoined(space);
            // remove this listener, since the event is now in the past once it occurs
            remove(joinedListener);
          }
        });
    }
  }

  final void postJoinFailed() {
    if (hasListeners()) {
      postEvent(
        new EventHost.EventFunction() {
          // The space is passed where an Invitation is expected, so Space must be assignable to
          // Invitation.
          public void fire(Listener listener) {
            ((SpaceJoinedListener) listener).spaceJoinFailed(space);
          }
        });
    }
  }
}
