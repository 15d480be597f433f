package unnamed;

class MessageIdSequence {
    private static int sequence = RandomSource.getSecureRandom().nextInt();
	
    static synchronized int nextId() {
        return ++MessageIdSequence.sequence;
    }
}
