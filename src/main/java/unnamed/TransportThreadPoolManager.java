package unnamed;

/**
 * Thread pool for the transport jobs.
 */
public class TransportThreadPoolManager extends ThreadPoolImpl {
	private int maxPoolSize = 40;
	private static final TransportThreadPoolManager instance = new TransportThreadPoolManager();

	/**
	 * ThreadPoolImpl reads these settings. Threads share the prefix and a group of their own, with
	 * at least 5 threads and a 30 s idle wait.
	 */
	private TransportThreadPoolManager() {
		threadNamePrefix = "TransportThreadPool";
		threadGroup = new ThreadGroup(threadNamePrefix);
		maxThreads = -1;
		minThreads = 5;
		idleThreadLimit = 1;
		idleWaitMillis = 30000;
	}
	
	/**
	 * Returns this TransportThreadPoolManager object
	 * @return		This TransportThreadPoolManager object.
	 */
	public static TransportThreadPoolManager getInstance() {
		return instance;
	}

}
