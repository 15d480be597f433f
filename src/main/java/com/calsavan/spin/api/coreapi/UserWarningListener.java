/*
 * Warning text callback; unlike the event listeners here, this interface does not extend Listener.
 */
package com.calsavan.spin.api.coreapi;

public interface UserWarningListener {
  public void displayWarning(String infoText);
}
