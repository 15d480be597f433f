/*
 * Receives the space and the person added to it.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface MemberAddedListener extends Listener {
  public void memberAdded(Space space, Person member);
}
