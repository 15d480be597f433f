package unnamed;

import com.calsavan.spin.api.common.Log;

/**
* Tracks how long a queued resource has to wait before it may be
* handled again.
*/
class SyncBackoff
{
    // One second
    public static final int ONE_SECOND = 1000;
    
    // One minute
    public static final int ONE_MINUTE = 60000;
    
    // One hour
    public static final int ONE_HOUR   = 60*ONE_MINUTE;


        private static long lastSyncTime  = 0;
        private static Object syncLock    = new Object();

	/** The queued resource. */
	Resource resource;

	/** The space of this entry. */
	Space space;

	/** The time at which this entity is allowed to respond again. */
	long nextAllowedTime;

	/** The amount added to the wait time on each increase. */
	static final int WAIT_STEP = 15000;

	/** The maximum wait time. */
	static final int MAX_WAIT = 10 * ONE_MINUTE;

	/** The current wait time. */
	int waitTime = 0;
		
	/** Creates a new entity and sets the time at which it is
	allowed to respond. */
	public SyncBackoff (Resource resource, Space space)
        {
		this.resource = resource;
		this.space    = space;
                
                nextAllowedTime = System.currentTimeMillis();
                
                synchronized (syncLock)
                {
                    if (nextAllowedTime - lastSyncTime < ONE_SECOND)
                    {
                        nextAllowedTime += ONE_SECOND; 
                        
                        Thread.currentThread().yield();
                    }
                    
                    lastSyncTime = System.currentTimeMillis(); 
                }
	}

	/** Increases the wait before the entity is allowed to
	respond again. */
	public void increaseWait ()
	{
		waitTime = Math.min(waitTime + WAIT_STEP, MAX_WAIT);

                Log.dev ("QueuedResource", "Calculated wait time for: " + resource.getName() + " = " + waitTime);
                
		// Push back the time at which the entity may respond again
		nextAllowedTime = System.currentTimeMillis() + waitTime;

	} // increaseWait()

	/** Sets the wait time back to zero. */
	public void resetWait ()
	{
		waitTime = 0;
		
                nextAllowedTime = System.currentTimeMillis();
                
                synchronized (syncLock)
                {
                    if (nextAllowedTime - lastSyncTime < ONE_SECOND)
                    {
                        nextAllowedTime += ONE_SECOND; 
                        
                        Thread.currentThread().yield();
                    }
                    
                    lastSyncTime = System.currentTimeMillis(); 
                }

	} // resetWait()

} // SyncBackoff class
