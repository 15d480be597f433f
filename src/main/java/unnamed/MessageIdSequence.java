/*
 * Synchronized counter with a random start; nextId returns the next int, wrapping on overflow.
 */
package unnamed;

class MessageIdSequence {
    private static int sequence = SecureRandomProvider.getSecureRandom().nextInt();
	
    static synchronized int nextId() {
        return ++MessageIdSequence.sequence;
    }
}
