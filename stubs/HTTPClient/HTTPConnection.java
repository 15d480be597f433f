/*
 * Stand-in for the HTTPClient library (package HTTPClient): only the classes
 * and members Spin calls, with the work handed to the JDK.
 */
package HTTPClient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP/1.1 requests to one server.  Made from a protocol, host and port, each
 * request goes over a socket of its own (an SSLSocket from the JDK's default
 * SSL context for "https"), closed once its response has been read or on
 * disconnect().  Made from a socket, every request goes over that socket.
 */
public class HTTPConnection {
	private final String host;
	private final int port;
	private final boolean ssl;
	private final Socket socket;
	private NVPair[] defaultHeaders = new NVPair[0];
	private final List responses = new ArrayList();

	public HTTPConnection(String protocol, String host, int port) throws IOException {
		if ("https".equalsIgnoreCase(protocol))
			ssl = true;
		else if ("http".equalsIgnoreCase(protocol))
			ssl = false;
		else
			throw new IOException("Unsupported protocol: " + protocol);
		this.host = host;
		this.port = port;
		this.socket = null;
	}

	public HTTPConnection(Socket socket) {
		this.socket = socket;
		this.host = socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() : "localhost";
		this.port = socket.getPort();
		this.ssl = false;
	}

	public void setDefaultHeaders(NVPair[] headers) {
		defaultHeaders = headers == null ? new NVPair[0] : headers;
	}

	/**
	 * Ends this connection: the responses already received stay readable.
	 */
	public void disconnect() {
		List pending;
		synchronized (responses) {
			pending = new ArrayList(responses);
			responses.clear();
		}
		for (Iterator i = pending.iterator(); i.hasNext();)
			((HTTPResponse) i.next()).detach();
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public HTTPResponse Get(String file) throws ModuleException, IOException {
		return Get(file, (String) null, null);
	}

	public HTTPResponse Get(String file, NVPair[] formData) throws ModuleException, IOException {
		return Get(file, formData, null);
	}

	public HTTPResponse Get(String file, NVPair[] formData, NVPair[] headers) throws ModuleException, IOException {
		return Get(file, encode(formData), headers);
	}

	public HTTPResponse Get(String file, String query) throws ModuleException, IOException {
		return Get(file, query, null);
	}

	public HTTPResponse Get(String file, String query, NVPair[] headers) throws ModuleException, IOException {
		String path = (query != null && query.length() > 0) ? file + "?" + query : file;
		return send("GET", path, headers, null, null, null);
	}

	public HTTPResponse Post(String file) throws ModuleException, IOException {
		return Post(file, (byte[]) null, null);
	}

	public HTTPResponse Post(String file, NVPair[] formData) throws ModuleException, IOException {
		return Post(file, formData, null);
	}

	public HTTPResponse Post(String file, NVPair[] formData, NVPair[] headers) throws ModuleException, IOException {
		byte[] data = encode(formData).getBytes("ISO-8859-1");
		return send("POST", file, headers, "application/x-www-form-urlencoded", data, null);
	}

	public HTTPResponse Post(String file, String data) throws ModuleException, IOException {
		return Post(file, data, null);
	}

	public HTTPResponse Post(String file, String data, NVPair[] headers) throws ModuleException, IOException {
		return Post(file, data == null ? null : data.getBytes(), headers);
	}

	public HTTPResponse Post(String file, byte[] data) throws ModuleException, IOException {
		return Post(file, data, null);
	}

	public HTTPResponse Post(String file, byte[] data, NVPair[] headers) throws ModuleException, IOException {
		return send("POST", file, headers, null, data == null ? new byte[0] : data, null);
	}

	public HTTPResponse Post(String file, HttpOutputStream stream) throws ModuleException, IOException {
		return Post(file, stream, null);
	}

	public HTTPResponse Post(String file, HttpOutputStream stream, NVPair[] headers) throws ModuleException, IOException {
		return send("POST", file, headers, null, null, stream);
	}

	public HTTPResponse Put(String file, String data) throws ModuleException, IOException {
		return Put(file, data, null);
	}

	public HTTPResponse Put(String file, String data, NVPair[] headers) throws ModuleException, IOException {
		return Put(file, data == null ? null : data.getBytes(), headers);
	}

	public HTTPResponse Put(String file, byte[] data) throws ModuleException, IOException {
		return Put(file, data, null);
	}

	public HTTPResponse Put(String file, byte[] data, NVPair[] headers) throws ModuleException, IOException {
		return send("PUT", file, headers, null, data == null ? new byte[0] : data, null);
	}

	public HTTPResponse Put(String file, HttpOutputStream stream) throws ModuleException, IOException {
		return Put(file, stream, null);
	}

	public HTTPResponse Put(String file, HttpOutputStream stream, NVPair[] headers) throws ModuleException, IOException {
		return send("PUT", file, headers, null, null, stream);
	}

	private static String encode(NVPair[] formData) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		if (formData != null) {
			for (int i = 0; i < formData.length; i++) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(formData[i].getName(), "UTF-8"));
				sb.append('=');
				String value = formData[i].getValue();
				sb.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static boolean isSet(List names, String name) {
		return names.contains(name.toLowerCase());
	}

	private HTTPResponse send(String method, String path, NVPair[] headers, String contentType, byte[] data,
			HttpOutputStream stream) throws IOException {
		// request headers: the defaults, overridden by the ones given
		List lines = new ArrayList();
		List names = new ArrayList();
		NVPair[][] all = { headers == null ? new NVPair[0] : headers, defaultHeaders };
		for (int a = 0; a < all.length; a++) {
			for (int i = 0; i < all[a].length; i++) {
				NVPair h = all[a][i];
				if (h == null || h.getName() == null || isSet(names, h.getName()))
					continue;
				String name = h.getName().toLowerCase();
				if (name.equals("content-length") || name.equals("transfer-encoding") || name.equals("host"))
					continue;
				names.add(name);
				lines.add(h.getName() + ": " + (h.getValue() == null ? "" : h.getValue()));
			}
		}
		lines.add(0, "Host: " + host + ":" + port);
		if (contentType != null && !isSet(names, "content-type"))
			lines.add("Content-Type: " + contentType);
		if (data != null)
			lines.add("Content-Length: " + data.length);
		else if (stream != null) {
			if (stream.getLength() >= 0)
				lines.add("Content-Length: " + stream.getLength());
			else
				lines.add("Transfer-Encoding: chunked");
		}

		Socket s = socket;
		boolean own = (s == null);
		if (own) {
			SocketFactory factory = ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
			s = factory.createSocket(host, port);
		}
		try {
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			StringBuffer request = new StringBuffer();
			request.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
			for (Iterator i = lines.iterator(); i.hasNext();)
				request.append(i.next()).append("\r\n");
			request.append("\r\n");
			out.write(request.toString().getBytes("ISO-8859-1"));
			if (data != null)
				out.write(data);
			out.flush();
			if (stream != null)
				stream.goAhead(out);
			HTTPResponse response = new HTTPResponse(s, own, stream, method.equals("HEAD"));
			if (own) {
				synchronized (responses) {
					responses.add(response);
				}
			}
			return response;
		} catch (IOException e) {
			if (own)
				s.close();
			throw e;
		}
	}
}
