/*
 * Checked exception whose message is "Unknown Resource " followed by the id, so a null id gives
 * "Unknown Resource null".
 */
package com.calsavan.spin.api.coreapi;

public class UnknownResourceException extends Exception {
  public UnknownResourceException(String id) {
    super("Unknown Resource " + id);
  }

  public UnknownResourceException(String id, Throwable cause) {
    super("Unknown Resource " + id, cause);
  }
}
