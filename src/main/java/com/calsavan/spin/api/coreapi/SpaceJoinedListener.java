/*
 * Callbacks for a completed join and for a join that failed.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface SpaceJoinedListener extends Listener {
  public void spaceJoined(Space space);
  public void spaceJoinFailed(Invitation invitation);
}
