package com.calsavan.spin.api.coreapi;

public final class SpaceMetaData extends Resource {
  static Class spaceMetaDataClass = null;

  static SpaceMetaData createNew(Space space, MetaDataWriter writer)
      throws CreateResourceException {
    return(SpaceMetaData) createNewResource(
      spaceMetaDataClass != null
          ? spaceMetaDataClass
          : (spaceMetaDataClass
              = loadClass("com.calsavan.spin.api.coreapi.SpaceMetaData")),
      space,
      "Space Data",
      writer);
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
