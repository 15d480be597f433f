/*
 * Holds the People table shared by the person managers, and the load hook.
 */
package unnamed;

import java.util.Hashtable;

public abstract class PersonManagerBase {
   protected Hashtable People = new Hashtable();

   protected abstract void loadPeople();
}

/*- The end -*/
