/*
 * Receives the space and the member removed from it.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface MemberRemovedListener extends Listener {
  public void memberRemoved (Space space, Person member);
}
