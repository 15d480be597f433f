package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavan.spin.api.coreapi.PeerCertificateEvent;
import com.calsavan.spin.api.coreapi.PeerCertificateListener;
import com.calsavan.spin.api.coreapi.Session;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** At login the local peer's keystore (JettyKS) gives the session its certificate (UI 7000). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the wake-up first, while nobody has logged in
public class SecurityControllerTest {

	@Test
	public void aWakeUpBeforeTheLoginLeavesTheStartUpWaiting() throws Exception {
		SpinTestSupport.setUp();
		Thread startup = new Thread("startup") {
			public void run() {
				SecurityController.startup(); // no account stored: waits for the login
			}
		};
		startup.start();
		while (startup.getState() != Thread.State.WAITING)
			Thread.sleep(50);
		SecurityDialogBase.notifyWaiters(); // wakes it with no account yet
		startup.join(2000);
		assertTrue("start-up went on without an account", startup.isAlive());
		SpinTestSupport.login("bob@example.com", "secret2");
		startup.join(20000);
		assertFalse(startup.isAlive());
		assertEquals("bob@example.com", AccountManager.getInstance().getAccount().getEmail());
	}

	@Test
	public void loginHandsTheSessionThePeerCertificate() throws Exception {
		SpinTestSupport.setUp();
		File peerKeys = new File(SpinTestSupport.dataDir, "peer.jks");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", peerKeys.getPath(), "-storetype", "JKS", "-storepass", "changeit",
				"-keypass", "changeit", "-alias", "peer", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-validity", "30").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		System.setProperty("JettyKS", peerKeys.getPath());
		System.setProperty("JettyPS", "changeit");

		final BlockingQueue<PeerCertificateEvent> events = new ArrayBlockingQueue<PeerCertificateEvent>(4);
		PeerCertificateListener listener = new PeerCertificateListener() {
			public void certificateUpdated(PeerCertificateEvent event) {
				events.add(event);
			}
		};
		Session.addPeerCertificateListener(listener);
		SpinTestSupport.login("ann@example.com", "secret1");

		PeerCertificateEvent event = events.poll(20, TimeUnit.SECONDS);
		assertTrue("no certificate event", event != null);
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(new FileInputStream(peerKeys), "changeit".toCharArray());
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate("peer");
		assertEquals(certificate.getNotAfter(), event.getExpirationDate().getTime());
		assertTrue(event.getNumberOfDaysLeftOnLicense() > 29);
	}
}
