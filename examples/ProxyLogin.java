import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.transport.utilities.ProxyDetection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.Location;
import unnamed.ProtectedSocket;

/**
 * How a peer gets through an HTTP proxy that wants a login: asks
 * ProxyDetection for the proxy of host:port (direct here: its native part is
 * Windows only), then tunnels to host:port through a proxy made here on
 * proxyPort, which answers 407 until a CONNECT carries Proxy-Authorization.
 * ProtectedSocket.tunnelThroughProxy then opens ProxyAuthDialog, and tries
 * again with the username and password typed there.  (Quit ends the program,
 * as it does in Spin.)
 *
 * Usage: ProxyLogin proxyPort host port
 */
public class ProxyLogin {

	public static void main(String[] args) throws Exception {
		if (System.getProperty("user.data") == null)
			System.setProperty("user.data", System.getProperty("user.dir")); // as Spin sets it
		final ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]));
		String host = args[1];
		int port = Integer.parseInt(args[2]);

		Location found = ProxyDetection.getInstance().findProxy(host, port);
		say("findProxy(" + host + ":" + port + ") = " + found.getHostAddress() + ":" + found.getPort()
				+ (found == ProxyDetection.DIRECT_PROXY ? " (direct)" : ""));

		Thread answer = new Thread("proxy") {
			public void run() {
				try {
					while (true) {
						Socket s = proxy.accept();
						String request = readHead(s.getInputStream());
						say("got: " + request.replace("\r", "").replace("\n", " | "));
						OutputStream out = s.getOutputStream();
						if (request.indexOf("Proxy-Authorization:Basic ") < 0) {
							out.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes("ISO-8859-1"));
							s.close();
						} else
							out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
					}
				} catch (Exception e) {
					e.printStackTrace(Log.getStandardPrintStream());
				}
			}
		};
		answer.setDaemon(true);
		answer.start();

		Socket tunnel = ProtectedSocket.tunnelThroughProxy("127.0.0.1", proxy.getLocalPort(), host, port);
		say("tunnel open to " + host + ":" + port + " through " + tunnel.getRemoteSocketAddress());
		System.exit(0);
	}

	// System.out goes to the log
	static void say(String s) { Log.getStandardPrintStream().println("PROXY " + s); }

	// the request line and headers, up to the empty line
	static String readHead(InputStream in) throws Exception {
		StringBuffer head = new StringBuffer();
		int c;
		while ((c = in.read()) >= 0) {
			head.append((char) c);
			if (head.toString().endsWith("\r\n\r\n"))
				break;
		}
		return head.toString();
	}
}
