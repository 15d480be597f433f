/*
 * Callback given the removed Resource; ResourceRemovedEvent calls it directly if the resource is
 * already dead.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface ResourceRemovedListener extends Listener {

  public void resourceRemoved(Resource r);

}
