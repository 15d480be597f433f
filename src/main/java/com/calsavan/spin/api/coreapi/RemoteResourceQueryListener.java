package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

/**
 * Listens to the progress of a remote resource query.
 */
public interface RemoteResourceQueryListener extends Listener {

  /**
   * Informs listener that a remote resource query has been started.
   */
  public void queryResourceInitiated(Resource r);

  /**
   * Informs listener that a remote resource query has found additional
   * results.
   */
  public void queryResourceQueryUpdated(Resource r);

  /**
   * Informs listener that a remote resource query has completed.
   */
  public void queryResourceQueryComplete(Resource r);

}
