/*
 * Receives the space that SpaceRemovedEvent.post announces as removed.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface SpaceRemovedListener extends Listener {
  public void spaceRemoved(Space space);
}
