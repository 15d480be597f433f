/*
 * Receives the certificate event object itself after each license update.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface PeerCertificateListener extends Listener {
  void certificateUpdated(PeerCertificateEvent event);
}
