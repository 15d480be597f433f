/*
 * A single process-wide cache of Resource objects, keyed by resource id, held in the inherited
 * resources table and filled from the database when the instance is built. Lookups answer from the
 * cache, while deletion and child checks go to the database methods inherited from
 * SpinResourceManagerData. createResource and putResource overwrite any cached entry; addResource
 * refuses a duplicate id and also calls store on the new resource.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;

import java.text.SimpleDateFormat;

public class SpinResourceManager extends SpinResourceManagerData {

  /**
   * The instance is built once during class initialisation; the base constructor has already
   * created the resources table by the time loadResources fills it.
   */
  private static final SpinResourceManager instance = new SpinResourceManager();

  private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm a");

  private SpinResourceManager() {
    loadResources();
  }

  public static SpinResourceManager getInstance() { return instance; }

  public Resource createResource(String id,MetaData data) {
    Resource r = new Resource(id,data);
    Log.dev("ResourceManager","Adding resource "+r.getName());
    resources.put(r.getResourceId(),r);
    return r;
  }

  public boolean addResource(Resource r) {
    if (!resources.containsKey(r.getResourceId())) {
      Log.dev("ResourceManager","Adding resource "+r.getName());
      resources.put(r.getResourceId(),r);
      r.store(r.getMetaDataCopy());
      return true;
    }
    Log.dev("ResourceManager:addResource","Attempting to add resource "+r.getName()
           +" that already exists.");
    return false;
  }

  public void putResource(Resource r) {
    resources.put(r.getResourceId(),r);
  }

  public String getResourceName(String resId) {
    // For an id that is not cached, the id itself is returned in place of a name.
    if (resources.containsKey(resId))
      return ((Resource)resources.get(resId)).getName();
    return resId;
  }

  public boolean hasResource(String resId) {
    return (resources.containsKey(resId));
  }
    
  public boolean hasChildResources(String resId) {
    // The database is asked only about cached resources, so an unknown id returns false without a
    // query.
    if (resources.containsKey(resId)) return super.hasChildResources(resId);
    return false;
  }

  public int fillResourceData(String resId,MetaData rdata) {
    // Returns -666 when either argument is null and 0 otherwise, including when the id is not
    // cached, a case that is only logged.
    if ((resId == null) || (rdata == null)) {
      Log.err("ResourceManager","Problem retreiving resource information.");
      return -666;
    }
    else {
      Resource r = (Resource)resources.get(resId);
      if (r != null) {
        rdata.put("name",r.getName());
        rdata.put("type",r.getType());
        rdata.put("owner",r.getOwnerId());
        String pid = r.getParentId();
        // A resource with no parent is reported with an empty parentid instead of null.
        if (pid == null) pid = "";
        rdata.put("parentid",pid);
        rdata.put("available",String.valueOf(r.isCached()));
        MetaData metadata = r.getMetaDataCopy();
        rdata.put(metadata);
      }
      else {
        Log.err("ResourceManager","Problem building resource object: "+resId);
      }
    }
    return 0;
  }
    
  public Resource getResource(String resId) {
    if (resources.containsKey(resId)) return (Resource)resources.get(resId);
    Log.err("ResourceManager","WARNING: COULD NOT FIND RESOURCE "+resId);
    return null;
  }

  public boolean deleteResource (String resId) {
    if (resources.containsKey (resId)) {
      // The cache entry is dropped only after the database delete reports success, so a failed
      // delete leaves the resource cached.
      if (super.deleteResource (resId)) {
        resources.remove (resId);
        return true;
      }
    }
    return false;
  }

  public boolean isDescendantOf(String resId,String pId) {
    if ((resources.containsKey(resId)) && (resources.containsKey(pId))) {
      // Walks up the cached parent chain, comparing ids without regard to case. With C under B
      // under A, isDescendantOf(C, A) checks B, then A, and returns true. The walk returns false
      // on reaching a root or a parent that is not cached.
      String p = ((Resource)resources.get(resId)).getParentId();
      while (p != null) {
        if (p.equalsIgnoreCase(pId)) return true;
        else if (resources.containsKey(p)) p = ((Resource)resources.get(p)).getParentId();
        else return false;
      }
      return false;
    }
    return false;
  }
  
}
