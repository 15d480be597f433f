package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

/**
 * Listens to updates of a remote data retrieval for a resource.
 */
public interface RemoteResourceRetrieveListener extends Listener {

  /**
   * Informs listener that a remote data retrieval has additional
   * information.
   */
  public void resourceRetrieveUpdated(Resource r);

}
