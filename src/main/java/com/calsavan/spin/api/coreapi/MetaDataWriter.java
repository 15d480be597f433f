/*
 * Builds a MetaData store for MetaDataReader to read later, turning every value into a string.
 * Numbers become Java decimal text, booleans "true" or "false", dates epoch milliseconds, and
 * spaces, resources and people their IDs.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.api.common.MetaData;

import java.util.Date;

public class MetaDataWriter {
  /**
   * Package-private, so other classes in this package can reach the built store.
   */
  MetaData coreMetaData;


  public MetaDataWriter() {
    coreMetaData = new MetaData();
  }

  public MetaDataWriter(MetaDataWriter data) {
    coreMetaData = new MetaData(data.coreMetaData);

  }

  public final void put(String key, String value) {
    coreMetaData.put(key, value);
  }

  public final void put(String key, int value) {
    coreMetaData.put(key, Integer.toString(value));
  }

  public final void put(String key, long value) {
    coreMetaData.put(key, Long.toString(value));
  }
  
  public final void put(String key, Space space) {
    coreMetaData.put(key, space.getID());
  }
  
  public final void put(String key, Resource resource) {
    if (resource != null) {
      coreMetaData.put(key, resource.getID());
    } else {
      // A null resource is stored as an empty string rather than left out.
      coreMetaData.put(key, "");
    }
  }
  
  public final void put(String key, Person person) {
    coreMetaData.put(key, person.getID());
  }

  public final void put (String key, boolean value) {
    put(key, value ? "true" : "false");
  }

  public final void put(String key, double value) {
    put(key, Double.toString(value));
  }
  
  public final void put(String key, Date date) {
    put(key, Long.toString(date.getTime()));
  }
}
