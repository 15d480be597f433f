/*
 * Sends every byte written to this stream to Log.print, decoding each write with the platform
 * default charset. The toError flag chosen at construction is passed on each call. Flush and close
 * do nothing.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.IOException;
import java.io.OutputStream;

public class LogOutputStream extends OutputStream
{
	/**
	 * Reused by write(int), so a single byte is decoded without allocating a new array.
	 */
	private byte[] buffer = new byte[1];
	private boolean toError;
	
	public LogOutputStream(boolean toError) {
		this.toError = toError;
	}
	
	public void write(int b)
	throws IOException
	{
		buffer[0] = (byte) b;
		Log.print(new String(buffer, 0, 1), toError);
	}

	public void write(byte[] b)
	throws IOException
	{
		Log.print(new String(b, 0, b.length), toError);
	}

	public void write(byte[] b, int off, int len)
	throws IOException
	{
		Log.print(new String(b, off, len), toError);
	}

	public void flush()
	throws IOException
	{
		// ignore
	}

	public void close()
	throws IOException
	{
		// ignore
	}
}
