/*
 * Checked exception with the fixed message "Unknown Space" that always wraps a cause.
 */
package com.calsavan.spin.api.coreapi;

public class UnknownSpaceException extends Exception {
  public UnknownSpaceException(Throwable t) {
    super("Unknown Space", t);
  }
}
