package com.calsavan.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.ConnectionManager;
import unnamed.SpinTestSupport;

/** Job 1: ConvertDatabase dumps the program's database to SpinXpressDatabase171.script. */
public class ConvertDatabaseTest {

	@Test
	public void dumpsTheStoredAccountToTheScript() throws Exception {
		SpinTestSupport.login("ann@example.com", "secret1");
		ConnectionManager.getInstance().shutdown();

		ConvertDatabase.main(new String[] { SpinTestSupport.dataDir.getPath() });

		String script = new String(Files.readAllBytes(
				new File(SpinTestSupport.dataDir, "SpinXpressDatabase171.script").toPath()), "UTF-8");
		assertTrue(script, script.contains("CREATE CACHED TABLE SPIN(KEY VARCHAR,DATA VARCHAR)"));
		assertTrue(script, script.contains("INSERT INTO SPIN VALUES('email','ann@example.com')"));
	}

	@Test
	public void missingDatabaseOrFolderArgumentIsNotDumped() throws Exception {
		File empty = Files.createTempDirectory("no-database").toFile();
		ConvertDatabase.main(new String[] { empty.getPath() });
		assertFalse(new File(empty, "SpinXpressDatabase171.script").exists());
		assertFalse("no database is made", new File(empty, "datastore").exists());
		try {
			ConvertDatabase.main(new String[0]);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}
