/*
 * Receives the username and password that LoginInfoEvent posts or replays.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface LoginInfoListener extends Listener {
  public void loginInfo(String username, String password);
}
