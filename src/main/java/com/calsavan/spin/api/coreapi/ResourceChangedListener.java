/*
 * Callback that receives the Resource that ResourceChangedEvent reports as changed.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface ResourceChangedListener extends Listener {

  public abstract void resourceChanged(Resource r);

}
