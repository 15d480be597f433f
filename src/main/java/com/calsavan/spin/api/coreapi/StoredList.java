/*
 * An empty public class that declares no fields or methods.
 */
package com.calsavan.spin.api.coreapi;

public class StoredList {
}
