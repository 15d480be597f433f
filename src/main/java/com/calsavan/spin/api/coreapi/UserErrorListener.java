/*
 * Error reporting callbacks; unlike the event listeners here, this interface does not extend
 * Listener.
 */
package com.calsavan.spin.api.coreapi;

public interface UserErrorListener {
  public void reportError(String errText);
  public void reportError(String errText, Exception e);
}
