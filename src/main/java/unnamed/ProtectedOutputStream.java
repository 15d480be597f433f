/*
 * Wraps a socket's output stream so each write and flush first stamps the owning ProtectedSocket's
 * activity time. Any IOException marks the stream not open before it is rethrown. close only
 * clears the written flag and leaves the delegate open, while release closes the delegate and
 * detaches the socket.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

public class ProtectedOutputStream extends OutputStream
{

	private ProtectedSocket socket;
	private OutputStream delegate;
	private boolean open;
	/**
	 * Set in finally, so a failed array write or flush still counts as written.
	 */
	private boolean written = false;

	protected ProtectedOutputStream(OutputStream os, ProtectedSocket socket)
	{
		delegate = os;
		open = true;
		this.socket = socket;
	}

	/**
	 * Unlike the array writes and flush, this leaves written unchanged.
	 */
	public void write(int i) throws IOException
	{
		try
		{
			if (socket != null)
			{
				socket.updateActivity();
			}
			delegate.write(i);
		}
		catch (SocketException se)
		{
			open = false;
			throw se;
		}
		catch (IOException iox)
		{
			open = false;
			throw iox;
		}
	}

	public void write(byte bytes[]) throws IOException
	{
		try
		{
			if (socket != null)
			{
				socket.updateActivity();
			}
			delegate.write(bytes);
		}
		catch (SocketException se)
		{
			open = false;
			throw se;
		}
		catch (IOException iox)
		{
			open = false;
			throw iox;
		}
		finally
		{
			written = true;
		}
	}

	public void write(byte bytes[], int i, int j) throws IOException
	{
		try
		{
			if (socket != null)
			{
				socket.updateActivity();
			}
			delegate.write(bytes, i, j);
		}
		catch (SocketException se)
		{
			open = false;
			throw se;
		}
		catch (IOException iox)
		{
			open = false;
			throw iox;
		}
		finally
		{
			written = true;
		}
	}

	public void flush() throws IOException
	{
		try
		{
			if (socket != null)
			{
				socket.updateActivity();
			}
			delegate.flush();
		}
		catch (SocketException se)
		{
			open = false;
			throw se;
		}
		catch (IOException iox)
		{
			open = false;
			throw iox;
		}
		finally
		{
			written = true;
		}
	}

	/**
	 * Marks the stream unused for isStreamInUse without closing the connection underneath.
	 */
	public void close() throws IOException
	{
		written = false;
	}

	/**
	 * Nulling socket afterward makes any later write or flush skip updateActivity.
	 */
	public void release() throws IOException
	{
		open = false;
		written = false;
		delegate.close();
		socket = null;
	}

	public boolean isOpen()
	{
		try
		{
			return (open);
		}
		catch (Exception ex)
		{
			return false;
		}

	}

	public boolean hasWritten()
	{
		return written;
	}
}
