/*
 * Queues coded UI messages with string arguments to UIMessageListener objects on this host's own
 * named dispatcher. add accepts only a listener whose secretCode matches the constant it checks.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventDispatcher;
import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

public class UIMessageProcessor extends EventHost {
  public UIMessageProcessor() {
    // Passes its own dispatcher to the base class instead of using the implicit no-argument
    // constructor that the other hosts here rely on.
    super(new EventDispatcher(1, "UIMessageProcessor"));
  }

  public void add(UIMessageListener listener) {
    // a listener without the expected code fails here with a NullPointerException
    if (listener.secretCode() != 3294) {
      listener = null;
      listener.secretCode();
    }
    addListener(listener);
  }

  public void remove(UIMessageListener listener) {
    removeListener(listener);
  }

  synchronized void postMessage(final int code, final String[] parameters) {
    // No hasListeners check comes before posting here, unlike the other hosts.
    postEvent(new EventFunction() {
            public void fire(Listener listener) {
              ((UIMessageListener) listener).message(code, parameters);
            }
          });
  }
}
