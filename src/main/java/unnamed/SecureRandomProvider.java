package unnamed;

import java.security.SecureRandom;

/**
 * Helper class that we use to access the SecureRandom singleton.
 *
 */
public class SecureRandomProvider {
    private static SecureRandom random = null;
    private static final Object lock = new Object();

    /**
     * Gets a SecureRandom instance for seeding IDs, connection IDs, etc.
     *
     * @return the shared SecureRandom instance, created on first use.
     */
    public static final SecureRandom getSecureRandom() {
        // Get the instance of SecureRandom.
        if (random == null) {
            // Locking only on first creation means concurrent first callers share one instance.
            synchronized (lock) {
                if (random == null) {
                    random = new SecureRandom();
                }
            }
        }
        return random;
    }

    /**
     * Creates the SecureRandom instance asynchronously. After this method is
     * called, the SecureRandom object becomes available via the getSecureRandom
     * method.
     */
    public static final void seedRandomAsync() {
        // Creates the shared instance in the background, so later callers find it ready. Callers
        // arriving during creation block on the same lock.
        Thread startupThread = new Thread() {
            public void run() {
                getSecureRandom();
            }
        };
        // Make the thread a daemon so that it doesn't prevent shutdown.
        startupThread.setDaemon(true);
        startupThread.setName("SecureRandom init");
        startupThread.start();
    }
}
