package com.calsavan.util;

/**
 * Interface for managing listeners within event hosts.
 *
 */
public interface Listener {
}
