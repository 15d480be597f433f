/*
 * Checked exception whose message is "Unknown Peer " followed by the id, so a null id gives
 * "Unknown Peer null".
 */
package com.calsavan.spin.api.coreapi;

public class UnknownPeerException extends Exception {
  public UnknownPeerException(String id) {
    super("Unknown Peer " + id);
  }

  public UnknownPeerException(String id, Throwable cause) {
    super("Unknown Peer " + id, cause);
  }
}
