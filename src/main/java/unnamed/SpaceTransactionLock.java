/*
 * Readers-writer lock: many readers may hold it together, a writer holds it alone, and waiting
 * writers queue in FIFO order. Each waiting writer blocks on its own monitor so a release can wake
 * exactly one writer, while waiting readers all block on the lock itself and are woken together.
 * The releasing thread increments activeReaders or activeWriters for the waiters before notifying
 * them, so a woken thread returns already holding the lock. A releasing writer prefers waiting
 * readers over the next queued writer.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.LinkedList;

public class SpaceTransactionLock {

    private int activeReaders;
    private int activeWriters;
    private int waitingReaders;

    private final LinkedList waitingWriters = new LinkedList();

    public synchronized void acquireRead() {
        // A new reader also waits while a writer is queued, so a stream of readers cannot starve
        // that writer.
        if (activeWriters == 0 && waitingWriters.size() == 0) {
            ++activeReaders;
        }
        else {
            ++waitingReaders;
            Log.err("SpaceTransactionLock",
                           "WAITING READERS: " +
                           waitingReaders);
            try {
                // wakeReaders has already counted this thread in activeReaders, so returning here
                // means holding the read lock.
                wait();
            }
            catch (InterruptedException ex) {}
        }
    }

    public synchronized boolean tryAcquireRead() {
        if (activeWriters == 0 && waitingWriters.size() == 0) {
            ++activeReaders;
            return true;
        }
        else {
            return false;
        }
    }

    public synchronized void releaseRead() {
        --activeReaders;
        // The last reader out hands the lock to the first queued writer, if any.
        if (activeReaders == 0) {
            wakeNextWriter();
        }
    }

    public void acquireWrite() {
        Object w = new Object();
        // Holding w before leaving the lock's monitor means wakeNextWriter, which must synchronize
        // on w, cannot notify until w.wait() has started, so the wakeup is not lost.
        synchronized(w) {
            synchronized(this) {
                boolean mustWait = (waitingWriters.size()
                    != 0 || activeReaders != 0 || activeWriters != 0);
                if (!mustWait) {
                    ++activeWriters;
                    return;
                }
                waitingWriters.addLast(w);
                Log.err("SpaceTransactionLock",
                               "WAITING WRITERS: " +
                               waitingWriters.size());
            }

            try {
                w.wait();
            } catch (InterruptedException ex) {
                Log.err("SpaceTransactionLock",
                    "Space Transaction Lock timed out");
                Log.err("SpaceTransactionLock", ex);
                releaseWrite();
            }
        }
    }

    public synchronized boolean tryAcquireWrite() {
        boolean mustWait = (waitingWriters.size() != 0 || activeReaders != 0 || activeWriters != 0);
        if (!mustWait) {
            ++activeWriters;
            return true;
        }
        else {
            return false;
        }
    }

    public synchronized void releaseWrite() {
        --activeWriters;
        // For example, with two readers and one writer waiting, activeReaders becomes 2 and the
        // writer stays queued until both release.
        if (waitingReaders > 0) {
            wakeReaders();
        }
        else {
            wakeNextWriter();
        }
    }

    private void wakeReaders() {
        activeReaders += waitingReaders;
        waitingReaders = 0;
        notifyAll();
    }

    private void wakeNextWriter() {
        if (waitingWriters.size() > 0) {
            Object w = waitingWriters.removeFirst();
            // The writer is counted before notify so no other acquire can slip in between.
            ++activeWriters;
            synchronized(w) {
                w.notify();
            }
        }
    }

}
