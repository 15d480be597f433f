package unnamed;

/**
 * Times the transfer of a block of data of a known size, from its creation.
 */
public class DataTimer extends TimedRecord {
	private int size;

	public DataTimer(int size) {
		this.size = size;
		markStart();
	}
}
