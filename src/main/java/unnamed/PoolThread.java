package unnamed;

/**
 * The encapsulation of the thread, and a unique identifier for it.
 * Also provides an equality method.  Basically it is a wrapper for
 * a Thread, but is suitable to be contained within a list.
 */
class PoolThread {
	
	private final ThreadPoolImpl owner;
	
	private Thread thread;	
	/**
	 * A unique number by which the thread it contains can be identified
	 */
	private int index;

	/**
	 * Constructor 
	 * @param t The encapsulated Thread
	 */
	public PoolThread( ThreadPoolImpl owner, Thread t )
	{
		super();
		this.owner = owner;
		this.thread = t;
		// Takes the pool's current count. execute increments it before creating a thread, so the
		// first worker gets 1; lookup wrappers built by ThreadList read it without changing it.
		this.index = ThreadPoolImpl.getCreatedCount( owner );		
	}

	/**
	 * Equal when both wrap the same Thread object, which lets a fresh wrapper of
	 * Thread.currentThread() find the stored entry.
	 */
	public boolean equals( Object obj ) 
	{
		if( obj instanceof PoolThread ) {
			return ((PoolThread)obj).thread == this.thread;
		}
		return false;
	}

	static Thread getThread( PoolThread pt ){ return pt.thread; }	
	static int getIndex( PoolThread pt ){ return pt.index; }

}
