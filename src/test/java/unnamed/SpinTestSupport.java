package unnamed;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.coreapi.SecurityDialogHelper;
import com.calsavan.spin.api.coreapi.SecurityDialogResponse;
import com.calsavan.spin.api.ui.UserInterfaceListener;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared test support: call {@link #setUp()} first thing in a test class
 * (before any of the program's classes read their settings).  It makes a
 * fresh user.data folder with a user.properties (free peer ports, spin.directory),
 * and starts the directory stand-in in-process over HTTPS on a free port, with
 * a keystore made by keytool that is also the JVM's trust store.
 * {@link #login(String, String)} then creates an account and logs it in
 * through the program's own path.
 */
public class SpinTestSupport {

	public static final String STORE_PASSWORD = "changeit";

	/** the user.data folder */
	public static File dataDir;
	/** the folder the directory stand-in writes its mail to */
	public static File mailDir;
	/** the directory stand-in's keystore, also the trust store */
	public static File keyStore;
	public static int directoryPort;

	/** Sets up user.data, user.properties and the directory stand-in (once a JVM). */
	public static synchronized void setUp() throws Exception {
		if (dataDir != null)
			return;
		File dir = Files.createTempDirectory("spin-test").toFile();
		mailDir = new File(dir, "mail");
		keyStore = new File(dir, "directory.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
				"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-alias", "directory",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-validity", "30").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		directoryPort = freePort();
		directory.DirectoryServer.main(new String[] { String.valueOf(directoryPort), mailDir.getPath(),
				keyStore.getPath(), STORE_PASSWORD });

		File data = new File(dir, "data");
		data.mkdirs();
		Properties user = new Properties();
		user.setProperty("spin.directory", "localhost:" + directoryPort);
		user.setProperty("spin.port.external", String.valueOf(freePort()));
		user.setProperty("spin.port.internal", String.valueOf(freePort()));
		FileOutputStream out = new FileOutputStream(new File(data, "user.properties"));
		user.store(out, "test");
		out.close();
		System.setProperty("user.data", data.getPath());
		// Spin's static init sets user.data to user.dir (the working folder): keep both here
		System.setProperty("user.dir", data.getPath());
		dataDir = data;
	}

	/**
	 * Gives the local peer a self-signed key of its own (JettyKS / JettyPS), its
	 * subject as Peer.parseCertificate reads it, so that the space messages can
	 * carry the host's certificate.  Call after setUp, before login.
	 */
	public static void peerKey(String email) throws Exception {
		setUp();
		Properties user = new Properties();
		user.load(new java.io.FileInputStream(new File(dataDir, "user.properties")));
		File store = new File(dataDir, "peer.jks");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", store.getPath(), "-storetype", "JKS", "-storepass", STORE_PASSWORD,
				"-keypass", STORE_PASSWORD, "-alias", "peer", "-keyalg", "RSA", "-validity", "30", "-dname",
				"CN=127.0.0.1, OU=SPIN:PEERID[" + Long.toHexString(System.nanoTime()) + "]&PORT["
						+ user.getProperty("spin.port.external") + "]&ILOCATION[127.0.0.1%" + user.getProperty("spin.port.internal")
						+ "]&ACCOUNTID[]&SERVICES[]&BANDWIDTH[1]&PEERLABEL[" + email + "], EMAILADDRESS=" + email)
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		System.setProperty("JettyKS", store.getPath());
		System.setProperty("JettyPS", STORE_PASSWORD);
	}

	/** A port nobody listens on now. */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Creates an account as the login window does (activation key mailed by the
	 * directory, then validateNewUser with the password saved), then runs the
	 * SecurityController's start-up, which hands it to the AccountManager.
	 *
	 * @return the logged-in account
	 */
	public static Account login(String email, String password) throws Exception {
		setUp();
		SecurityDialogHelper helper = new SecurityDialogHelper();
		check(helper.generateAccountKey(email, password));
		check(helper.validateNewUser(email, password, activationKey(email), true, "test peer", 4));
		SecurityController.startup();
		return AccountManager.getInstance().getAccount();
	}

	/** The UI messages the core sent ("code text") since {@link #start(String, String)}. */
	public static final Vector uiMessages = new Vector();

	/** Logs in, then starts the services as Spin.run does, recording the UI messages. */
	public static Account start(String email, String password) throws Exception {
		Account account = login(email, password);
		ServiceManager.getInstance();
		UserInterfaceMessenger.addUIListener(new UserInterfaceListener() {
			public int message(int id, String text) {
				uiMessages.add(id + " " + text);
				return 0;
			}
		});
		return account;
	}

	/** Waits up to 5 s for the UI message "code text" (they are sent on their own thread). */
	public static void waitForUi(String message) throws InterruptedException {
		for (int i = 0; i < 100 && !uiMessages.contains(message); i++)
			Thread.sleep(50);
		if (!uiMessages.contains(message))
			throw new AssertionError(message + " not in " + uiMessages);
	}

	/** The activation key the directory stand-in last mailed to the email. */
	public static String activationKey(String email) throws Exception {
		Matcher m = Pattern.compile("activation key is: (\\S+)").matcher(lastMail(email));
		if (!m.find())
			throw new IllegalStateException("no activation key mailed to " + email);
		return m.group(1);
	}

	/** The text of the last mail the directory stand-in wrote to the email, or "". */
	public static String lastMail(String email) throws Exception {
		File last = null;
		File[] folders = mailDir.listFiles();
		for (int i = 0; folders != null && i < folders.length; i++)
			if (folders[i].getName().endsWith(" " + email.toLowerCase())
					&& (last == null || folders[i].getName().compareTo(last.getName()) > 0))
				last = folders[i];
		// the stand-in writes mail.txt last, once the mail's attachments stand in its folder
		File text = new File(last, "mail.txt");
		return last == null || !text.exists() ? "" : new String(Files.readAllBytes(text.toPath()), "UTF-8");
	}

	private static void check(SecurityDialogResponse response) {
		if (response.getCode() != 100)
			throw new IllegalStateException(response.getMessage());
	}
}
