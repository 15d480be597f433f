package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

/**
 * An event listener interface for software updates.
 * @see            UpdateEvent
 */
public interface UpdateListener extends Listener {
  /**
   * An alert that a beta version has been released.
   * @param currentProductionVersion the current production version
   */
  public void betaAlert(String currentProductionVersion);

  /**
   * An alert that a new version is available.
   * @param newVersion the new version
   * @param updateURL where the update can be obtained
   */
  public void updateAlert(String newVersion, String updateURL);

  /**
   * An alert that a new version must be installed.
   * @param newVersion the new version
   */
  public void forcedUpdateAlert(String newVersion);
}
