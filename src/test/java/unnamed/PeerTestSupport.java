package unnamed;

import com.calsavan.spin.api.coreapi.SecurityDialogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Peers for the transport tests.  The program makes no keys: a CA, each peer's
 * keystore (its certificate subject in the form Peer.parseCertificate reads) and
 * a trust store (the CA and the directory stand-in's certificate) are made with
 * keytool.  {@link #startLocalPeer} logs this JVM in through the directory
 * stand-in (SpinTestSupport) and starts its services; {@link #startChild}
 * runs a second peer in a child JVM (main below), logged in to the same directory.
 */
public class PeerTestSupport {

	static final String PASSWORD = SpinTestSupport.STORE_PASSWORD;

	/** the folder of the CA and the trust store */
	static File keys;

	/** Sets up SpinTestSupport, the CA and the trust store, once a JVM. */
	static synchronized void setUp() throws Exception {
		SpinTestSupport.setUp();
		if (keys != null)
			return;
		File folder = new File(SpinTestSupport.dataDir.getParentFile(), "keys");
		folder.mkdirs();
		keytool("-genkeypair", "-keystore", folder + "/ca.jks", "-alias", "ca", "-keyalg", "RSA", "-keypass", PASSWORD, "-dname", "CN=SpinTestCA",
				"-ext", "bc:c", "-validity", "30");
		keytool("-exportcert", "-keystore", folder + "/ca.jks", "-alias", "ca", "-file", folder + "/ca.crt");
		keytool("-importcert", "-noprompt", "-storetype", "JKS", "-keystore", folder + "/trust.jks", "-alias", "ca", "-file", folder + "/ca.crt");
		keytool("-exportcert", "-keystore", SpinTestSupport.keyStore.getPath(), "-storetype", "PKCS12", "-alias", "directory",
				"-file", folder + "/directory.crt");
		keytool("-importcert", "-noprompt", "-keystore", folder + "/trust.jks", "-alias", "directory", "-file", folder + "/directory.crt");
		keys = folder;
		useTrustStore(folder);
	}

	private static void useTrustStore(File folder) {
		String trust = new File(folder, "trust.jks").getPath();
		System.setProperty("truststore", trust);
		System.setProperty("javax.net.ssl.trustStore", trust);
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
	}

	static void keytool(String... args) throws Exception {
		List command = new ArrayList();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storepass", PASSWORD));
		Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes());
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool " + args[0] + ": " + output);
	}

	/**
	 * Makes folder/peer.jks: the peer's key, signed by the CA, for 127.0.0.1 at
	 * the given port, with the internal location 127.0.0.1:internalPort.
	 * @return the certificate
	 */
	static X509Certificate peerKeyStore(File folder, String peerId, String accountId, int port, int internalPort, String email)
			throws Exception {
		String store = new File(folder, "peer.jks").getPath();
		String crt = new File(folder, "peer.crt").getPath();
		keytool("-genkeypair", "-keystore", store, "-alias", "peer", "-keyalg", "RSA", "-keypass", PASSWORD, "-validity", "30", "-dname",
				"CN=127.0.0.1, OU=SPIN:PEERID[" + peerId + "]&PORT[" + port + "]&ILOCATION[127.0.0.1%" + internalPort
						+ "]&ACCOUNTID[" + accountId + "]&SERVICES[]&BANDWIDTH[1]&PEERLABEL[" + email + "], EMAILADDRESS=" + email);
		keytool("-certreq", "-keystore", store, "-alias", "peer", "-file", folder + "/peer.csr");
		keytool("-gencert", "-keystore", keys + "/ca.jks", "-alias", "ca", "-validity", "30", "-infile", folder + "/peer.csr",
				"-outfile", crt);
		keytool("-importcert", "-noprompt", "-keystore", store, "-alias", "ca", "-file", keys + "/ca.crt");
		keytool("-importcert", "-keystore", store, "-alias", "peer", "-file", crt);
		FileInputStream in = new FileInputStream(crt);
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		in.close();
		return certificate;
	}

	/** The account id a test peer's certificate names for an email. */
	static String accountOf(String email) {
		return HashGenerator.md5HashString(email).toUpperCase();
	}

	/**
	 * Gives this JVM's local peer (its id and ports from user.properties) a
	 * keystore, logs in a new account through the directory stand-in and starts
	 * the services (ServiceManager: LocalPeer, TDServer).  Its certificate names
	 * the ports the local peer chose.
	 */
	static X509Certificate startLocalPeer(String email) throws Exception {
		setUp();
		LocalPeer local = LocalPeer.getInstance();
		X509Certificate certificate = peerKeyStore(SpinTestSupport.dataDir, local.getPeerId(), accountOf(email),
				local.getExternalPort(), local.getLocalPort(), email);
		useKeyStore(SpinTestSupport.dataDir);
		SpinTestSupport.login(email, "secret");
		ServiceManager.getInstance();
		return certificate;
	}

	private static void useKeyStore(File folder) {
		String store = new File(folder, "peer.jks").getPath();
		System.setProperty("JettyKS", store);
		System.setProperty("JettyPS", PASSWORD);
		System.setProperty("javax.net.ssl.keyStore", store);
		System.setProperty("javax.net.ssl.keyStorePassword", PASSWORD);
	}

	/** A second peer, in a child JVM. */
	static class Child {
		Process process;
		String peerId;
		X509Certificate certificate;
		File dataDir;
		final Vector replies = new Vector();

		/** Has the child send a request of its own to the peer: its reply's result, or null after 60 s. */
		String request(String peer) throws Exception {
			process.getOutputStream().write((peer + "\n").getBytes());
			process.getOutputStream().flush();
			for (int i = 0; i < 120 && replies.isEmpty(); i++)
				Thread.sleep(500);
			return replies.isEmpty() ? null : (String) replies.remove(0);
		}

		/** @return the child's session log (with the dev lines) */
		String log() throws Exception {
			StringBuffer text = new StringBuffer();
			File[] logs = new File(dataDir, "logs").listFiles();
			for (int i = 0; logs != null && i < logs.length; i++)
				text.append(new String(java.nio.file.Files.readAllBytes(logs[i].toPath())));
			return text.toString();
		}

		/** @return whether the child's log shows the text within 10 s */
		boolean logShows(String text) throws Exception {
			for (int i = 0; i < 20 && log().indexOf(text) < 0; i++)
				Thread.sleep(500);
			return log().indexOf(text) >= 0;
		}

		void stop() {
			process.destroy();
		}
	}

	/**
	 * Starts a peer in a child JVM, logged in to the directory stand-in as email.
	 * An unreachable one names a dead port in its certificate and has no external
	 * address (spin.defineIP=0.0.0.0), as behind a NAT: it looks for a relay.
	 */
	static Child startChild(String email, boolean reachable) throws Exception {
		setUp();
		Child child = new Child();
		child.dataDir = new File(keys.getParentFile(), "child-" + email);
		child.dataDir.mkdirs();
		List command = new ArrayList(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-DTDDEBUG=1", "-Duser.dir=" + child.dataDir,
				PeerTestSupport.class.getName(), keys.getPath(), child.dataDir.getPath(),
				String.valueOf(SpinTestSupport.directoryPort), SpinTestSupport.mailDir.getPath(), email, String.valueOf(reachable)));
		child.process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(child.process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("PEER "))
			;
		if (line == null)
			throw new IllegalStateException("child peer did not start: " + child.log());
		child.peerId = line.substring(5).trim();
		FileInputStream in = new FileInputStream(new File(child.dataDir, "peer.crt"));
		child.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		in.close();
		final BufferedReader rest = out;
		Thread drain = new Thread() {
			public void run() {
				try {
					for (String line; (line = rest.readLine()) != null;)
						if (line.startsWith("REPLY "))
							child.replies.add(line.substring(6));
				} catch (Exception e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		return child;
	}

	/**
	 * The child peer: keys folder, data folder, directory port, mail folder,
	 * email, reachable.  Prints "PEER id" once its services run, then for each
	 * peer id on its standard input sends that peer a PeerConnectMessageProcessor
	 * and prints "REPLY result"; ends when its standard input closes.
	 */
	public static void main(String[] args) throws Exception {
		PrintStream parent = new PrintStream(new FileOutputStream(FileDescriptor.out), true); // the program's log takes System.out
		keys = new File(args[0]);
		File data = new File(args[1]);
		boolean reachable = Boolean.valueOf(args[5]).booleanValue();
		int external = SpinTestSupport.freePort();
		int internal = SpinTestSupport.freePort();
		String peerId = HashGenerator.md5HashString(args[4] + System.nanoTime());
		Properties user = new Properties();
		user.setProperty("spin.directory", "localhost:" + args[2]);
		user.setProperty("spin.port.external", String.valueOf(external));
		user.setProperty("spin.port.internal", String.valueOf(internal));
		user.setProperty("spin.peer.id", peerId);
		if (!reachable)
			user.setProperty("spin.defineIP", "0.0.0.0");
		FileOutputStream out = new FileOutputStream(new File(data, "user.properties"));
		user.store(out, "child peer");
		out.close();
		System.setProperty("user.data", data.getPath());
		SpinTestSupport.mailDir = new File(args[3]);
		useTrustStore(keys);
		peerKeyStore(data, peerId, accountOf(args[4]), reachable ? external : SpinTestSupport.freePort(), internal, args[4]);
		useKeyStore(data);

		SecurityDialogHelper helper = new SecurityDialogHelper();
		helper.generateAccountKey(args[4], "secret");
		helper.validateNewUser(args[4], "secret", SpinTestSupport.activationKey(args[4]), true, "child peer", 4);
		SecurityController.startup();
		ServiceManager.getInstance();
		parent.println("PEER " + LocalPeer.getInstance().getPeerId());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String peer; (peer = in.readLine()) != null;) {
			PendingReply reply = new PeerConnectProcessor().connect(peer);
			MessageRouterTest.waitFor(reply);
			parent.println("REPLY " + reply.getResult());
		}
		System.exit(0);
	}
}
