package com.calsavan.spin.api.coreapi;

/**
 * Implemented by Resource and Space; createNewResource treats every non-Resource container as a
 * Space.
 */
public interface ResourceContainer {

  // create not allowed, you should do it through
  // "Resource.createNewResource(Class...)".

  public Resource[] getChildResources(Class resourceClass);

  public Resource[] getChildResources();

  public void addChildResourceAddedListener(ResourceAddedListener l, boolean existingFlag);

  public void removeChildResourceAddedListener(ResourceAddedListener l);

  /**
   * Are we a property of a space or resource?
   */
  public ResourceContainer getParent();

  public Space getSpace();

  /**
   * Remove this from the parent
   */
  public void remove();

}
