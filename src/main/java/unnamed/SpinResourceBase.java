/*
 * Abstract holder of a shared resources table that subclasses fill through loadResources.
 */
package unnamed;

import java.util.Hashtable;

public abstract class SpinResourceBase {
  protected Hashtable resources;
  public SpinResourceBase() {
    resources = new Hashtable();
  }
  protected abstract void loadResources();
}
