/*
 * Delivers space-added and invitation notices to SpaceAddedListener objects, and can replay the
 * spaces that already exist to a newly registered listener. add takes a snapshot from
 * Space.getSpaces and registers the listener inside one lock on the SpaceManager instance, then
 * queues replay events addressed only to that listener. postAdded and postInvitation later
 * broadcast to every registered listener.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

import unnamed.SpaceManager;

final class SpaceAddedEvent extends EventHost {
  public final synchronized void add(SpaceAddedListener listener, boolean sendExisting) {
    if (sendExisting) {
      Space[] spaces;
      // The snapshot and the registration share this lock, so code holding the same lock cannot
      // add a space between the two steps.
      synchronized (SpaceManager.getInstance()) {
        spaces = Space.getSpaces();
        addListener(listener);
      }
      for (int i = 0; i < spaces.length; i++) {
        final Space space = spaces[i];
        // An invitation space gets spaceInvitation first and then spaceAdded as well, so the
        // listener receives two events for it.
        if (space.isInvitation()) {
          postEvent(new EventHost.EventFunction() {
              public void fire(Listener target) {
                  ((SpaceAddedListener) target).spaceInvitation(space);
              }
          }, listener);
        }
        postEvent(new EventHost.EventFunction() {
            public void fire(Listener target) {
                ((SpaceAddedListener) target).spaceAdded(space);
            }
          }, listener);
      }
    } else {
      addListener(listener);
    }
  }

  public final void remove(SpaceAddedListener listener) {
    removeListener(listener);
  }

  final synchronized void postAdded(final Space space) {
    // Nothing is queued when no listener is registered.
    if (hasListeners()) {
      postEvent(new EventHost.EventFunction() {
          public void fire(Listener listener) {
            ((SpaceAddedListener) listener).spaceAdded(space);
          }
        });
    }
  }

  final void postInvitation(final Invitation invitation) {
    if (hasListeners()) {
      postEvent(new EventHost.EventFunction() {
          public void fire(Listener listener) {
            ((SpaceAddedListener) listener).spaceInvitation(invitation);
          }
        });
    }
  }
}
