package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import com.calsavan.spin.transport.utilities.ProxyDetection;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Job 4: no proxy is found here; a proxy answering 407 gets the credentials asked in ProxyAuthDialog. */
public class ProxyTunnelTest {

	@Test
	public void proxyDetectionAnswersDirectWithoutItsNativeLibrary() throws Exception {
		SpinTestSupport.setUp();
		assertSame(ProxyDetection.DIRECT_PROXY, ProxyDetection.getInstance().findProxy("192.0.2.7", 443));
	}

	@Test
	public void proxyAsking407GetsTheCredentialsTypedInTheDialog() throws Exception {
		assumeFalse("ProxyAuthDialog needs a display", GraphicsEnvironment.isHeadless());
		SpinTestSupport.setUp();
		final ServerSocket proxy = new ServerSocket(0);
		final List requests = new ArrayList();
		Thread answer = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = proxy.accept();
						String head = readHead(s.getInputStream());
						requests.add(head);
						s.getOutputStream().write((head.contains("Proxy-Authorization")
								? "HTTP/1.0 200 Connection established\r\n\r\n"
								: "HTTP/1.0 407 Proxy Authentication Required\r\n\r\n").getBytes("ISO-8859-1"));
					}
				} catch (Exception closed) {
				}
			}
		};
		answer.setDaemon(true);
		answer.start();
		Thread user = new Thread() { // types into the dialog once it shows
			public void run() {
				try {
					while (true) {
						for (Window w : Window.getWindows())
							if (w instanceof ProxyAuthDialog && w.isShowing()) {
								final ProxyAuthDialog d = (ProxyAuthDialog) w;
								SwingUtilities.invokeAndWait(() -> {
									d.setUsername("proxyuser");
									d.setPassword("pw123");
									d.okButton.doClick();
								});
								return;
							}
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
			}
		};
		user.setDaemon(true);
		user.start();

		Socket tunnel = ProtectedSocket.tunnelThroughProxy("127.0.0.1", proxy.getLocalPort(), "192.0.2.7", 443);
		assertEquals(proxy.getLocalPort(), tunnel.getPort());
		assertEquals(2, requests.size());
		assertEquals("CONNECT 192.0.2.7:443 HTTP/1.0\r\n\r\n", requests.get(0));
		assertEquals("CONNECT 192.0.2.7:443 HTTP/1.0\nProxy-Authorization:Basic cHJveHl1c2VyOnB3MTIz\r\n\r\n",
				requests.get(1)); // base64 of proxyuser:pw123
		proxy.close();
	}

	private static String readHead(InputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
			head.append((char) c);
		return head.toString();
	}
}
