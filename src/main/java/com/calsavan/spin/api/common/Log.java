/*
 * Writes timestamped debug and error lines to a per-session log file under the user data
 * directory, and optionally to the console. Class initialization reads the debug and console
 * switches, redirects System.out and System.err, reads how many logs to keep, and opens the first
 * session file. Every write goes through writeLog, which rolls over to a new file once the current
 * one is more than a day old. Creating a file first prunes old .log files down to the configured
 * count. Fatal errors halt the JVM, and sendLogsToSupport zips the logs and property files into a
 * mail.
 */
package com.calsavan.spin.api.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import unnamed.Peer;
import unnamed.LogOutputStream;
import unnamed.AccountManager;

public class Log {
	
	// Not user-configurable.
	private static final long DAY = 1000 * 60 * 60 * 24;
	
	private static final String fileSeperator = System.getProperty("file.separator");
	private static final String userDirectory = System.getProperty("user.data");
	
	/**
	 * Falls back to 5 whenever the "spin.log.number" property cannot be read, both in the static
	 * initializer and in removeExcessLogFiles.
	 */
	private static int numberOfLogs = 5;
	
	/**
	 * Time in milliseconds at which the current session file was opened; writeLog measures the
	 * daily rollover from it.
	 */
	private static long lastLogStart = 0L;
	
    /**
     * Serializes the rollover in writeLog so that only one thread closes and replaces the session
     * file.
     */
    private static Object FileSessionCreationLock = new Object();
    
    public static final String LOG_DIRECTORY = new StringBuffer().append(fileSeperator).append("logs").append(fileSeperator).toString();
    
    private static boolean debug = false;
    private static boolean console = false;
    
    /**
     * When true, the static initializer, writeParameters and writeLocalPeerInfo skip creating a
     * session file.
     */
    protected static boolean timerDumpingFlag = false;
    
    private static Object hookLock = new Object();
    /**
     * Console streams captured by hookStandards before System.out and System.err are redirected;
     * dev and err print here rather than to the redirected streams.
     */
    private static PrintStream defaultLogScreenOutput; 
    private static PrintStream defaultErrorScreenOutput; 
    /**
     * Current session file stream; writeLog replaces it on each daily rollover, and the fatal err
     * closes it.
     */
    private static PrintStream defaultFileSessionOutput; 
    
    /**
     * File behind the current session stream, including any numbered suffix that createFile added.
     */
    protected static File logFile;

    /**
     * Gives stamps such as "0315 14:02:07", with no year.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd HH:mm:ss");

    private static final Log instance = new Log();
    
    static {
    	System.out.println("Start static logs");
        if (System.getProperty("TDDEBUG") != null)
            debug = true;
        if (System.getProperty("TDCONSOLE") != null)
            console = true;
        // Always null at this point because the field has no initializer; hookStandards then sets
        // the error stream to System.err.
        if (defaultLogScreenOutput == null) {
            defaultLogScreenOutput = System.out;
            defaultErrorScreenOutput = System.out;
            hookStandards();
        }
     // Get number of logs to save.
        try {
        	
        	System.out.println("Static Logs...get properties");
            // Writes the default of 5 into the user properties when the key is absent, so later
            // reads find a value.
            if (!TDProperties.getInstance().propertyExists("spin.log.number"))
            	TDProperties.getInstance().updateUserProperty("spin.log.number", "5");
            numberOfLogs = TDProperties.getInstance().getIntProperty("spin.log.number");
        } catch (Exception ex) {
        	numberOfLogs = 5;
        }
        if (defaultFileSessionOutput == null && !timerDumpingFlag)
            createDefaultSessionFile();
    }

    /**
     * badgeLog("Foo", "ready") gives "DEV 0315 14:02:07Foo - ready", with the class name directly
     * after the timestamp; badgeError differs only in its "ERR " prefix.
     */
    private static String badgeLog(String className, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("DEV ");
        sb.append(dateFormat.format(new Date()));
        sb.append(className);
        sb.append(" - ");
        sb.append(message);
        return sb.toString();
    }

    private static String badgeError(String className, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("ERR ");
        sb.append(dateFormat.format(new Date()));
        sb.append(className);
        sb.append(" - ");
        sb.append(message);
        return sb.toString();
    }

    /**
     * Dumps every configuration property into the session file between rules of stars; writeLog
     * also calls it after each rollover, so every new file starts with the configuration.
     */
    public static void writeParameters() {
        if (defaultFileSessionOutput == null && !timerDumpingFlag)
            createDefaultSessionFile();
        writeLog("*************************************************************************");
        writeLog("Configuration File: ");
        Properties p = TDProperties.getInstance().getProperties();
        Enumeration keys = p.keys();
        String thisKey;
        while (keys.hasMoreElements()) {
            thisKey = (String) keys.nextElement();
            writeLog(thisKey + ": " + p.getProperty(thisKey));
        }
        writeLog("*************************************************************************\r\n");
    }

    /**
     * Records the peer's label, id and host in the session file; lp must not be null.
     */
    public static void writeLocalPeerInfo(Peer lp) {
        if (defaultFileSessionOutput == null && !timerDumpingFlag)
            createDefaultSessionFile();
        writeLog("\r\n*************************************************************************");
        writeLog("Peer Properties: ");
        writeLog("Peer Name: " + lp.getLabel());
        writeLog("Peer ID: " + lp.getPeerId());
        writeLog("Peer IP: " + lp.getHost());
        writeLog("*************************************************************************\r\n");
    }

    /** Expects the callers calling class name */
    public static void dev(String className, String message) {
        // Unless TDDEBUG was set at startup, debug lines are dropped entirely, not only kept off
        // the console.
        if (!debug)
            return;
        String developing = badgeLog(className, message);
        if (console)
            logScreenOutput(developing);
        writeLog(developing);
    }

    /** Expects the callers calling class name */
    public static void err(String className, String message) {
        // Errors always reach the session file, but the console copy needs TDCONSOLE.
        String error = badgeError(className, message);
        if (console)
            errorScreenOutput(error);
        writeLog(error);
    }

    public static void err(String callerClassName, Throwable t) {
        String beginStackTrace = badgeError(callerClassName, "************** START STACK TRACE **************");
        String endStackTrace = badgeError(callerClassName, "************** END STACK TRACE **************");

        // The class name is compared as text, so subclasses of SQLException do not match. Both
        // matching messages end in the fatal err, which halts the JVM, so the lines below run only
        // for other exceptions.
        if (t.getClass().getName().equalsIgnoreCase("java.sql.SQLException")) {
            String msg = t.getMessage();
            if (msg.indexOf("Disk or network error") >= 0) {
                err(callerClassName, "FATAL DATABASE ERROR: EXITING!", -1);
            } else if (msg.indexOf("database is already in use by another process") >= 0) {
                // The trace goes to the file before halting, because the fatal path writes only
                // the message.
                writeLog(beginStackTrace);
                t.printStackTrace(defaultFileSessionOutput);
                writeLog(endStackTrace); 
                
                err(callerClassName, "SPIN is already running.  Please check your system tray or running processes.", -1);
            }
        }
        // The console copy of the trace depends on debug, not on console.
        if (debug) {
            errorScreenOutput(beginStackTrace);
            t.printStackTrace(defaultErrorScreenOutput);
            errorScreenOutput(endStackTrace);
        }
        writeLog(beginStackTrace);
        t.printStackTrace(defaultFileSessionOutput);
        writeLog(endStackTrace);
    }

    /** Logs a fatal error and halts the JVM with the given exit code. */
    public static void err(String callerClassName, String message, int exitCode) {
        String fatal = badgeError(callerClassName, message);
        if (debug)
            errorScreenOutput(fatal);
        writeLog(fatal);
        // The session file is closed first, so the fatal line is on disk before the blocking
        // dialog and the halt.
        defaultFileSessionOutput.close();
        // Only negative codes show the modal dialog, which blocks until dismissed; halt then ends
        // the JVM without running shutdown hooks.
        if (exitCode < 0)
            JOptionPane.showMessageDialog(null, "Fatal Error: " + fatal, "SPIN Error", JOptionPane.ERROR_MESSAGE);
        Runtime.getRuntime().halt(exitCode);
    }

    private static void logScreenOutput(String data) {
        defaultLogScreenOutput.println(data);
    }

    private static void errorScreenOutput(String data) {
        defaultErrorScreenOutput.println(data);
    }

    /**
     *  Creates a new session log file and records its start time.
     */
    private static void createDefaultSessionFile() {
        // The hour and minute are separated by a semicolon, so the generated name contains no
        // colon.
        String timeDate = (new SimpleDateFormat("MMM d, yyyy hh;mm a")).format(new Date());
        defaultFileSessionOutput = createFile("SPIN Session - " + timeDate);
        // Resetting the start time here is what lets writeParameters, called during a rollover,
        // write without starting another rollover.
        lastLogStart = System.currentTimeMillis();
    }

    private static PrintStream createFile(String name) {
    	
        try {
            checkForLogsDirectory();
            // Pruning runs before the new file exists, so up to numberOfLogs old files remain
            // alongside the new one.
            removeExcessLogFiles();
            int fileCount = 0;
            String userData = System.getProperty("user.data");
            if (userData == null)
                userData = System.getProperty("user.dir");
            logFile = new File(userData + LOG_DIRECTORY + name + ".log");
            // If "name.log" exists, the loop tries "name 0.log", then "name 1.log" and so on until
            // it finds an unused name.
            while (logFile != null && logFile.exists())
                logFile = new File(userData + LOG_DIRECTORY + name + " " + (fileCount++) + ".log");
            PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)));
            ps.println("\r\nThis File Created: " + new Date() + "\r\n");
            ps.flush();
            return ps;
        } catch (Exception ex) {
            // On failure this returns null, and that null becomes the session stream.
            defaultErrorScreenOutput.println("Problem Creating file for log " + name);
            ex.printStackTrace();
            return null;
        }
    }

    public static void checkForLogsDirectory() {
        File file = new File(System.getProperty("user.data") + LOG_DIRECTORY);
        // mkdir creates only the last directory level, and its result is not checked.
        if (file != null && !file.isDirectory())
            file.mkdir();
    }

    public static void removeExcessLogFiles() {
        try {
            // The count is read again on every call, so a changed property takes effect when the
            // next file is created.
            numberOfLogs = TDProperties.getInstance().getIntProperty("spin.log.number");
        } catch (Exception ex) {
        	numberOfLogs = 5;
        }
        File directory = new File(System.getProperty("user.data") + LOG_DIRECTORY);
        File[] files = directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".log");
            }
        });
        // Nothing is deleted while the count is within the limit. Example with numberOfLogs 2 and
        // modification times 30, 10, 20 in listing order: 30 and 10 fill the kept set and oldest
        // becomes 10. 20 is not older than 10, so the oldest kept file (10) is deleted and 20
        // takes its place, leaving 30 and 20.
        if (files != null && files.length > numberOfLogs) {
            Vector tempLogFiles = new Vector();
            long oldest = 0;
            for (int a = 0; a < files.length; a++) {
                if (tempLogFiles.size() < numberOfLogs) {
                    tempLogFiles.add(files[a]);
                    if (files[a].lastModified() < oldest || oldest <= 0)
                        oldest = files[a].lastModified();
                } else {
                    // A file older than every file kept so far is deleted at once; with
                    // numberOfLogs 0 or less the kept set never fills, so every .log file is
                    // deleted.
                    if (files[a].lastModified() < oldest || numberOfLogs <= 0)
                        files[a].delete();
                    else {
                        Enumeration logs = tempLogFiles.elements();
                        File removeFile;
                        File oldestFile;
                        oldestFile = removeFile = (File) logs.nextElement();
                        long oldestKept = oldestFile.lastModified();
                        while (logs.hasMoreElements()) {
                            removeFile = (File) logs.nextElement();
                            if (removeFile.lastModified() < oldestKept) {
                                oldestKept = removeFile.lastModified();
                                oldestFile = removeFile;
                            }
                        }
                        tempLogFiles.remove(oldestFile);
                        oldestFile.delete();
                        tempLogFiles.add(files[a]);
                        // oldest is never raised when a file is evicted, so it stays the minimum
                        // over every file ever kept.
                        if (files[a].lastModified() < oldest || oldest <= 0)
                            oldest = files[a].lastModified();
                    }
                }
            }
        }
    }

    /**
     * Saves the current System.out and System.err as the screen streams, then points both at new
     * LogOutputStream-backed streams. A second call while hooked would save the redirected
     * streams, and unhookStandards would then restore those.
     */
    public static void hookStandards() {
        synchronized (hookLock) {
            defaultLogScreenOutput = System.out;
            defaultErrorScreenOutput = System.err;
            PrintStream ps = new PrintStream(new LogOutputStream(false));
            PrintStream err = new PrintStream(new LogOutputStream(false));
            System.setOut(ps);
            System.setErr(err);
        }
    }

    public static void unhookStandards() {
        synchronized (hookLock) {
            System.setOut(defaultLogScreenOutput);
            System.setErr(defaultErrorScreenOutput);
        }
    }

    /**
     * Tags the text as "ExternalClass" and appends a newline; print below does the same without
     * the newline.
     */
    public static void println(String s, boolean error) {
        if (error)
            err("ExternalClass", s + "\n");
        else
            dev("ExternalClass", s + "\n");
    }

    public static void print(String s, boolean error) {
        if (error)
            err("ExternalClass", s);
        else
            dev("ExternalClass", s);
    }

    /**
     * After hooking, this is the console output saved by hookStandards, not the current
     * System.out.
     */
    public static PrintStream getStandardPrintStream() {
        return defaultLogScreenOutput;
    }

    public static PrintStream getStandardErrorPrintStream() {
        return defaultErrorScreenOutput;
    }

    private static void writeLog(String data) {
        // DAY is 86,400,000 ms, so the first write more than a day after the file was opened
        // closes it and continues in a new one. The check is repeated inside the lock so that only
        // one waiting thread performs the rollover.
        if (System.currentTimeMillis() - lastLogStart > DAY) {
            synchronized (FileSessionCreationLock) {
                if (System.currentTimeMillis() - lastLogStart > DAY) {
                    defaultFileSessionOutput.println("END OF DAY **** CONTINUE ****");
                    defaultFileSessionOutput.flush();
                    defaultFileSessionOutput.close();
                    createDefaultSessionFile();
                    defaultFileSessionOutput.println("START OF NEW DAY **** CONTINUED ****");
                    defaultFileSessionOutput.flush();
                    writeParameters();
                }
            }
        }
        defaultFileSessionOutput.println(data);
        defaultFileSessionOutput.flush();
    }
    
    public static void sendLogsToSupport(String message, boolean addLogFiles) {

        try {
            // The account email is used as the sender, in the subject and in the zip file name.
            String user = AccountManager.getInstance().getAccount().getEmail();
            SmtpMail mail = new SmtpMail();
            mail.setFromAddress(user);
            mail.addToAddress("support@vendor.example");
            mail.setSubject(Brand.getName() + " " + TDProperties.getInstance().getProperty("version.spin") + " Problem Report - " + user);
            if (addLogFiles) {
                File logDirectory = new File(System.getProperty("user.data") + LOG_DIRECTORY);
                File[] dir = logDirectory.listFiles(new FilenameFilter() {
                    public boolean accept(File directory, String name) {
                        return name.endsWith(".log");
                    }
                });
                File props = new File(Log.class.getResource("/spin.properties").getFile());
                File userProps = new File(System.getProperty("user.data") + System.getProperty("file.separator") + "user.properties");
                // The zip sits in the log directory but ends in .zip, so log pruning ignores it;
                // it is deleted when the JVM exits.
                File zipFile = new File(logDirectory.getAbsolutePath() + File.separator + user + " - " + (new SimpleDateFormat("MMM d, yyyy hh;mm a")).format(new Date()) + ".zip");
                zipFile.deleteOnExit();
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
                writeZipEntry(props, out);
                writeZipEntry(userProps, out);
                for (int a = 0; a < dir.length; a++)
                    writeZipEntry(dir[a], out);
                out.close();
                // A zip of Integer.MAX_VALUE bytes or more is not attached; the body then reports
                // only its size.
                if (zipFile.length() < Integer.MAX_VALUE) {
                    StringBuffer msg = new StringBuffer();
                    msg.append(message);
                    msg.append("\r\n\r\n");
                    msg.append("See Attached Files:\r\n");
                    msg.append(props.getName() + "\r\n");
                    msg.append(userProps.getName() + "\r\n");
                    for (int a = 0; a < dir.length; a++)
                        msg.append(dir[a].getName() + "\r\n");
                    mail.setBodyText(msg.toString());
                    mail.addAttachment(new FileInputStream(zipFile), zipFile.length(), zipFile.getName(), "application/x-zip");
                } else
                    mail.setBodyText(message + "\r\n\r\nLog files too large, " + zipFile.length() + " Bytes...contact client.");
            } else {
                mail.setBodyText(message);
            }
            mail.sendMail(false);
        } catch (IOException ex) {
            // Only IOException is caught and logged here; other exceptions reach the caller.
            err("LOG:sendLogsToSupport", ex);
        }
    }

    static void writeZipEntry(File fileToTransfer, ZipOutputStream out) throws IOException {
        byte[] buf = new byte[2048];
        FileInputStream dataInput = null;
        int len;
        // Entries are named by file name alone, so the zip has no folders.
        out.putNextEntry(new ZipEntry(fileToTransfer.getName()));
        try {
            dataInput = new FileInputStream(fileToTransfer);
            // Copies in 2048-byte chunks until read returns -1.
            while ((len = dataInput.read(buf)) >= 0)
                out.write(buf, 0, len);
        } catch (Exception ex) {
        	// A read failure is logged and the entry is still closed, so the zip keeps a partial
        	// or empty entry and the remaining files are still added.
        	err("LOG:sendLogsToSupport", "Problems adding " + fileToTransfer.getName() + " to zip file.");
        } finally {
            try {
                dataInput.close();
            } catch (Exception ex) {
            }
        }
        out.closeEntry();
    }
}
