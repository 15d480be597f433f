package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.Hashtable;

public abstract class AbstractSpaceManager {
    
    /**
     * Shared by every manager subclass and instance; keyed by space id.
     */
    protected static Hashtable spaces = new Hashtable();

    protected static Log log;


    /** 
     Load the spaces into the collection. Implemented by subclasses and
     called by the space manager's constructor.
    */
    protected abstract void loadSpaces();
}
