package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.PeerManager;
import unnamed.SpinResourceManager;
import unnamed.SpaceManager;
import unnamed.SpaceUpdateManager;

/**
 * A container of both information about a remote, networked resource and access to that resource.
 */
public class Resource implements ResourceContainer {

  // ================================= INSTANCE FIELDS ========================================

  /**
     * The Space this Resource belongs to.
    **/
  Space space;

  /**
     * The ID of this Resource.
    **/
  String resourceID;

  /**
   * The corresponding unnamed.CoreResource.
   */
  unnamed.Resource coreResource;

  /**
   * Each resource owns these three event hosts; disassociateWithCoreResource disposes all of them
   * when the resource leaves the cache.
   */
  ChildResourceAddedEvent childResourceAddedEvent =
      new ChildResourceAddedEvent(this);

  ResourceRemovedEvent resourceRemovedEvent = new ResourceRemovedEvent(this);

  ResourceChangedEvent resourceChangedEvent = new ResourceChangedEvent(this);

  // use of soft references
  private static SoftReferenceHashtable resourceCache =
      new SoftReferenceHashtable();

  // ================================= FACTORY METHODS ========================================

  /**
   * Creates a new resource of the given type in the given container.
   *
   * @throws CreateResourceException
   */
  protected static Resource createNewResource(Class type,
                                              ResourceContainer container,
                                              String name,
                                              MetaDataWriter metaData)
      throws CreateResourceException {
    // Delegates by class name, so the stored type of the new resource is type.getName().
    return createNewResource(type.getName(), container, name, metaData);
  }

  /**
   * Creates a new resource; a null type name creates a plain Resource.
   *
   * @throws CreateResourceException
   */
  static Resource createNewResource(String typeName,
                                    ResourceContainer container,
                                    String name,
                                    MetaDataWriter metaData)
      throws CreateResourceException {

    // A null writer becomes an empty one, so callers may pass null.
    if (metaData == null) {
    metaData = new MetaDataWriter();
    }

    if (typeName == null) {
        typeName = Resource.class.getName();
    }

    String resourceID = null;

    // Every container that is not a Resource is cast to Space; another implementation fails here
    // with ClassCastException.
    if (container instanceof Resource) {
      Resource parent = (Resource)container;
      resourceID = parent.createChildResource(name, typeName, metaData);
    }
    else {
      Space parent = (Space)container;
      resourceID = parent.createChildResource(name, typeName, metaData);
    }

    try {
      // Get the object we just created so we can clear the
      // update chain it has.
      Resource resource = Resource.getResource(resourceID);
      resource.clearUpdatesForResourceAndChildren();

      return resource;
    }
    catch (UnknownResourceException ex) {
      // There's a chance the system lost the resource here
      throw new CreateResourceException(ex);
    }
  }

  /**
   * Binds this newly constructed object to its core resource and caches it under the ID. Holding
   * the cache lock keeps one object per ID; getResource already holds it when calling here, which
   * Java monitors allow.
   */
  void associateWithCoreResource(String id) throws UnknownResourceException {
    synchronized (resourceCache) {
      coreResource = SpinResourceManager.getInstance().getResource(id);
      // Assertions run only with -ea; otherwise a missing core resource fails below with
      // NullPointerException.
      assert coreResource != null;

      this.resourceID = id;

      String spaceID = coreResource.getSpaceId();
      try {
        space = Space.getSpace(spaceID);
      }
      catch (UnknownSpaceException ex) {
        // the resource must exist
        assert false;
        throw new UnknownResourceException(id, ex);
      }

      // getResource checks the cache first, so a second put for the same ID should never happen.
      assert !resourceCache.containsKey(this.getID());

      this.resourceCache.put(this.getID(), this);
    }
  }

  /**
   * Order matters: the event hosts are disposed first, then the cache entry goes and coreResource
   * is cleared under the cache lock, which makes isAlive false. getID still returns the old ID
   * afterwards, so toString can name the deleted resource.
   */
  protected void disassociateWithCoreResource() {

    resourceRemovedEvent.dispose();
    childResourceAddedEvent.dispose();
    resourceChangedEvent.dispose();

    synchronized (resourceCache) {
      // Remove this resource from the resource cache
      Object old = resourceCache.remove(this.getID());

      assert old == this; // remove should return this

      coreResource = null;
    }
  }

  /**
   * is this resource alive or is it deleted?
   */
  public boolean isAlive() {
    return coreResource != null;
  }

  /**
   * Cache lookup only: null, empty or uncached IDs yield null, and no object is ever created here.
   */
  static Resource getResourceIfInUse(String id) {
    if (id == null) {
      return null;
    }
    if (id.equalsIgnoreCase("")) {
      return null;
    }

    return (Resource)resourceCache.get(id);
  }

  public int getAddPosition() {
    return space.coreSpace.getResourceStamp(coreResource.getResourceId());
  }

  /**
   * Returns the one object for an ID, creating it on first use from the class named by the core
   * resource's type. Null and empty IDs give null instead of an exception.
   */
  public static Resource getResource(String id) throws UnknownResourceException {
    if (id == null) {
      return null;
    }
    if (id.equalsIgnoreCase("")) {
      return null;
    }

    // Lookup, construction and caching share one lock so two threads cannot create two objects for
    // one ID.
    synchronized (resourceCache) {
      Resource resource = (Resource)resourceCache.get(id);

      if (resource != null) {
        return resource;
      }

      Class returnClass = getClassFor(id);

      Constructor returnConstructor;
      try {
        // A null parameter list selects the public no-argument constructor, which every Resource
        // subclass must have.
        returnConstructor = returnClass.getConstructor(null);
      }
      catch (NoSuchMethodException ex) {
        // there must be a no arg constructor
        assert false;
        throw new UnknownResourceException(id, ex);
      }

      try {
        resource = (Resource)returnConstructor.newInstance(null);
        resource.associateWithCoreResource(id);

        return resource;
      }
      catch (InstantiationException ex) {
        // the class must be instantiable
        assert false;
        throw new UnknownResourceException(id, ex);
      }
      catch (IllegalAccessException ex) {
        // this means that the resources ctor is not public
        // they shouldn't be this way
        assert false;
        throw new UnknownResourceException(id, ex);
      }
      catch (IllegalArgumentException ex) {
        // ctor.newInstance(null) shouldn't break
        assert false;
        throw new UnknownResourceException(id, ex);
      }
      catch (InvocationTargetException ex) {
        // the target should only throw exceptions we already know about
        assert ex.getTargetException() instanceof UnknownResourceException;
        throw (UnknownResourceException)ex.getTargetException();
      }
    }
  }

  /**
   * Maps the stored type to a class; unknown or non-Resource types fall back to Resource, so only
   * a missing core resource throws.
   */
  private static Class getClassFor(String id) throws UnknownResourceException {
    unnamed.Resource resourceInfo = SpinResourceManager.getInstance().getResource(id);
    if (resourceInfo == null) {
      throw new UnknownResourceException(id);
    }

    String resourceClassName = resourceInfo.getType(); // get the class from the resource type

    Class returnClass;
    try {
      // find the specific Resource class named by the resource type, loaded
      // without running it; a type that isn't a Resource falls back as below
      returnClass = Class.forName(resourceClassName, false, Resource.class.getClassLoader());
      if (!Resource.class.isAssignableFrom(returnClass)) {
        returnClass = Resource.class;
      }
    }
    catch (ClassNotFoundException ex) {
      // if this isn't a class on the classpath fall back to
      // the plain com.calsavan.spin.api.coreapi.Resource
      returnClass = Resource.class;
    }

    return returnClass;
  }

  // ================================= Public METHODS ========================================

  /**
   * Removes this Resource from the Space it lives in.
   **/
  public final void remove() {
    space.removeResource(this);
  }

  /**
   * Removes any data that has been archived for this resource.
   **/
  public final void removeArchivedData() {
    space.coreSpace.getDownloadQueue().removeArchivedData(this.getID());
  }

  /**
   * Helper method to tell if the meta data entries in the specified meta data writer
   * would cause the corresponding core meta data entries on this resource to change.
   */
  private boolean wouldModify(MetaDataWriter metaDataWriter) {
    // Stops at the first entry that is new or differs from the stored copy; an empty writer
    // returns false. The name is compared with getResourceName, which gives an empty string for a
    // null name.
    MetaData metaDataCopy = coreResource.getMetaDataCopy();
    MetaData toSet = metaDataWriter.coreMetaData;

    Enumeration keys = toSet.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();

      if (key.equals("name")) {
        Object newName = toSet.get(key);
        if (!newName.equals(getResourceName()))
          return true;
        continue;
      }
      if (!metaDataCopy.containsKey(key))
        return true;
      if (!metaDataCopy.get(key).equals(toSet.get(key)))
        return true;
    }
    return false;
  }

  /**
   * Returns the meta data of this Resource.
   */
  public MetaDataReader getMetaData() {
    return new MetaDataReader(coreResource.getMetaDataCopy());

  }

  /**
   * Modifies meta-data associated with this Resource.
   *
   * @param mdw The entries to set; the name is added if missing.
   * @see #getMetaData()
   * @throws ModifyMetaDataException
   */
  public void modifyMetaData(MetaDataWriter mdw)
      throws ModifyMetaDataException {

    // Unchanged entries cause no space update and no failure.
    if (!wouldModify(mdw)) {
      return;
    }

    // the name has to be in the saved meta data
    if (!mdw.coreMetaData.containsKey("name")) {
      // This adds the current name to the caller's own writer.
      mdw.put("name", getResourceName());
    }

    try {
      // Any failure is logged and wrapped, so callers only see ModifyMetaDataException.
      SpaceManager.getInstance().updateSpaceMetaData
          (space.getID(), getID(), mdw.coreMetaData);
    }
    catch (Exception ex) {
      Log.err(getClass().getName(), ex);
      throw new ModifyMetaDataException(ex);
    }
  }

  // ================================= RESOURCE QUERY ========================================

  /**
   * Returns the resource IDs of the child resources of the given type. Helper method for <code>getChildResources()</code>
   *
   * @see #getChildResources
   **/
  private final Vector getChildResourceIDs(String type) {
    // The loader returns child IDs as keys of this meta data; only the keys are used.
    MetaData metaData = new MetaData();
    SpinResourceManager.getInstance().loadChildResourcesByType(coreResource.getResourceId(), type, metaData);

    Vector childResourceIDs = new Vector();
    metaData.getKeys(childResourceIDs);

    return childResourceIDs;
  }

  /**
   * Returns the resource IDs of all the child resources. Helper method for <code>getChildResources()</code>
   *
   * @see #getChildResources
   **/
  private final Vector getChildResourceIDs() {
    MetaData metaData = new MetaData();
    SpinResourceManager.getInstance().loadChildResources(this.getID(), metaData);

    Vector childResourceIDs = new Vector();
    metaData.getKeys(childResourceIDs);

    return childResourceIDs;
  }

  /**
   * The array has one slot per child ID; an ID without a resource leaves a null slot when
   * assertions are off.
   */
  public final Resource[] getChildResources() {
    Vector childResourceIDs = getChildResourceIDs();

    Resource[] theChildResources = new Resource[childResourceIDs.size()];

    for (int i = 0; i < childResourceIDs.size(); i++) {
      try {
        theChildResources[i] = Resource.getResource(childResourceIDs.get(i).toString());
      }
      catch (UnknownResourceException ex) {
        // every child resource has to have a resource
        assert false : "non-existent resource";
        theChildResources[i] = null;
      }
    }

    return theChildResources;
  }

  /**
   * Returns the child Resources of this Resource of the given type.
   **/
  public final Resource[] getChildResources(Class type) {
    // Filters by full class name, the form createNewResource(Class, ...) stores under the type
    // key.
    Vector childResourceIDs = getChildResourceIDs(type.getName());

    Resource[] theChildResources = new Resource[childResourceIDs.size()];

    for (int i = 0; i < childResourceIDs.size(); i++) {
      try {
        theChildResources[i] =
            Resource.getResource(childResourceIDs.get(i).toString());
      }
      catch (UnknownResourceException ex) {
        // every child resource has to have a resource
        assert false : "non-existent resource";
        theChildResources[i] = null;
      }
    }

    return theChildResources;
  }

  /**
   * Creates a child resource of this Resource and returns its resourceID.
   **/
  String createChildResource(String resourceName, String typeName,
                             MetaDataWriter metaData) throws
      CreateResourceException {

    MetaDataWriter metaDataFix = new MetaDataWriter(metaData);
    // These keys tie the new child to this space and to this resource as parent, with its name and
    // type.
    metaDataFix.put("spaceid", space.getID());
    metaDataFix.put("name", resourceName);
    metaDataFix.put("type", typeName);
    metaDataFix.put("parentid", this.getID());
    metaDataFix.put("relational", "true");

    try {
      SpaceManager.getInstance().updateMetaData
          (space.getID(), metaDataFix.coreMetaData);
    }
    catch (Exception ex) {
      // If we can't create we'll throw it here.
      //
      throw new CreateResourceException(ex);
    }

    // Get the generated CoreResource ID and return that
    Object resultID = metaDataFix.coreMetaData.get("resourceid");
    // The update writes the new ID back into the same meta data; none means creation failed.
    if (resultID == null) {
      throw new CreateResourceException(this);
    }
    return (String) resultID;
  }

  // ================================= Public READ ACCESSOR METHODS ========================================

  /**
   * Returns the Space this Resource lives in.
   **/
  public final Space getSpace() {
    return this.space;
  }

  /**
   * The Spin ID of this Resource.
   **/
  public final String getID() {
    return this.resourceID;
  }

  /**
   * The date when this resource was added to the space.
   */
  public Date getResourceAddedDate() {
      return this.space.getResourceAddedDate(this);
  }

  /**
   * The "name" meta data of this Resource.
   **/
  public final String getResourceName() {
      // A null name is logged and mapped to empty, so this never returns null.
      String name_ = coreResource.getName();
      if (name_ == null) {
          Log.err(this.getClass().getName(),
                        "Malformed Resource has null name: "+getID());
          return "";
      }
      return name_;
  }

  /**
   * Returns the Resource subclass type.
   **/
  public final String getResourceType() {
    return coreResource.getType();
  }

  /**
   * Change this Resource's name.
   **/
  public final void setResourceName(String name_) throws ModifyMetaDataException {
    MetaDataWriter tmp = new MetaDataWriter();
    tmp.put("name", name_);
    modifyMetaData(tmp);
  }

  /**
   * Get the parent ID.
   */
  final String getParentID() {
    String answer = coreResource.getParentId();
    // An empty parent ID counts as none, making getParent return the Space.
    if (answer==null || answer.length()==0)
      return null;
    return answer;
  }

  public Person getOwner() {
    try {
      // An unknown owner is logged and reported as null.
      return Person.getPerson(coreResource.getOwnerId());
    }
    catch (UnknownPersonException ex) {
      Log.err(getClass().getName(), ex);
      return null;
    }
  }

  public boolean isHostedOnThisPeer() {
    return coreResource.getHostId().equals(
        PeerManager.getInstance().getLocalPeerId());
  }

  public boolean hasChanged(boolean shouldClearChanges) {
    // True while update tracking holds changes for this ID; passing true also drops its update
    // chain, but only when changes exist.
    boolean changed = SpaceUpdateManager.getInstance().isTracked(getID());
    if (changed && shouldClearChanges) {
      SpaceUpdateManager.getInstance().removeUpdateChain(getID());
    }

    return changed;
  }

  public void clearUpdatesForResourceAndChildren() {
    // Covers this resource and everything below it, unlike hasChanged, which touches only this ID.
    SpaceUpdateManager.getInstance().removeUpdateTree(getID());
  }

  // ================================= ResourceContainer INTERFACE METHODS ========================================

  public final ResourceContainer getParent() {
    String parentID = this.getParentID();
    if (parentID == null) {
      // without a parent resource the Space is the parent
      return this.getSpace();
    }
    // go to the parent
    try {
      return Resource.getResource(parentID);
    }
    catch (UnknownResourceException ex) {
      // the parent resource has to exist
      assert false : "non-existent resource";
      return null;
    }
  }

  /**
   * Return a human readable string form of this object.
   **/
  public final String toString() {
    // After disassociation coreResource is null, so only the ID can be shown.
    if (coreResource != null){
      return this.getResourceName() + "-" + this.getID();
    }
    else {
      return "*** Deleted resource: " + this.getID();
    }

  }

  // ================================= EVENT ACCESS METHODS ========================================

  public void addResourceRemovedListener(ResourceRemovedListener lis_) {
    this.resourceRemovedEvent.add(lis_);
  }

  public void removeResourceRemovedListener(ResourceRemovedListener lis_) {
    this.resourceRemovedEvent.remove(lis_);
  }

  public void addResourceChangedListener(ResourceChangedListener lis_) {
    this.resourceChangedEvent.add(lis_);
  }

  public void removeResourceChangedListener(ResourceChangedListener lis_) {
    this.resourceChangedEvent.remove(lis_);
  }

  public void addChildResourceAddedListener(ResourceAddedListener lis_,
      boolean existingFlag) {
    this.childResourceAddedEvent.add(lis_, existingFlag);
  }

  public void removeChildResourceAddedListener(ResourceAddedListener lis_) {
    this.childResourceAddedEvent.remove(lis_);
  }

  static {
     // First use of this class runs CoreAPI.init() once, during class initialisation.
     CoreAPI.init();
  }
}
