/*
 * Stand-in for the HTTPClient library (package HTTPClient): only the classes
 * and members Spin calls, with the work handed to the JDK.
 */
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The response to one request.  The status line and headers are read when
 * first asked for (after the request body, if streamed, is complete); the
 * body is then read from the socket by getInputStream() or getData().
 */
public class HTTPResponse {
	private final Socket socket;
	private final boolean ownSocket;
	private final InputStream in;
	private final HttpOutputStream body;
	private final boolean headRequest;

	private boolean headersRead = false;
	private int status;
	private final Map headers = new HashMap();
	private InputStream bodyStream;
	private byte[] data;

	HTTPResponse(Socket socket, boolean ownSocket, HttpOutputStream body, boolean headRequest) throws IOException {
		this.socket = socket;
		this.ownSocket = ownSocket;
		this.in = socket.getInputStream();
		this.body = body;
		this.headRequest = headRequest;
	}

	private synchronized void readHeaders() throws IOException, ModuleException {
		if (headersRead)
			return;
		if (body != null) {
			if (body.isComplete())
				body.flush();
			else
				body.close();
		}
		String line;
		do {
			line = readLine(in);
			if (line == null)
				throw new IOException("Connection closed before the response");
			if (line.length() > 0) {
				String[] parts = line.split(" ", 3);
				if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
					throw new ModuleException("Bad status line: " + line);
				status = Integer.parseInt(parts[1].trim());
				headers.clear();
				String header;
				while ((header = readLine(in)) != null && header.length() > 0) {
					int colon = header.indexOf(':');
					if (colon > 0)
						headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
				}
			}
		} while (line.length() == 0 || (status >= 100 && status < 200));
		headersRead = true;

		boolean noBody = headRequest || status == 204 || status == 304;
		String length = (String) headers.get("content-length");
		String encoding = (String) headers.get("transfer-encoding");
		if (noBody)
			bodyStream = new ByteArrayInputStream(new byte[0]);
		else if (encoding != null && encoding.toLowerCase().indexOf("chunked") >= 0)
			bodyStream = new ChunkedInputStream(in);
		else if (length != null)
			bodyStream = new LimitedInputStream(in, Long.parseLong(length));
		else
			bodyStream = in;
		if (ownSocket)
			bodyStream = new ClosingInputStream(bodyStream);
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				byte[] b = line.toByteArray();
				int len = b.length;
				if (len > 0 && b[len - 1] == '\r')
					len--;
				return new String(b, 0, len, "ISO-8859-1");
			}
			line.write(c);
		}
		return line.size() > 0 ? new String(line.toByteArray(), "ISO-8859-1") : null;
	}

	public final int getStatusCode() throws IOException, ModuleException {
		readHeaders();
		return status;
	}

	public String getHeader(String name) throws IOException, ModuleException {
		readHeaders();
		return (String) headers.get(name.toLowerCase());
	}

	/**
	 * @return the header's value as a number, or -1 if there is no such header
	 */
	public int getHeaderAsInt(String name) throws IOException, ModuleException, NumberFormatException {
		String value = getHeader(name);
		if (value == null)
			return -1;
		return Integer.parseInt(value.trim());
	}

	public synchronized byte[] getData() throws IOException, ModuleException {
		if (data == null) {
			InputStream input = getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = input.read(buf)) != -1)
				out.write(buf, 0, n);
			input.close();
			data = out.toByteArray();
			bodyStream = new ByteArrayInputStream(data);
		}
		return data;
	}

	public synchronized InputStream getInputStream() throws IOException, ModuleException {
		readHeaders();
		return bodyStream;
	}

	/**
	 * Reads what is left of the response so that it stays readable, then
	 * closes the socket this response came on.
	 */
	synchronized void detach() {
		try {
			if (data == null)
				getData();
		} catch (Exception e) {
			// the response is lost with the connection
		}
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** The body of a response with a Content-Length. */
	static class LimitedInputStream extends InputStream {
		private final InputStream in;
		private long left;

		LimitedInputStream(InputStream in, long length) {
			this.in = in;
			this.left = length;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return n == -1 ? -1 : (b[0] & 0xff);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n == -1)
				throw new IOException("Connection closed with " + left + " bytes of the response unread");
			left -= n;
			return n;
		}

		public int available() throws IOException {
			return (int) Math.min(in.available(), left);
		}
	}

	/** The body of a chunked response. */
	static class ChunkedInputStream extends InputStream {
		private final InputStream in;
		private long chunkLeft = 0;
		private boolean done = false;

		ChunkedInputStream(InputStream in) {
			this.in = in;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return n == -1 ? -1 : (b[0] & 0xff);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (done)
				return -1;
			if (chunkLeft == 0) {
				String size = readLine(in);
				if (size == null)
					throw new IOException("Connection closed in a chunked response");
				int semi = size.indexOf(';');
				chunkLeft = Long.parseLong((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
				if (chunkLeft == 0) {
					String trailer;
					while ((trailer = readLine(in)) != null && trailer.length() > 0)
						;
					done = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, chunkLeft));
			if (n == -1)
				throw new IOException("Connection closed in a chunked response");
			chunkLeft -= n;
			if (chunkLeft == 0)
				readLine(in);
			return n;
		}
	}

	/** Closes the socket once the body has been read or closed. */
	class ClosingInputStream extends InputStream {
		private final InputStream in;

		ClosingInputStream(InputStream in) {
			this.in = in;
		}

		public int read() throws IOException {
			int c = in.read();
			if (c == -1)
				close();
			return c;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			if (n == -1)
				close();
			return n;
		}

		public int available() throws IOException {
			return in.available();
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
