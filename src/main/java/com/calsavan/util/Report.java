package com.calsavan.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class provides a report of any data.
 *
 */
public abstract class Report {

	/**
	 * Utility definitions.
	 */
	private static final String fileSeperator = System
			.getProperty("file.separator");

	private static final String userDirectory = System
			.getProperty("user.data");

	/**
	 * Starts and ends with a separator so it can be appended directly to the user.data path.
	 */
	public static final String REPORT_DIRECTORY = fileSeperator + "reports"
			+ fileSeperator;

	/**
	 * Vector of the formatted output which will be dumped to the text file.
	 */
	private static final Vector queue = new Vector();

	/**
	 * Thread to dump queue.
	 */
	private static ReportThread reportThread;

	/**
	 * file that is being used as the writing source.
	 */
	protected static File reportFile;

	/**
	 * Output file properties - the program session log file.
	 */
	protected static PrintStream defaultFileSessionOutput;
	/**
	 * Create the thread to run the output writer
	 * and create the default output file for the session.
	 * @param reportName Report just pre text
	 */
	protected Report(String reportName) {
		// The thread, queue and stream are static, so constructing another Report replaces them
		// for every instance.
		reportThread = new ReportThread();
		createDefaultSessionFile (reportName);
	}

	private void createDefaultSessionFile(String reportName) {
		// Hour and minute are separated by ';' so the generated file name contains no colon.
		final SimpleDateFormat smp = new SimpleDateFormat("MMM d, yyyy hh;mm a");
		Date theDate = new Date();
		final String fileName = reportName + " Report - " + smp.format(theDate);
		defaultFileSessionOutput = createFile(fileName);
	}

	/**
	 * Close the user output.
	 * Stops thread and closes stream.
	 */
	public void closeDefaultSessionFile() {
		// kill lets the thread drain the queue before it exits. Joining first ensures the stream
		// is closed only after the last lines are written.
		reportThread.kill();
		try {
			reportThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		defaultFileSessionOutput.close();
	}

	/**
	 * Creates a File based on what is specified. File names are unique and
	 * differentiated. File directory will be /$USERDATA/reports/(fileName).csv
	 * Unique file names will have a number as such:
	 * /$USERDATA/reports/(fileName) x.csv
	 * 
	 * @param fileName
	 *            base name for the report file.
	 * @return Printstream representing the file.
	 */
	private PrintStream createFile(final String fileName) {
		PrintStream oStream;
		try {
			// Prepare the file directories.
			checkForReportsDirectory();

			int fileNumber = 0;

			// Create a file, ensure that there is no other file of the same
			// name existing.
			reportFile = new File(System.getProperty("user.data")
					+ REPORT_DIRECTORY + fileName + ".csv");
			// Tries "name.csv", then "name 0.csv", "name 1.csv" and so on, until it finds a name
			// that does not exist.
			while (reportFile != null && reportFile.exists()) {
				reportFile = new File(System.getProperty("user.data")
						+ REPORT_DIRECTORY + fileName + " " + (fileNumber++)
						+ ".csv");
			}

			oStream = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(reportFile)));

		} catch (Exception x) {
			// Any failure, including directory creation or opening the file, leaves the stream
			// null.
			oStream = null;
		}
		return oStream;
	}

	/**
	 * Ensures that the "reports" directory exists as an extension of the user
	 * data directory.
	 */
	private static void checkForReportsDirectory() {
		File directory = new File(System.getProperty("user.data")
				+ REPORT_DIRECTORY);

		// mkdir creates only the last level, so the user.data directory itself must already exist.
		if (directory == null || directory.isDirectory())
			return;
		else
			directory.mkdir();
	}

	/**
	 * Writes a string to the default file session.
	 * 
	 * @param toWrite
	 *            String to write.
	 */
	 protected void writeString(final String toWrite) {
		// Vector is synchronized, so adding needs no lock. The notify wakes the writer to drain
		// the queue.
		queue.add(toWrite);
		synchronized (reportThread) {
			reportThread.notify();
		}
	}

	/**
	 * Thread that runs the report file writer.
	 *
	 */
	private static class ReportThread extends Thread {
		private boolean running = true;

		public ReportThread() {
			setName("ReportThread");
			// As a daemon the thread does not keep the JVM alive. Queued lines are written only if
			// closeDefaultSessionFile runs.
			setDaemon(true);
			start();
		}

		public void run() {
			// Exits only after kill() has been called and the queue is empty.
			while (running || !queue.isEmpty()) {
				synchronized (this) {
					try {
						// After kill() the thread stops waiting and keeps draining until the queue
						// is empty.
						if (running)
							wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				while (!queue.isEmpty())
					defaultFileSessionOutput.println((String) queue.remove(0));
				defaultFileSessionOutput.flush();
			}
		}

		public void kill() {
			running = false;
			synchronized (this) {
				notifyAll();
			}
		}
	}
}
