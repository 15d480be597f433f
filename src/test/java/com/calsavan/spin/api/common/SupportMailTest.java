package com.calsavan.spin.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import HTTPClient.NVPair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.SpinTestSupport;

/** Job 3: the logs go to support as a zip through SmtpMail (directory method 25); SHttpConnection's requests. */
public class SupportMailTest {

	private static final String SUPPORT = "support@vendor.example";

	@BeforeClass
	public static void logIn() throws Exception {
		SpinTestSupport.login("ann@example.com", "secret1");
	}

	@Test
	public void logsAreZippedAndMailedToSupport() throws Exception {
		Log.err("SupportMailTest", "something to report");
		Log.sendLogsToSupport("The space list stays empty.", true);

		String mail = awaitMail("The space list stays empty.");
		assertTrue(mail, mail.contains("From: ann@example.com"));
		assertTrue(mail, mail.contains("Subject: SPINxpress 1.8.0 Problem Report - ann@example.com"));
		File folder = lastFolder();
		File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
		assertEquals(1, zips.length);
		List names = new ArrayList();
		try (ZipFile zip = new ZipFile(zips[0])) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		assertTrue(names.toString(), names.contains("spin.properties"));
		assertTrue(names.toString(), names.contains("user.properties"));
		assertTrue(names.toString(), names.stream().anyMatch(n -> ((String) n).startsWith("SPIN Session - ")));
		assertTrue(mail, mail.contains("See Attached Files:"));
	}

	@Test
	public void withoutLogsOnlyTheMessageIsMailed() throws Exception {
		Log.sendLogsToSupport("Just a note.", false);
		String mail = awaitMail("Just a note.");
		assertTrue(mail, mail.endsWith("\r\n\r\nJust a note."));
		assertEquals(1, lastFolder().listFiles().length);
	}

	@Test
	public void secureConnectionSendsGetPostAndPut() throws Exception {
		SHttpConnection connection = new SHttpConnection("localhost", SpinTestSupport.directoryPort, true);
		NVPair[] method = { new NVPair("method", "460") };
		assertEquals(200, connection.Post("/servlet/DirectoryServiceServlet",
				new NVPair[] { new NVPair("email", "nobody@example.com") }, method).getHeaderAsInt("SpinDirectoryResult"));
		assertEquals(460, connection.Post("/servlet/DirectoryServiceServlet", "email=ann%40example.com", method)
				.getHeaderAsInt("SpinDirectoryResult"));
		// the directory answers only POST
		assertEquals(405, connection.Get("/servlet/DirectoryServiceServlet", "method=460").getStatusCode());
		assertEquals(405, connection.Put("/servlet/DirectoryServiceServlet", "x").getStatusCode());
		connection.finish();
	}

	// the mail is sent by SmtpMail's own thread
	private static String awaitMail(String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			String mail = SpinTestSupport.lastMail(SUPPORT);
			if (mail.contains(text))
				return mail;
			Thread.sleep(100);
		}
		throw new AssertionError("no mail to support with: " + text);
	}

	private static File lastFolder() {
		File last = null;
		for (File f : SpinTestSupport.mailDir.listFiles())
			if (f.getName().endsWith(" " + SUPPORT) && (last == null || f.getName().compareTo(last.getName()) > 0))
				last = f;
		return last;
	}
}
