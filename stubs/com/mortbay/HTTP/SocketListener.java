// Stand-in for the Jetty 2/3 API (com.mortbay.HTTP.SocketListener), which is not served:
// only what TDServer calls, on top of Jetty 5 (org.mortbay.http.SocketListener).
package com.mortbay.HTTP;

import com.mortbay.HTTP.Handler.Servlet.ServletRequest;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Vector;

import org.mortbay.http.HttpConnection;
import org.mortbay.http.HttpRequest;
import org.mortbay.util.InetAddrPort;

/**
 * Plain HTTP listener. The sockets it accepts (or is handed with
 * handleConnection) are wrapped so that they can be protected: once
 * protected, the server stops reading requests from a socket and leaves it
 * open, to be used by its new owner. The socket of each request is a request
 * attribute, given to servlets by ServletRequest.getRequestSocket().
 * The timeouts, getThreads, getPort and setInetAddress are Jetty 5's.
 */
public class SocketListener extends org.mortbay.http.SocketListener {
	private final Vector accepted = new Vector();

	public SocketListener(InetAddrPort address) {
		super(address);
	}

	protected Socket acceptSocket(int timeout) {
		Socket socket = super.acceptSocket(timeout);
		if (socket == null) {
			return null;
		}
		try {
			return wrap(socket);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return null;
		}
	}

	/**
	 * Serves the HTTP requests that come in on the given socket (a connection
	 * handed over, kept open by its peer's keep-alive): no idle timeout.
	 */
	public void handleConnection(Socket socket) throws IOException {
		AcceptedSocket handed = wrap(socket);
		handed.handedOver = true;
		super.handleConnection(handed);
	}

	protected HttpConnection createConnection(Socket socket) throws IOException {
		AcceptedSocket accepted = wrap(socket);
		return new HttpConnection(this, accepted.getInetAddress(), accepted.serverInput, accepted.serverOutput,
				accepted);
	}

	protected void customizeRequest(Socket socket, HttpRequest request) {
		super.customizeRequest(socket, request);
		request.setAttribute(ServletRequest.SOCKET_ATTRIBUTE, socket);
	}

	/**
	 * Stops serving the given socket, if this listener accepted it, and
	 * leaves it open.
	 */
	public void protectSocket(Socket socket) {
		AcceptedSocket accepted = find(socket);
		if (accepted != null) {
			accepted.protectedSocket = true;
		}
	}

	/**
	 * Lets the given socket be closed again.
	 */
	public void stopProtectingSocket(Socket socket) {
		AcceptedSocket accepted = find(socket);
		if (accepted != null) {
			accepted.protectedSocket = false;
		}
	}

	private AcceptedSocket wrap(Socket socket) throws IOException {
		if (socket instanceof AcceptedSocket) {
			return (AcceptedSocket) socket;
		}
		AcceptedSocket wrapped = new AcceptedSocket(socket);
		accepted.add(wrapped);
		return wrapped;
	}

	private AcceptedSocket find(Socket socket) {
		synchronized (accepted) {
			for (int i = 0; i < accepted.size(); i++) {
				AcceptedSocket candidate = (AcceptedSocket) accepted.get(i);
				if (candidate == socket || (candidate.getPort() == socket.getPort()
						&& candidate.getLocalPort() == socket.getLocalPort()
						&& candidate.getInetAddress().equals(socket.getInetAddress()))) {
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * A socket served by this listener. The server reads and writes through
	 * serverInput and serverOutput; once the socket is protected the server
	 * reads the end of the stream and its closing (or shutting down) leaves the
	 * socket open.
	 */
	private class AcceptedSocket extends Socket {
		private final Socket socket;
		private volatile boolean protectedSocket = false;
		private volatile boolean handedOver = false;
		private final InputStream serverInput;
		private final OutputStream serverOutput;

		AcceptedSocket(Socket socket) throws IOException {
			this.socket = socket;
			serverInput = new FilterInputStream(socket.getInputStream()) {
				public int read() throws IOException {
					return protectedSocket ? -1 : in.read();
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return protectedSocket ? -1 : in.read(b, off, len);
				}

				public int available() throws IOException {
					return protectedSocket ? 0 : in.available();
				}

				public void close() throws IOException {
					if (!protectedSocket) {
						in.close();
					}
				}
			};
			serverOutput = new FilterOutputStream(socket.getOutputStream()) {
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				public void close() throws IOException {
					flush();
					if (!protectedSocket) {
						out.close();
					}
				}
			};
		}

		public synchronized void close() throws IOException {
			if (protectedSocket) {
				return;
			}
			accepted.remove(this);
			socket.close();
		}

		public InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}

		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		public InetAddress getInetAddress() {
			return socket.getInetAddress();
		}

		public InetAddress getLocalAddress() {
			return socket.getLocalAddress();
		}

		public int getPort() {
			return socket.getPort();
		}

		public int getLocalPort() {
			return socket.getLocalPort();
		}

		public SocketAddress getRemoteSocketAddress() {
			return socket.getRemoteSocketAddress();
		}

		public SocketAddress getLocalSocketAddress() {
			return socket.getLocalSocketAddress();
		}

		public void setTcpNoDelay(boolean on) throws SocketException {
			socket.setTcpNoDelay(on);
		}

		public boolean getTcpNoDelay() throws SocketException {
			return socket.getTcpNoDelay();
		}

		public void setSoLinger(boolean on, int linger) throws SocketException {
			socket.setSoLinger(on, linger);
		}

		public int getSoLinger() throws SocketException {
			return socket.getSoLinger();
		}

		public synchronized void setSoTimeout(int timeout) throws SocketException {
			socket.setSoTimeout(handedOver ? 0 : timeout);
		}

		public synchronized int getSoTimeout() throws SocketException {
			return socket.getSoTimeout();
		}

		public void setKeepAlive(boolean on) throws SocketException {
			socket.setKeepAlive(on);
		}

		public boolean getKeepAlive() throws SocketException {
			return socket.getKeepAlive();
		}

		public void shutdownInput() throws IOException {
			if (!protectedSocket) {
				socket.shutdownInput();
			}
		}

		public void shutdownOutput() throws IOException {
			if (!protectedSocket) {
				socket.shutdownOutput();
			}
		}

		public boolean isConnected() {
			return socket.isConnected();
		}

		public boolean isBound() {
			return socket.isBound();
		}

		public boolean isClosed() {
			return socket.isClosed();
		}

		public boolean isInputShutdown() {
			return socket.isInputShutdown();
		}

		public boolean isOutputShutdown() {
			return socket.isOutputShutdown();
		}

		public String toString() {
			return socket.toString();
		}
	}
}
