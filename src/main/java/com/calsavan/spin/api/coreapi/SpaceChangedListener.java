/*
 * Receives the changed space that SpaceChangedEvent.post sends.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface SpaceChangedListener extends Listener {
  public void spaceChanged(Space space);
}
