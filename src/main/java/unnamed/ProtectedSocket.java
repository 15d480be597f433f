/*
 * Wraps a java.net.Socket and forwards socket calls to it, either adopting an existing socket or
 * connecting itself, directly or through an HTTP CONNECT proxy tunnel, optionally layered with
 * TLS. Each wrapper creates one input and one output stream wrapper on first request and reuses
 * them; the output wrapper stamps lastActivity and reports failures. isAlive folds those failures
 * into the sticky connected flag. keepConnectionOpen turns close into a no-op until allowClose,
 * and closeSocket releases both streams before closing the inner socket. Stream getters can be
 * held back on a notify lock until releaseNotifyLock is called.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.transport.utilities.ProxyDetection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Basic wrapper over Socket
 */
public class ProtectedSocket extends Socket
{
	private Socket socket;
	/**
	 * Once false it stays false, because isAlive only ANDs further checks into it and only the
	 * constructors set it true.
	 */
	private boolean connected = false;
	private MonitoredInputStream inputStream;
	private ProtectedOutputStream outputStream;
	private boolean closeOnClose = true;
	private boolean persistent = true;
	private Object notifyLock; // Lock that stream access waits on until it is released
	private long lastActivity = 0;
	private static boolean defaultEnabled = true;
	/**
	 * Built lazily once and shared by every instance, guarded by double-checked locking on
	 * sslLock.
	 */
	private static SSLSocketFactory sslSocketFactory;
	private static final Object sslLock = new Object();
	private static String lastError;
	private static int proxyRetries = 0;
	private static String proxyAuth;

	public ProtectedSocket()
	{
	}

	/**
	 * Moves the connection and both streams out of the given wrapper, leaving it with a null
	 * socket so its close returns at once and cannot shut the connection now owned here. The
	 * notify lock is not carried over.
	 */
	public ProtectedSocket(ProtectedSocket socket)
	{
		this.socket = socket.socket;
		connected = socket.connected;
		closeOnClose = socket.closeOnClose;
		persistent = socket.persistent;
		lastActivity = socket.lastActivity;
		inputStream = socket.inputStream;
		outputStream = socket.outputStream;
		socket.socket = null;
		socket.connected = false;
		socket.inputStream = null;
		socket.outputStream = null;
	}

	/**
	 * Wraps an already created plain socket.
	 * Protected socket capabilities don't exist with a wrapped socket.
	 */
	public ProtectedSocket(Socket socket)
	{
		this.socket = socket;

		// Are we connected yet?
		try
		{
			// getKeepAlive throws SocketException on a closed socket, so this probes usability
			// without touching the data.
			socket.getKeepAlive();
			connected = true;
		}
		catch (SocketException sex)
		{
			this.socket = null;
			connected = false;
		}
	}

	/**
	 * The timeout, 30000 ms here, bounds only the direct connect in openSocket; the proxy path
	 * connects without it.
	 */
	public ProtectedSocket(InetAddress addr, int port, boolean useSSL) throws ConnectException, NoRouteToHostException, IOException
	{
		connect(addr, port, useSSL, 30000);
	}

	public ProtectedSocket(InetAddress addr, int port, boolean useSSL, int timeout) throws ConnectException, NoRouteToHostException, IOException
	{
		connect(addr, port, useSSL, timeout);
	}

	private void connect(InetAddress addr, int port, boolean useSSL, int timeout) throws ConnectException, NoRouteToHostException, IOException
	{
		// Connect to server
		socket = openSocket(addr, port, timeout);

		if (useSSL)
		{
			// The outer check skips the lock once the factory exists, and the inner one stops two
			// threads that both saw null from building it twice.
			if (sslSocketFactory == null)
			{
				synchronized (sslLock)
				{
					if (sslSocketFactory == null)
					{
						try
						{
							// Create SSL conection (already connected because we did it in "openSocket")
							SSLContext sslCtx = SSLContext.getInstance("TLS");
							// Copies a truststore system property into javax.net.ssl.trustStore
							// before init, so the default trust settings chosen by init(null,
							// null, ...) can pick it up.
							if (System.getProperty("truststore") != null)
								System.setProperty("javax.net.ssl.trustStore", System.getProperty("truststore"));
							sslCtx.init(null, null, SecureRandomProvider.getSecureRandom());
							sslSocketFactory = sslCtx.getSocketFactory();
						}
						catch (Exception e)
						{
							Log.err("ProtectedSocket", e);
						}
					}
				}
			}
			// Wrap the connected socket as an SSL socket
			socket = sslSocketFactory.createSocket(socket, addr.getHostAddress(), port, true);

			// Limits the TLS layer to this single cipher suite, so the handshake fails with any
			// peer that cannot negotiate it.
			String[] enabled = new String[]{"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};
			((SSLSocket)socket).setEnabledCipherSuites(enabled);
		}

		connected = true;
	}

	public void close()
	{
		if (socket == null)
		{
			return;
		}

		// After keepConnectionOpen, close leaves the connection and streams untouched;
		// IOExceptions from closeSocket are swallowed, so close never throws.
		if (closeOnClose)
		{
			try
			{
				closeSocket();
			}
			catch (IOException iox)
			{
			}
		}
	}

	public InetAddress getInetAddress()
	{
		if (socket != null)
		{
			return socket.getInetAddress();
		}
		else
		{
			return null;
		}
	}

	public int getPort()
	{
		return socket != null ? socket.getPort() : -1;
	}

	public int getLocalPort()
	{
		return socket != null ? socket.getLocalPort() : -1;
	}

	public InputStream getInputStream() throws IOException
	{
		try
		{
			// Blocks while a lock set through setNotifyLock is pending, until releaseNotifyLock
			// wakes it.
			waitForNotifyLock();

			if (inputStream == null)
			{
				inputStream = new MonitoredInputStream(socket.getInputStream(), this);
			}
			return inputStream;

		}
		catch (IOException iox)
		{
			connected = false;
			throw iox;
		}
	}

	public OutputStream getOutputStream() throws IOException
	{
		try
		{
			waitForNotifyLock();

			if (outputStream == null)
			{
				outputStream = new ProtectedOutputStream(socket.getOutputStream(), this);
			}
			return outputStream;
		}
		catch (IOException iox)
		{
			connected = false;
			throw iox;
		}
	}

	public void setTcpNoDelay(boolean b) throws SocketException
	{
		if (socket == null)
		{
			return;
		}

		socket.setTcpNoDelay(b);
	}

	public boolean getTcpNoDelay() throws SocketException
	{
		return socket.getTcpNoDelay();
	}

	public void setSoTimeout(int i) throws SocketException
	{
		if (socket == null)
		{
			return;
		}

		socket.setSoTimeout(i);
	}

	public int getSoTimeout() throws SocketException
	{
		return socket.getSoTimeout();
	}

	public void setSoLinger(boolean b, int i) throws SocketException
	{
		if (socket == null)
		{
			return;
		}

		socket.setSoLinger(b, i);
	}

	public int getSoLinger() throws SocketException
	{
		return socket.getSoLinger();
	}

	public String toString()
	{
		return socket.toString();
	}

	public void markDisconnected()
	{
		connected = false;
	}

	/**
	 * Checks in turn the input stream's liveness, the output stream's open flag, a null socket and
	 * a getKeepAlive probe, stopping at the first failure.
	 */
	public boolean isAlive()
	{
		try
		{
			// See if we have been disconnected/detached
			if (inputStream != null)
			{
				connected = connected && inputStream.isAlive();
			}
			if (!connected)
			{
				return (connected);
			}
			if (outputStream != null)
			{
				connected = connected && outputStream.isOpen();
			}
			if (!connected)
			{
				return (connected);
			}

			if (socket == null)
			{
				return false;
			}

			// Look for any sockExceptions (this pokes the socket - so even if it is marked connected, we must not throw any sock exceptions)
			try
			{
				socket.getKeepAlive();
			}
			catch (SocketException sex)
			{
				connected = false;
			}
			return (connected);
		}
		finally
		{
		}
	}

	public void shutdownInput() throws IOException
	{
		if (socket == null)
		{
			return;
		}
		socket.shutdownInput();
	}

	public void shutdownOutput() throws IOException
	{
		if (socket == null)
		{
			return;
		}
		socket.shutdownOutput();
	}

	/**
	 * connected is cleared first so isAlive reports dead from here on, and both stream wrappers
	 * are released before the inner socket is closed.
	 */
	protected void closeSocket() throws IOException
	{
		connected = false;

		if (socket == null)
		{
			return;
		}

		if (inputStream != null)
		{
			inputStream.release();
		}
		if (outputStream != null)
		{
			outputStream.release();
		}
		socket.close();
	}

	public SocketAddress getRemoteSocketAddress()
	{
		return socket.getRemoteSocketAddress();
	}

	public void updateActivity()
	{
		lastActivity = System.currentTimeMillis();
	}

	public long getLastActivity()
	{
		return lastActivity;
	}

	/**
	 * Enables SO_KEEPALIVE and TCP_NODELAY and clears closeOnClose so later close calls leave the
	 * connection open; an option failure is logged and the flag is still cleared.
	 */
	public void keepConnectionOpen()
	{
		if (socket == null)
		{
			return;
		}
		try
		{
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);
		}
		catch (Exception e)
		{
			Log.err("ProtectedSocket", e);
		}
		closeOnClose = false;
	}

	public void allowClose()
	{
		closeOnClose = true;
	}

	public boolean verifyPeerCertificate(X509Certificate certificate)
	{
		if (!(socket instanceof SSLSocket))
		{
			return false;
		}

		SSLSocket sslSocket = (SSLSocket)socket;
		try
		{
			int oldSOTimeout = sslSocket.getSoTimeout();
			Log.dev("ProtectedSocket", "Checking peer certificate..." + oldSOTimeout + " on socket " + sslSocket);
			// getSession runs the handshake if it has not happened yet, so the read timeout is cut
			// to 5000 ms to bound the wait, then restored on the match and mismatch paths.
			sslSocket.setSoTimeout(5000);
			// Index 0 of the peer chain is the peer's own certificate, compared with equals.
			if (!sslSocket.getSession().getPeerCertificates()[0].equals(certificate))
			{
				sslSocket.setSoTimeout(oldSOTimeout);
				Log.dev("ProtectedSocket", "Checked peer certificate on socket " + sslSocket);
				return false;
			}
			sslSocket.setSoTimeout(oldSOTimeout);
			Log.dev("ProtectedSocket", "Peer certificates match");
		}
		catch (Exception sex)
		{
			Log.err("ProtectedSocket", sex.getMessage());
			return false;
		}
		return true;
	}

	public boolean isCloseOnClose()
	{
		return closeOnClose;
	}

	/**
	 * Both streams must already have been obtained, since neither field is checked for null here.
	 */
	public boolean isStreamInUse()
	{
		return inputStream.hasRead() || outputStream.hasWritten();
	}

	public void markNotPersistent()
	{
		persistent = false;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public synchronized void setNotifyLock(Object lock)
	{
		Log.dev("ProtectedSocket", "Setting lock" + lock);
		this.notifyLock = lock;
	}

	public void releaseNotifyLock()
	{

		if (notifyLock != null)
		{
			synchronized (notifyLock)
			{
				Log.dev("ProtectedSocket", "Releasing notify lock " + notifyLock);
				notifyLock.notifyAll();
				notifyLock = null;
			}
		}
	}

	/**
	 * The null check is repeated inside the monitor because releaseNotifyLock may clear the field
	 * in between. With no loop around wait, any single wake-up lets the caller go on, and an
	 * interrupt is logged and does the same.
	 */
	private void waitForNotifyLock()
	{

		if (notifyLock != null)
		{
			synchronized (notifyLock)
			{
				try
				{
					if (notifyLock != null)
					{
						Log.dev("ProtectedSocket", "Waiting for notify lock " + notifyLock);
						notifyLock.wait();
						Log.dev("ProtectedSocket", "DONE Waiting for notify lock ");
					}
				}
				catch (InterruptedException e)
				{
					Log.err("ProtectedSocket", e);
				}
			}
		}
	}

	/**
	 * Uses proxy detection code to open a socket for the specified address and port.
	 * Returns either a direct socket, or a proxy socket, if appropriate
	 */
	private Socket openSocket(InetAddress addr, int port, int timeout) throws IOException
	{
		Location proxyInfo = ProxyDetection.getInstance().findProxy(addr.getHostAddress(), port);

		// A port of -1 from the proxy lookup means connect directly.
		if (proxyInfo.getPort() != -1)
		{
			Socket proxiedSocket = tunnelThroughProxy(proxyInfo.getHostAddress(), proxyInfo.getPort(), addr.getHostAddress(), port);
			Log.dev("ProtectedSocket", "Returning proxied socket to " + addr.getHostAddress());
			return proxiedSocket;
		}

		Log.dev("ProtectedSocket", "Returning direct socket to " + addr.getHostAddress() + 
			":" + port + " - Timeout: " + timeout);
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(addr, port), timeout);
		return socket;

	}

	/**
	 * Opens a socket to the proxy and tunnels to the given host and port with an HTTP CONNECT request,
	 * prompting for proxy credentials when the proxy asks for them.
	 */
	public static synchronized Socket tunnelThroughProxy(String proxyHost, int proxyPort, String host, int port) throws IOException
	{

		String request = "CONNECT " + host + ":" + port + " HTTP/1.0";

		// Add proxy authorization, if appropriate
		if ((proxyAuth != null) && proxyAuth.length() > 0)
		{
			request += "\nProxy-Authorization:Basic ";
			// proxyAuth is static Base64 of username:password from an earlier prompt, so once
			// entered it is sent on every later tunnel from any instance.
			request += proxyAuth;
		}

		request += "\r\n\r\n";
		byte[] bytesToSend = request.getBytes();

		Socket socket = new Socket(proxyHost, proxyPort);
		socket.getOutputStream().write(bytesToSend);
		byte[] reply = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		// Turns true at the first newline, after which nothing more is stored, so reply holds just
		// the status line, cut at 200 bytes.
		boolean headerDone = false; /* Done on first newline */
		InputStream is = socket.getInputStream();
		int i = 0;

		// Reads byte by byte until two line feeds arrive with only carriage returns between them.
		// For "HTTP/1.0 200 Connection established\r\n\r\n" the count reaches 1 at the first \n,
		// stays 1 at \r and reaches 2 at the second \n; any other byte resets it to 0. This stops
		// exactly where the tunnelled data begins.
		while (newlinesSeen < 2)
		{
			int next = is.read();

			if (next < 0)
			{
				throw new IOException("Unexpected EOF from proxy");
			}
			if (next == '\n')
			{
				headerDone = true;
				++newlinesSeen;
			}
			else if (next == '\r')
			{
				/* Ignore */
			}
			else
			{
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length)
				{
					reply[replyLen++] = (byte)next;
				}
			}
		}

		String replyStr;

		replyStr = new String(reply, 0, replyLen);

		/* Tunnels return a 200 connection established message on success */
		if (replyStr.toLowerCase().indexOf("200 connection established") == -1)
		{
			// Status codes are found by substring search of the status line. On 407 the user is
			// prompted, the answer is stored in proxyAuth and the tunnel is retried on a new proxy
			// socket for as long as OK is pressed; Cancel logs and falls through to the exception.
			if (replyStr.indexOf("407") != -1)
			{
				// Prompt for configuration
				ProxyAuthDialog uiUsernamePrompt = new ProxyAuthDialog(null, "Proxy Authentication", "Please enter your Proxy username and password", true);
				uiUsernamePrompt.show();
				if (uiUsernamePrompt.getResult() == ProxyAuthDialog.RESULT_OK)
				{
					String authString = uiUsernamePrompt.getUsername() + ":" + uiUsernamePrompt.getPassword();
					proxyAuth = java.util.Base64.getEncoder().encodeToString(authString.getBytes());

					Log.dev("ProtectedSocket", "Reattempting proxy connection with Authentication");

					return (tunnelThroughProxy(proxyHost, proxyPort, host, port));
				}
				else
				{
					Log.err("ProtectedSocket",
						"Shutdown on Proxy Athentication Cancel", -1);
				}
			}
			else if (replyStr.indexOf("403") != -1)
			{
				// If credentials were already sent, they are wrong - ask for a new username and password
				if (proxyAuth != null && proxyAuth.length() > 0)
				{
					ProxyAuthDialog uiUsernamePrompt = new ProxyAuthDialog(null, "Proxy Authentication", "Incorrect username and password - please try again", true);
					uiUsernamePrompt.show();
					if (uiUsernamePrompt.getResult() == ProxyAuthDialog.RESULT_OK)
					{
						String authString = uiUsernamePrompt.getUsername() + ":" + uiUsernamePrompt.getPassword();
						proxyAuth = java.util.Base64.getEncoder().encodeToString(authString.getBytes());

						Log.dev("ProtectedSocket", "Reattempting proxy connection with Authentication");

						return (tunnelThroughProxy(proxyHost, proxyPort, host, port));
					}
					else
					{
						Log.err("ProtectedSocket",
							"Shutdown on Proxy Athentication Cancel", -1);
					}
				}

			}


			String errStr = "Unable to tunnel through " + proxyHost + ":" + proxyPort + ".  Proxy returns \"" + replyStr + "\"";
			throw new IOException(errStr);
		}

		// The socket is positioned just past the proxy's headers, so connect can talk to the
		// target, or layer TLS, directly over it.
		return socket;
	}
}
