/*
 * Checked exception whose message is "Unknown Person " followed by the id, so a null id gives
 * "Unknown Person null".
 */
package com.calsavan.spin.api.coreapi;

public class UnknownPersonException extends Exception {
  public UnknownPersonException(String id) {
    super("Unknown Person " + id);
  }

  public UnknownPersonException(String id, Throwable cause) {
    super("Unknown Person " + id, cause);
  }
}
