/*
 * Resource subtype whose createNew builds one for a space through createNewResource, under the
 * name "Space Data".
 */
package com.calsavan.spin.api.coreapi;

public final class SpaceMetaData extends Resource {
  static SpaceMetaData createNew(Space space, MetaDataWriter writer)
      throws CreateResourceException {
    return(SpaceMetaData) createNewResource(
      SpaceMetaData.class,
      space,
      "Space Data",
      writer);
  }
}
