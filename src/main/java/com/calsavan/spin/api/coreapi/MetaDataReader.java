/*
 * Reads typed values from a MetaData store by key, always through their string form. getString is
 * the base; the number, date and boolean getters parse its result, and the reference getters look
 * it up. A null store or an absent key raises MissingMetaDataException, except in containsKey,
 * which just answers false.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.api.common.MetaData;

import java.util.Date;
import java.util.Enumeration;

/**
 * The MetaData class provides a way to reference people, spaces or resources.
 */
public class MetaDataReader {
  private MetaData coreMetaData;

  MetaDataReader(MetaData data) {
    coreMetaData = data;
  }

  public final String getString(String key) throws MissingMetaDataException {
    if (coreMetaData == null) {
      throw new MissingMetaDataException(key);
    }
    Object value = coreMetaData.get(key);
    if (value != null) {
      return value.toString();
    }
    throw new MissingMetaDataException(key);
  }

  public Enumeration getKeys() {
    return coreMetaData.keys();
  }

  public boolean containsKey(String key) {
    if (coreMetaData == null) {
      return false;
    }
    return coreMetaData.containsKey(key);
  }

  public final int getInt(String key) throws MissingMetaDataException {
    if (coreMetaData == null) {
      throw new MissingMetaDataException(key);
    }
    Object value = coreMetaData.get(key);
    if (value != null) {
      // Non-numeric text fails with NumberFormatException from parseInt, not with
      // MissingMetaDataException.
      return Integer.parseInt(value.toString());
    }
    throw new MissingMetaDataException(key);
  }

  public final long getLong(String key) throws MissingMetaDataException {
    if (coreMetaData == null) {
      throw new MissingMetaDataException(key);
    }
    Object value = coreMetaData.get(key);
    if (value != null) {
      return Long.parseLong(value.toString());
    }
    throw new MissingMetaDataException(key);
  }

  public final Space getSpaceReference(String key) throws UnknownSpaceException, MissingMetaDataException {
    return Space.getSpace(getString(key));
  }

  public final Person getPersonReference(String key) throws UnknownPersonException, MissingMetaDataException {
    // The stored string is a person ID, as MetaDataWriter.put writes it, and is resolved through
    // Person.getPerson.
    return Person.getPerson(getString(key));
  }

  public final Resource getResourceReference(String key) throws UnknownResourceException, MissingMetaDataException {
    return Resource.getResource(getString(key));
  }

  public final Date getDate(String key) throws MissingMetaDataException {
    String date = getString(key);
    // The string holds epoch milliseconds, as MetaDataWriter.put(String, Date) writes them; for
    // example "1000" gives one second past the epoch.
    long code = Long.parseLong(date);
    return new Date(code);
  }

  public final boolean getBoolean(String key) throws MissingMetaDataException {
    String value = getString(key);
    // Only "true", in any letter case, yields true; "yes", "1" or any other text yields false.
    return value.equalsIgnoreCase("true");
  }

  public final double getDouble(String key) throws MissingMetaDataException {
    return Double.valueOf(getString(key)).doubleValue();
  }
}
