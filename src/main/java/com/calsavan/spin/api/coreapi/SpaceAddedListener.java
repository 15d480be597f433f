/*
 * Callback pair for a newly added space and for a space invitation.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface SpaceAddedListener extends Listener {
  public void spaceAdded(Space space);
  public void spaceInvitation(Invitation invitation);
}
