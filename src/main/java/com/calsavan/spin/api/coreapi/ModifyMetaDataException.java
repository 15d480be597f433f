/*
 * Wraps an underlying exception, kept as the cause, under a fixed message.
 */
package com.calsavan.spin.api.coreapi;

public class ModifyMetaDataException extends Exception {
  ModifyMetaDataException(Exception e) {
    super("Unknown Space", e);
  }
}
