package unnamed;

/**
 * The encapsulation of an asynchronous task, along with its name.
 * The name can be used to reference the task to determine if it is currently
 * executing in a thread of the pool, or pending to execute in a thread.
 */
class Job {
	
	private final ThreadPoolImpl owner;
	
	/**
	 * The task to execute
	 */
	private Runnable task;
	
	/**
	 * The name of the job, and presumably to be the name 
	 * of the running thread's name
	 */
	private String name;

	

	/**
	 * Constructor 
	 * @param task the future task to execute or pending task executing in
	 * @param name the name of the task
	 */
	public Job( ThreadPoolImpl owner, Runnable task, String name )
	{
		super();
		this.owner = owner;
		this.task = task;
		this.name = name;
	}

	/**
	 * @return name of thread of this job
	 */
	static String getName( Job j ){ return j.name; }

	/**
	 * @return runnable of this job
	 */
	static Runnable getTask( Job j ){ return j.task; }

	/**
	 * Sets task for this job
	 */
	static Runnable setTask( Job j, Runnable t ){ j.task = t; return t; }

	/**
	 * Setters return the value they set. After a job runs, the pool sets task and name to null so
	 * the finished job holds no references.
	 */
	static String setName( Job j, String s ){ j.name= s; return s; }
}
