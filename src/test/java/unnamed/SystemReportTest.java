package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Job 2: with -DREPORT the start writes a SystemReport as CSV under user.data/reports. */
public class SystemReportTest {

	@Test
	public void writesOneQuotedRowPerFactToTheReportsFolder() throws Exception {
		SpinTestSupport.setUp();
		new SystemReport();

		File[] reports = new File(SpinTestSupport.dataDir, "reports").listFiles();
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName(), reports[0].getName().matches("System Report - .*\\.csv"));
		List rows = Files.readAllLines(reports[0].toPath());
		assertEquals("\"Name\",\"Value\"", rows.get(0));
		assertTrue(rows.contains("\"Application\",\"SPINxpress\""));
		assertTrue(rows.contains("\"Data Directory\",\"" + SpinTestSupport.dataDir.getPath() + "\""));
	}
}
