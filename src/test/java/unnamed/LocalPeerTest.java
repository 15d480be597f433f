package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calsavan.spin.api.common.TDProperties;

import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * Job 1: the local peer starts with the program's services: ports chosen,
 * addresses, peer id, the TLS and plain listeners of TDServer serving
 * /servlet/NetworkMessageServlet; a start that fails leaves no listener open.
 */
public class LocalPeerTest {

	@Test
	public void startsWithTheServicesOnFreePorts() throws Exception {
		SpinTestSupport.setUp();
		int configured = TDProperties.getInstance().getIntProperty("spin.port.external");
		ServerSocket taken = new ServerSocket(configured);
		try {
			X509Certificate certificate = PeerTestSupport.startLocalPeer("local@example.com");
			LocalPeer local = LocalPeer.getInstance();

			// the configured external port is in use: the next one is chosen
			assertEquals(configured + 1, local.getExternalPort());
			assertEquals(TDProperties.getInstance().getIntProperty("spin.port.internal"), local.getLocalPort());
			assertEquals(TDProperties.getInstance().getProperty("spin.peer.id"), local.getPeerId());
			assertEquals(NetworkUtil.getLocalAddress(), local.getLocation().getAddress());
			assertEquals(local.getLocalPort(), local.getLocation().getPort());
			assertTrue(TDServer.isRunning());

			// TLS listener on the external port, with the peer's key
			KeyStore trust = KeyStore.getInstance("JKS");
			FileInputStream in = new FileInputStream(System.getProperty("truststore"));
			trust.load(in, null);
			in.close();
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
			trustManagers.init(trust);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, trustManagers.getTrustManagers(), null);
			SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", local.getExternalPort());
			socket.startHandshake();
			assertEquals(certificate, socket.getSession().getPeerCertificates()[0]);
			assertEquals(certificate, local.getCertificate());
			socket.close();

			// plain listener on the internal port, serving the message servlet
			HttpURLConnection ping = (HttpURLConnection) new URL("http://127.0.0.1:" + local.getLocalPort()
					+ "/servlet/NetworkMessageServlet?PING=true").openConnection();
			assertEquals(200, ping.getResponseCode());

			// a message whose length header its body can't hold is refused
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + local.getLocalPort()
					+ "/servlet/NetworkMessageServlet").openConnection();
			post.setDoOutput(true);
			post.setRequestProperty(HttpMessage.HEADER_MSG_LEN, Integer.toString(Integer.MAX_VALUE));
			post.setRequestProperty(HttpMessage.HEADER_DATA_LEN, "0");
			post.getOutputStream().write(new byte[1]);
			assertEquals(400, post.getResponseCode());
		} finally {
			taken.close();
		}
	}

	@Test
	public void aFailedStartLeavesNoListenerOpen() throws Exception {
		SpinTestSupport.setUp();
		System.setProperty("JettyKS", SpinTestSupport.keyStore.getPath());
		System.setProperty("JettyPS", "wrong");
		int plain = SpinTestSupport.freePort();
		assertFalse(TDServer.startServer(SpinTestSupport.freePort(), plain, null, null));
		try {
			new Socket("127.0.0.1", plain).close();
			fail("the plain port listens after a failed start");
		} catch (ConnectException expected) {
		}

		// a listener that can't be set up (its network interface setting unreadable): no start either
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(SpinTestSupport.keyStore);
		keys.load(in, SpinTestSupport.STORE_PASSWORD.toCharArray());
		in.close();
		TDProperties.getInstance().updateUserProperty("network.interface", "127.0.0.1:none");
		assertFalse(TDServer.startServer(SpinTestSupport.freePort(), plain, SpinTestSupport.STORE_PASSWORD, keys));
		assertFalse(TDServer.isRunning());
		TDProperties.getInstance().updateUserProperty("network.interface", "");
	}
}
