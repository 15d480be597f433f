/*
 * Keeps the last posted username and password and delivers them to LoginInfoListener objects,
 * including listeners registered after the post.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class LoginInfoEvent extends EventHost {
  
  private String username;
  private String password;
  /**
   * Set by post and never cleared; add checks it to decide whether there are stored credentials to
   * replay.
   */
  private boolean loginInfoHasBeenFired = false;
  
  public String getLoginUsername() {
    return username;
  }
  
  public String getLoginPassword() {
    return password;
  }
  
  public final void add(LoginInfoListener listener) {
    addListener(listener);
    if (loginInfoHasBeenFired) {
      // The replay calls the listener directly on the caller's thread instead of going through
      // postEvent, so a late listener gets the credentials at once.
      listener.loginInfo(username, password);
    }
  }
  
  public final void remove(LoginInfoListener listener) {
    removeListener(listener);
  }
  
  final void post(final String username, final String password) {
    this.username = username;
    this.password = password;
    loginInfoHasBeenFired = true;
    System.out.println("Firinglogininfoevent to listeners");
    if (hasListeners()) { 
      postEvent(new EventFunction() {
        public void fire(Listener listener) {
          System.out.println("Firing logininfoevent to someone");
          ((LoginInfoListener) listener).loginInfo(username, password);          
        }
      });
    }
  }
}
