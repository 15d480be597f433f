package unnamed;

/**
 * The Mutex class provides synchronized access to a single resource.
 * The lock is reentrant for the owning thread.
 */
public class Mutex
{
    private Thread owner;
    private int holdCount = 0;

	public int mutexId;
	
	public Mutex() {
		mutexId = IdGenerator.nextId();
	}

    //wait for the lock
    public synchronized void acquire()
    throws InterruptedException
    {
        // Loops because notifyAll wakes every waiter and another thread may take the lock first.
        while (!tryAcquire())
            wait();
    }

    //test the lock
    public synchronized boolean tryAcquire()
    {
        if (owner == null)
        {
            owner = Thread.currentThread();
            holdCount = 1;

            return true;
        }
        else if (owner == Thread.currentThread())
        {
            // Reentrant: each extra acquire by the owner needs its own release.
            holdCount++;

            return true;
        }

        return false;
    }

    //release the lock
    public synchronized void release()
    {
        if (owner == Thread.currentThread())
        {
            // The lock is freed and waiters are woken only when the count reaches zero.
            if (--holdCount <= 0)
            {
                owner = null;
                notifyAll();
            }
        }
        else
            throw new RuntimeException("Thread calling release does not own mutex")
            {};
    }
}
