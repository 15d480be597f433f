package unnamed;

import java.util.ArrayList;

/**
 * List of threads...extended so equals() can be a bit more friendly with the 
 * Thread.currentThread() calls.  See removeCurrentThread and 
 * containsCurrentThread...
 */
class ThreadList extends ArrayList {
	
	private final ThreadPoolImpl owner;

	ThreadList( ThreadPoolImpl owner ) {
		super();
		this.owner = owner;
	}	
	
	/**
	 * Remove the current thread from the list. 
	 * Rather than comparing thread hashcodes, this method wraps the currentThread in 
	 * a PoolThread object, where the .equals() is implemented in a way to thwart
	 * the issue with Thread.currentThread() and threads. 
	 * @return the (former) threadlist object wrapped around the current thread
	 */
	public PoolThread removeCurrentThread() {
		// Matches by thread identity through PoolThread.equals and returns null when the current
		// thread is not listed. Callers hold the pool lock, since ArrayList is not synchronized.
		int i = this.indexOf( new PoolThread( this.owner, Thread.currentThread() ));
		if(i==-1) {
			return null;
		}
		else { 
			return (PoolThread)this.remove(i);
		}
	}
	
	public boolean containsCurrentThread() {
		return this.contains( new PoolThread( this.owner, Thread.currentThread() ));
	}
	
}
