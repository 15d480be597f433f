package com.calsavan.spin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import unnamed.ConnectionManager;
import unnamed.SpinTestSupport;

/**
 * Jobs 1 and 5: Spin.main, in a JVM of its own, starts, logs in the stored
 * account whose password is saved and starts the services; a SIGTERM then runs
 * Spin.shutdown from the shutdown hook and the process ends.
 */
public class SpinTest {

	@Test(timeout = 180000)
	public void startsLogsInAndStopsOnSigterm() throws Exception {
		SpinTestSupport.login("ann@example.com", "secret1");
		ConnectionManager.getInstance().shutdown(); // the program opens the database itself

		File data = SpinTestSupport.dataDir;
		Process spin = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-DTDDEBUG",
				"-Djavax.net.ssl.trustStore=" + SpinTestSupport.keyStore,
				"-Djavax.net.ssl.trustStorePassword=" + SpinTestSupport.STORE_PASSWORD,
				"-Djavax.net.ssl.trustStoreType=PKCS12", Spin.class.getName())
				.directory(data).redirectErrorStream(true).redirectOutput(new File(data, "out.txt")).start();
		try {
			while (!sessionLog(data).contains("SPIN Startup Successful")) {
				assertTrue("Spin ended early", spin.isAlive());
				Thread.sleep(200);
			}
			assertTrue(sessionLog(data).contains("SecurityController - Logged in: ann@example.com"));

			spin.destroy(); // SIGTERM
			assertTrue("Spin did not end", spin.waitFor(60, TimeUnit.SECONDS));
			assertTrue(sessionLog(data).contains("Spin - Spin.shutdown complete"));
			assertEquals(-1, sessionLog(data).indexOf("Invalid thread access"));
		} finally {
			spin.destroyForcibly();
		}
	}

	private static String sessionLog(File data) throws Exception {
		StringBuffer text = new StringBuffer();
		File[] logs = new File(data, "logs").listFiles();
		for (int i = 0; logs != null && i < logs.length; i++)
			if (logs[i].getName().startsWith("SPIN Session"))
				text.append(new String(Files.readAllBytes(logs[i].toPath()), "UTF-8"));
		return text.toString();
	}
}
