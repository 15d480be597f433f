/*
 * Informational text callback; unlike the event listeners here, this interface does not extend
 * Listener.
 */
package com.calsavan.spin.api.coreapi;

public interface UserInformationListener {
  public void displayInformation(String infoText);
}
