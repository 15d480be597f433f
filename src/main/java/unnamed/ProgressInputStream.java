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
	private int totalLength;
	private int bytesRead;

	public ProgressInputStream(InputStream source, int totalLength) {
		super();
		this.source = source;
		this.totalLength = totalLength;
		this.bytesRead = 0;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		int rc = source.read();
		if(rc != -1)
			bytesRead++;
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] buf) throws IOException {
		int rc = source.read(buf);
		if(rc != -1)
			bytesRead += rc;
		return rc;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buf, int off, int len) throws IOException {
		int rc = source.read(buf, off, len);
		if(rc != -1)
			bytesRead += rc;
	
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		source.close();
	}
	
	/**
	 * Retrieves a percentage indicator of how much of the file has
	 * been read.
	 * 
	 * @return a numeric percentage as a whole number
	 */
	public int percent() {
		return new Float((long) bytesRead * 100 / totalLength).intValue();
	}

	
}
