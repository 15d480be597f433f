package unnamed;

import com.calsavan.spin.api.common.Brand;
import com.calsavan.spin.api.common.Log;
import com.calsavan.util.Report;

/**
 * Reports what the program and the machine it runs on are,
 * one "name,value" row each, to user.data/reports.
 */
public class SystemReport extends Report {

	public SystemReport() {
		super("System");

		if (defaultFileSessionOutput == null) {
			Log.err("SystemReport", "Could not create the system report file");
			return;
		}

		Runtime runtime = Runtime.getRuntime();
		writeRow("Name", "Value");
		writeRow("Application", Brand.getName());
		writeRow("Version", Version.getVersion());
		writeRow("Operating System", System.getProperty("os.name"));
		writeRow("Operating System Version", System.getProperty("os.version"));
		writeRow("Architecture", System.getProperty("os.arch"));
		writeRow("Processors", String.valueOf(runtime.availableProcessors()));
		writeRow("Maximum Memory", String.valueOf(runtime.maxMemory()));
		writeRow("Java Version", System.getProperty("java.version"));
		writeRow("Java Vendor", System.getProperty("java.vendor"));
		writeRow("User", System.getProperty("user.name"));
		writeRow("Program Directory", System.getProperty("user.dir"));
		writeRow("Data Directory", System.getProperty("user.data"));
		closeDefaultSessionFile();

		Log.dev("SystemReport", "System report written to " + reportFile);
	}

	private void writeRow(String name, String value) {
		writeString(quote(name) + "," + quote(value));
	}

	// CSV field: quoted, inner quotes doubled
	private static String quote(String value) {
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}
}
