/*
 * Receives typed text messages sent by UserInterfaceMessenger.sendUIMessage, which ignores the
 * returned int.
 */
package com.calsavan.spin.api.ui;

import java.util.EventListener;

public interface UserInterfaceListener extends EventListener {
  public int message(int msgType, String param);
}
