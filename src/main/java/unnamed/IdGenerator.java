package unnamed;

public class IdGenerator {
	
	private static int[] lock = new int[1];
	private static int counter = 0;
	
	/**
	 * Retrieve the next id from the class level atomic counter.  This 
	 * counter should be used as a source of unique ID values within
	 * the client.
	 * 
	 * @return - A unique id value as an integer.
	 */
	public static int nextId() {
		synchronized(lock) {
			// Post-increment under the lock, so the first id is 0; past Integer.MAX_VALUE the
			// value wraps to negative.
			return counter++;
		}
	}
	
}
