package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The ProgressInputStream class provides a way to track how much 
 * of a stream has been consumed.
 * 
 */
public class ProgressInputStream extends InputStream {

	private InputStream source;
	private long totalLength;
	protected long bytesRead;

	/** Set once the first read has been made (onStart has run). */
	protected boolean started = false;
	/** Set once the end of the stream has been reached (onFinished has run). */
	protected boolean finished = false;
	/** Whole-number percentage of the stream read so far. */
	protected int percentComplete = 0;

	private long startTime;
	private long startBytes;

	/**
	 * Widens an int length; a length of zero or less turns off percentages and the time estimate.
	 */
	public ProgressInputStream(InputStream source, int totalLength) {
		this(source, (long) totalLength);
	}

	public ProgressInputStream(InputStream source, long totalLength) {
		super();
		this.source = source;
		this.totalLength = totalLength;
		this.bytesRead = 0;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		checkStart();
		int rc = source.read();
		// An rc of -1 marks end of stream and is not counted.
		if(rc != -1)
			bytesRead++;
		
		checkProgress(rc);
		return rc;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] buf) throws IOException {
		checkStart();
		int rc = source.read(buf);
		if(rc != -1)
			bytesRead += rc;
		checkProgress(rc);
		return rc;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buf, int off, int len) throws IOException {
		checkStart();
		int rc = source.read(buf, off, len);
		if(rc != -1)
			bytesRead += rc;
	
		checkProgress(rc);
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		source.close();
		// Closing before any read fires no callbacks; otherwise onFinished runs if it has not
		// already.
		if(started)
			checkFinished();
	}
	
	/**
	 * Retrieves a percentage indicator of how much of the file has
	 * been read.
	 * 
	 * @return a numeric percentage as a whole number
	 */
	public int percent() {
		if(totalLength <= 0)
			return 0;
		// Long division truncates before the conversion: 999 of 1000 bytes gives 99.
		return new Float(bytesRead * 100 / totalLength).intValue();
	}

	/**
	 * Transfer rate since the first read.
	 * 
	 * @return bytes read per millisecond, 0 before anything has been read
	 */
	public float getBytesPerMillisecond() {
		if(!started)
			return 0;
		long elapsed = System.currentTimeMillis() - startTime;
		// The max of 1 avoids dividing by zero when read within the first millisecond.
		return (float) (bytesRead - startBytes) / Math.max(elapsed, 1);
	}

	/**
	 * Estimates how long the rest of the stream will take at the
	 * current transfer rate.
	 * 
	 * @return remaining milliseconds, 0 when finished, -1 when unknown
	 */
	public float getProgress() {
		if(finished)
			return 0;
		float rate = getBytesPerMillisecond();
		if(rate <= 0 || totalLength <= 0)
			return -1;
		// Example: 600000 bytes left at 200 bytes/ms gives 3000 ms. The max keeps the remainder
		// from going negative.
		return Math.max(totalLength - bytesRead, 0) / rate;
	}

	/** Called before the first read. */
	protected void onStart() {
	}

	/** Called each time the percentage read changes. */
	protected void onProgress() {
	}

	/** Called once the end of the stream is reached or it is closed. */
	protected void onFinished() {
	}

	private void checkStart() {
		if(!started) {
			startTime = System.currentTimeMillis();
			// The rate is measured from the byte count at the first read.
			startBytes = bytesRead;
			onStart();
			// Set after onStart, so the hook still sees started as false.
			started = true;
		}
	}

	private void checkProgress(int rc) {
		// Reaching totalLength finishes without waiting for -1; the final percentage is stored
		// without an onProgress call.
		if(rc == -1 || (totalLength > 0 && bytesRead >= totalLength)) {
			percentComplete = percent();
			checkFinished();
			return;
		}
		int pc = percent();
		if(pc != percentComplete) {
			percentComplete = pc;
			onProgress();
		}
	}

	private void checkFinished() {
		// Ensures onFinished runs once even when end of stream is followed by close.
		if(!finished) {
			onFinished();
			finished = true;
		}
	}

	
}
