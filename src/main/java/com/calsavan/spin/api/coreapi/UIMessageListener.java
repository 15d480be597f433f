/*
 * Receives coded UI messages; secretCode decides whether UIMessageProcessor accepts the
 * registration.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface UIMessageListener extends Listener {
    public void message(int code, String[] args);
    public int secretCode();
}
