/*
 * Signals a metadata key that has no value; the key field keeps that key for callers.
 */
package com.calsavan.spin.api.coreapi;

public class MissingMetaDataException extends Exception {
  public String key;

  public MissingMetaDataException(String key) {
    super("no metadata for '" + key + "'");
    this.key = key;
  }
}
