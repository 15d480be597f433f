/*
 * Minimal lifecycle contract of startup and shutdown, each returning a boolean.
 */
package com.calsavan.spin.api.service;

public interface Service {
  public boolean startup();
  public boolean shutdown();
}
