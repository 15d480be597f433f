/*
 * Manages one embedded HSQLDB file database for the whole process through a lazily built
 * singleton. On first construction it upgrades an on-disk database whose stored version is older,
 * creates any missing tables and indexes, and then opens one shared connection for writes. Readers
 * borrow read-only connections from getConnection, with at most six counted as active at once, and
 * must hand them back through releaseConnection, which returns them to an idle pool and wakes
 * waiting callers. Writes go through executeUpdate, which runs each statement on the shared update
 * connection while holding its lock. encryptString and decryptString convert text to and from hex
 * ciphertext, but only when the userEncryption property is set.
 */
package unnamed;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;
import com.calsavan.util.swt.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Class that controls database connections.
 */
public class ConnectionManager {
	/**
	 * Idle connections ready for reuse: getConnection takes from the front and releaseConnection
	 * appends to the back, unless the connection is already present.
	 */
	private Vector connectionPool = new Vector();

	/**
	 * Assigned only when the constructor completes, so it stays null after an upgrade failure,
	 * because updateDatabase throws before the assignment.
	 */
	private static ConnectionManager instance;

	/**
	 * Inner lock used by getInstance; since that method is also synchronized on the class, both
	 * locks are held while the instance is constructed.
	 */
	private static Object instanceLock = new Object();

	/**
	 * Set by shutdown. From then on getConnection returns null instead of handing out connections.
	 */
	private boolean poolClosed = false;

	private static final String fileSeparator = System
			.getProperty("file.separator");

	/**
	 * Root data directory, taken from the user.data system property. The database files live in
	 * its datastore subdirectory, while backups and the converted script file go directly in it.
	 */
	private static final String dataDir = System.getProperty("user.data");

	Object spinRef;

	/**
	 * Count of connections handed out by getConnection and not yet released. It is read and
	 * changed only under this object's monitor and compared against MAX_CONNECTIONS.
	 */
	private int activeCount;

	/**
	 * connection to execute updates against the database.
	 */
	public static Connection updateConnection;

	/**
	 * Limit on activeCount; a caller that arrives when six connections are out blocks in
	 * getConnection until a release brings the count below six.
	 */
	private static final int MAX_CONNECTIONS = 6;

	/**
	 * Built in the constructor. If the engine cannot be created it stays null, and when encryption
	 * is enabled, encrypt and decrypt calls then end in their catch blocks and return null.
	 */
	private static SymmetricEncryptionEngine encryptor;

	/**
	 * Read from the userEncryption property in the constructor. While it is false, both
	 * encryptString and decryptString return their input unchanged.
	 */
	private static boolean encryptionEnabled = false;

	/**
	 * Set by updateDatabase just before it throws. Once it is true, getInstance never tries to
	 * construct again and returns the current value of instance, which is null if the first
	 * construction failed.
	 */
	private static boolean upgradeFailed = false;

	/**
	 * The first call runs the constructor, which may run a long upgrade; if that upgrade fails,
	 * this call throws a RuntimeException and later calls return null.
	 */
	public static synchronized ConnectionManager getInstance() {
		if (!upgradeFailed && instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new ConnectionManager();
				}
			}
		}
		return instance;
	}

	/**
	 * The order of steps matters: encryption settings first, then the upgrade, which only runs
	 * when the database properties file already exists so a fresh install skips it, then table
	 * creation on the possibly converted files, and only then the shared update connection. If
	 * updateDatabase throws, no connection is opened.
	 */
	private ConnectionManager() {
		{
			// check if we should be encrypting the database or not
			encryptionEnabled = TDProperties.getInstance().getBooleanProperty(
					"userEncryption");
			if (encryptionEnabled) {
				Log.dev("ConnectionManager", "DATABASE ENCRYPTION ENABLED!");
			}

			// A failure here is only logged, so construction goes on with encryptor left null.
			try {
				encryptor = new SymmetricEncryptionEngine("AES/ECB/PKCS7Padding");
			} catch (Exception e) {
				Log
						.err(
								"ConnectionManager",
								"Problems attempting to initialize Symmetric Encryption Engine!");
				Log.err("ConnectionManager", e);
			}
		}

		// This is dataDir/datastore/SpinClient.properties, the same file that updateDatabase reads
		// and later rewrites.
		File checkFile = new File(new StringBuffer().append(dataDir).append(
				fileSeparator).append("datastore").append(fileSeparator)
				.append("SpinClient.properties").toString());
		// a database already on disk is first brought up to this version
		if (checkFile.exists()) {
			updateDatabase();
		}
			// Runs on every start. Missing tables get created on a fresh install and after a
			// conversion, while objects that already exist make their CREATE fail and are left
			// unchanged.
			validateTables();

		// Opened after the schema work, when validateTables has already closed its own connection.
		// This connection stays open until shutdown and is never placed in the pool.
		updateConnection = createConnection();
	}

	/**
	 * Builds an SQL string literal by wrapping the text in single quotes and doubling each
	 * embedded quote; for example, it's becomes 'it''s'. A null input yields the bare word null
	 * without quotes, so it can be placed straight into SQL as NULL.
	 */
	public static String quote(String s) {
		if (s == null)
			return "null";
		// The initial capacity covers the two surrounding quotes; extra room for doubled quotes
		// comes from StringBuffer growing on demand.
		StringBuffer quoted = new StringBuffer(s.length() + 2);
		quoted.append("'");
		for (int i = 0; i < s.length(); i++) {
			quoted.append(s.charAt(i));
			if (s.charAt(i) == '\'') {
				quoted.append("'");
			}
		}
		quoted.append("'");
		return quoted.toString();
	}

	/**
	 * The statement is created outside the lock, but its execution is serialized on
	 * updateConnection so concurrent writers run one at a time on the shared connection. An
	 * SQLException from execution propagates to the caller.
	 */
	public void executeUpdate(String sql) throws SQLException {
		Statement stmt = null;
		try {
			stmt = updateConnection.createStatement();
			synchronized (updateConnection) {
				stmt.executeUpdate(sql);
			}
		} finally {
			try {
				// Errors from close are swallowed so they cannot replace an exception already
				// thrown by the update.
				stmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs the statement with its values bound to its ? parameters in turn.
	 */
	public void executeUpdate(String sql, Object[] values) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = updateConnection.prepareStatement(sql);
			// JDBC parameter indexes start at 1, so values[i] binds to parameter i+1; for example,
			// {a, b} sets the first ? to a and the second to b.
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			synchronized (updateConnection) {
				stmt.executeUpdate();
			}
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * There are three cases. It reuses the oldest pooled connection, replacing it with a fresh
	 * read-only one if it was closed; it creates a new read-only connection while fewer than six
	 * are active; or it waits until a release lowers the count and then retries. Only the paths
	 * that fall through to the end increment activeCount, while the retry paths return the result
	 * of the recursive call, which did its own counting. It returns null after shutdown or when no
	 * connection can be created.
	 */
	public synchronized Connection getConnection() {
		if (poolClosed) {
			return null;
		}

		Connection conn = null;
		if (connectionPool.size() > 0) {
			conn = (Connection) connectionPool.remove(0);

			try {
				if (conn.isClosed()) {
					Log.err("ConnectionManager", "Connection closed - removed "
							+ "bad connection from pool");
					conn = createConnection();
					try {
						conn.setReadOnly(true);
					} catch (Exception e) {
						Log.err("ConnectionManager", "Cannot set connection readonly");
					}
				}
			} catch (SQLException e) {
				Log.err("ConnectionManager", "Connection null - removed "
						+ "bad connection from pool");

				// When isClosed itself fails, the taken connection is dropped and the method
				// recurses to take the next pooled connection or create a new one.
				conn = getConnection();
				try {
					conn.setReadOnly(true);
				} catch (Exception e1) {
					Log.err("ConnectionManager", "Cannot set connection readonly");
				}
				return conn; // counted by the call that got it
			}
		} else if (activeCount < MAX_CONNECTIONS) {
			conn = createConnection();
			try {
				conn.setReadOnly(true);
			} catch (Exception e) {
				Log.err("ConnectionManager", "Cannot set connection readonly");
			}
		} else if (activeCount >= MAX_CONNECTIONS) {
			// Wait for either a connection to become available or something has
			// changed
			// that makes us want to try again.
			Log.dev("ConnectionManager", "Waiting for available connection");
			// wait releases this object's monitor so releaseConnection can run. The 5000 ms
			// timeout makes the loop recheck the count even without a notify, and interruptions
			// are swallowed so the loop keeps going.
			while (activeCount >= MAX_CONNECTIONS) {
				try {
					wait(5000);
				} catch (Exception e) {
				}
			}
			// Re-entering this synchronized method is allowed because Java monitors are reentrant;
			// the inner call takes or creates a connection and counts it.
			conn = getConnection();
			try {
				conn.setReadOnly(true);
			} catch (Exception e) {
				Log.err("ConnectionManager", "Cannot set connection readonly");
			}
			return conn; // counted by the call that got it
		}

		// If we got a connection, up the count.
		if (conn != null) {
			activeCount++;
		} else {
			Log.err("ConnectionManager", "Could not get a valid database connection.");
		}

		return conn;
	}

	/**
	 * Loads the HSQLDB driver and opens a new JDBC connection to the file database named
	 * SpinClient under dataDir/datastore. Any failure, including a missing driver, is logged
	 * together with the URL, and the method returns null, so callers have to handle null.
	 */
	private synchronized Connection createConnection() {
		Connection conn = null;
		String url = null;
		try {
			Class.forName("org.hsqldb.jdbcDriver");
			url = new StringBuffer().append("jdbc:hsqldb:").append(dataDir)
					.append(fileSeparator).append("datastore").append(
							fileSeparator).append("SpinClient").toString();

			conn = DriverManager.getConnection(url, "sa", "");
			String version = conn.getMetaData().getDatabaseProductVersion();

			Log.dev("ConnectionManager",
					"Created New HypersonicSQL Database Connection");
			return conn;
		} catch (Exception e) {
			Log.err("ConnectionManager",
					new StringBuffer().append(
							"Problems connecting to HypersonicSQL database: ")
							.append(url).toString());
			Log.err("ConnectionManager", e);
		}
		return null;
	}

	/**
	 * Returns a connection to the idle pool, skipping the add if it is already there, lowers
	 * activeCount, and wakes every thread waiting in getConnection so one of them can take the
	 * freed slot.
	 */
	public synchronized void releaseConnection(Connection conn) {
		if (!connectionPool.contains(conn)) {
			connectionPool.addElement(conn);
		}
		activeCount--;
		notifyAll();
		// notify those waiting for a connection so that they can check
		// to see if the pool is closed.
	}

	/**
	 * Close all the connections. Use with caution: be sure no connections are in
	 * use before calling. This should only be used on shutdown.
	 */
	public synchronized void shutdown() {
		// Set first; because getConnection shares this monitor, it cannot run while the pool
		// drains and returns null afterwards.
		poolClosed = true;
		// Remove connections from the pool.
		while (connectionPool.size() > 0) {
			Connection conn = (Connection) connectionPool.remove(0);
			// An error closing one connection is logged and the loop moves on to the next, so the
			// pool is always emptied.
			try {
				if ((conn != null) && !conn.isClosed()) {
					conn.close();
					Log.dev("ConnectionManager", "Removed Connection in pool");
				}
			} catch (SQLException e) {
				Log.err("ConnectionManager",
						new StringBuffer().append("Can't close connection in pool code:")
								.append(e.getSQLState()).toString());
				Log.err("ConnectionManager", e);
			}
		}
		try {
			// SHUTDOWN is the HSQLDB command that closes the database and writes out its files. It
			// runs while the update connection's lock is held, so no executeUpdate call can
			// overlap it, and any failure in this block is only logged.
			synchronized (updateConnection) {
				Statement stmt = null;
				try {
					stmt = updateConnection.createStatement();
					synchronized (updateConnection) {
						stmt.executeUpdate("SHUTDOWN");
					}
				} finally {
					try {
						stmt.close();
					} catch (Exception e) {
					}
				}
				updateConnection.close();
			}
			Log.dev("ConnectionManager", "Removed update database connection.");
		} catch (Exception e) {
			Log.err("ConnectionManager",
					"Problem closing update database connection.");
		}
	}

	/**
	 * Expects the hex text produced by encryptString and turns the decrypted bytes into a String
	 * with the platform default charset, matching getBytes in encryptString. In practice, failures
	 * are logged and the method returns null rather than throwing.
	 */
	public String decryptString(String ciphertext) throws Exception {
		try {
			if (!encryptionEnabled) {
				return ciphertext;
			}
			return new String(encryptor.decryptHex(ciphertext));
		} catch (Exception e) {
			Log.err("ConnectionManager", e);
		}
		return null;
	}

	/**
	 * Encodes the text with the platform default charset, encrypts it, and hex-encodes the result
	 * so it fits in VARCHAR columns; hex doubles the length, so n ciphertext bytes become 2n
	 * characters. Any failure is logged and the method returns null.
	 */
	public String encryptString(String plaintext) {
		try {
			if (!encryptionEnabled) {
				return plaintext;
			}
			return new String(Hex.encode(encryptor.encrypt(plaintext
					.getBytes())));
		} catch (Exception e) {
			Log.err("ConnectionManager", e);
		}
		return null;
	}

	/**
	 * Each table and index gets its own statement and try block. A CREATE for an object that
	 * already exists throws SQLException, which is swallowed so the next CREATE still runs. The
	 * method uses its own connection, closed at the end, because the constructor calls it before
	 * updateConnection is opened.
	 */
	private void validateTables() {
		try {
			Connection conn = createConnection();
			Statement st = null;
			try {
				st = conn.createStatement();
				// In HSQLDB, CACHED tables keep their rows in the on-disk data file instead of
				// holding them all in memory.
				st.executeUpdate("CREATE CACHED TABLE MEMBERS(SPACE_ID VARCHAR,"
						+ "PERSON_ID VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE MEMBERS");

			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE METADATA(RESOURCE_ID VARCHAR,"
						+ "KEY VARCHAR," + "DATA VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE METADATA");

			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				// Indexes metadata rows by RESOURCE_ID. If the index already exists, this CREATE
				// fails silently like the table CREATEs.
				st.executeUpdate("CREATE INDEX METADATA_RESOURCE_INDEX ON METADATA(RESOURCE_ID)");
				Log.dev("ConnectionManager:validateTables", "CREATE INDEX METADATA_RESOURCE_INDEX");

			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st
						.executeUpdate("CREATE CACHED TABLE PEER(ID VARCHAR NOT NULL PRIMARY KEY,"
								+ "CERTIFICATE BINARY,UPDATED TIMESTAMP)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE PEER");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE PERMISSIONS("
						+ "OBJECT_ID VARCHAR," + "PERSON_ID VARCHAR,"
						+ "CREATION_DATE VARCHAR," + "PERMISSIONS VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE PERMISSIONS");

			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				// A failed CREATE here is taken to mean PERSON exists from an earlier schema, so
				// each newer column is then added in its own try; a column that is already present
				// does not stop the rest from being added.
				st
						.executeUpdate("CREATE CACHED TABLE PERSON(ID VARCHAR,EMAIL VARCHAR, USERNAME VARCHAR, REALNAME VARCHAR, THUMBNAIL_TYPE VARCHAR, THUMBNAIL_DATA VARCHAR, LAST_UPDATED BIGINT, IS_LOCAL BOOLEAN)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE PERSON");
			} catch (SQLException e) {
				// table needs to be updated
				try {
					// These ALTERs reuse st from the failed CREATE, which stays open until the
					// finally block closes it.
					st.executeUpdate("ALTER TABLE PERSON ADD USERNAME VARCHAR");
				} catch (Throwable t) {
					// already exists, ignore
				}
				try {
					st.executeUpdate("ALTER TABLE PERSON ADD REALNAME VARCHAR");
				} catch (Throwable t) {
					// already exists, ignore
				}
				try {
					st.executeUpdate("ALTER TABLE PERSON ADD THUMBNAIL_TYPE VARCHAR");
				} catch (Throwable t) {
					// already exists, ignore
				}
				try {
					st.executeUpdate("ALTER TABLE PERSON ADD THUMBNAIL_DATA BINARY");
				} catch (Throwable t) {
					// already exists, ignore
				}
				try {
					st.executeUpdate("ALTER TABLE PERSON ADD LAST_UPDATED BIGINT");
				} catch (Throwable t) {
					// already exists, ignore
				}
				try {
					st.executeUpdate("ALTER TABLE PERSON ADD IS_LOCAL BOOLEAN");
				} catch (Throwable t) {
					// already exists, ignore
				}

			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE SPACE_INVITES("
						+ "PERSON_ID VARCHAR," + "SPACE_ID VARCHAR,"
						+ "SENDER_ID VARCHAR," + "INVITE_KEY VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE SPACE_INVITES");

			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st
						.executeUpdate("CREATE INDEX SPACE_INVITES_INDEX ON SPACE_INVITES(PERSON_ID)");
				Log.dev("ConnectionManager:validateTables", "CREATE INDEX SPACE_INVITES_INDEX");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE RESOURCE("
						+ "ID VARCHAR NOT NULL PRIMARY KEY," + "NAME VARCHAR,"
						+ "TYPE VARCHAR," + "HOST_ID VARCHAR," + "OWNER_ID VARCHAR,"
						+ "PARENT_ID VARCHAR," + "SPACE_ID VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE RESOURCE");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st
						.executeUpdate("CREATE INDEX RESOURCE_SPACE_INDEX ON RESOURCE(SPACE_ID)");
				Log.dev("ConnectionManager:validateTables", "CREATE INDEX RESOURCE_SPACE_INDEX");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE RESOURCES("
						+ "SPACE_ID VARCHAR," + "RESOURCE_ID VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE RESOURCES");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st
						.executeUpdate("CREATE INDEX RESOURCES_SPACE_INDEX ON RESOURCES(SPACE_ID)");
				Log.dev("ConnectionManager:validateTables", "CREATE INDEX RESOURCES_SPACE_INDEX");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}

			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE SPACE("
						+ "ID VARCHAR NOT NULL PRIMARY KEY," + "NAME VARCHAR,"
						+ "OWNER_ID VARCHAR," + "HOST_ID VARCHAR,"
						+ "LOCAL_TIMESTAMP INTEGER," + "HOST_TIMESTAMP INTEGER,"
						+ "PERSISTENT BOOLEAN," + "INVITEABLE BOOLEAN,"
						+ "FROZEN BOOLEAN," + "INVITE_KEY VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE SPACE");
			} catch (SQLException e) {
				// table already created
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE SPACE_ARCHIVE("
						+ "SPACE_ID VARCHAR," + "RESOURCE_ID VARCHAR,"
						+ "SIZE BIGINT," + "CHECKSUM BIGINT)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE SPACE_ARCHIVE");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE TRANSACTIONS("
						+ "ID VARCHAR NOT NULL PRIMARY KEY," + "SPACE_ID VARCHAR,"
						+ "OBJECT_ID VARCHAR," + "TYPE VARCHAR,"
						+ "TRANSACTION_STAMP INTEGER," + "COMMITTED_DATE TIMESTAMP,"
						+ "STATUS VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE TRANSACTIONS");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st
						.executeUpdate("CREATE INDEX TRANSACTIONS_SPACE_INDEX ON TRANSACTIONS(SPACE_ID)");
				Log.dev("ConnectionManager:validateTables", "CREATE INDEX TRANSACTIONS_SPACE_INDEX");
			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE SPIN("
						+ "KEY VARCHAR," + "DATA VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE SPIN");

			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			try {
				st = conn.createStatement();
				st.executeUpdate("CREATE CACHED TABLE UPDATES("
						+ "RESOURCE_ID VARCHAR," + "PARENT_ID VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE UPDATES");

			} catch (SQLException e) {
			} finally {
				try {
					st.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			
			// Create the subscription table.
			try
			{
				st = conn.createStatement();
				// NAME is the primary key, so the table holds at most one row per subscription
				// name.
				st.executeUpdate("CREATE CACHED TABLE SUBSCRIPTION(" +
						"NAME VARCHAR NOT NULL PRIMARY KEY, " +
						"ID VARCHAR, START_DATE DATE, RENEW_DATE DATE, " +
						"COST DECIMAL, TYPE INT, STATUS INT)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE SUBSCRIPTION");
			}
			catch (SQLException e)
			{
			}
			finally
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					// ignore
				}
			}
			
			// Create the subscription service details table.
			try
			{
				st = conn.createStatement();
				// Holds key and data rows linked to a subscription through SUBSCRIPTION_NAME,
				// without a key constraint or an index.
				st.executeUpdate("CREATE CACHED TABLE SUBSCRIPTION_SERVICE_DETAILS(" +
						"SUBSCRIPTION_NAME VARCHAR, KEY VARCHAR, DATA VARCHAR)");
				Log.dev("ConnectionManager:validateTables", "CREATE CACHED TABLE SUBSCRIPTION_SERVICE_DETAILS");
			}
			catch (SQLException e)
			{
			}
			finally
			{
				try
				{
					st.close();
				}
				catch (SQLException e)
				{
					// ignore
				}
			}

			try {
				// This schema connection is closed directly; it never enters the pool or counts
				// toward activeCount.
				conn.close();
			} catch (SQLException e) {
				Log.err("ConnectionManager:ValidateDatabase", e);
			}

		} catch (Throwable t) {
			// Anything not caught per statement is logged here, and the constructor still goes on
			// to open the update connection.
			Log.err("ConnectionManager:ValidateDatabase:Throwable", t);
		}

		Log.dev("ValidateDatabase", "Finished");
	}

	/**
	 * Reads the stored version from the datastore properties file. When the middle number is below
	 * 8, it converts the database: it makes a zip backup, runs a converter in a separate JVM that
	 * writes a script file to dataDir, deletes the old datastore files, moves the script in as
	 * SpinClient.script, and writes fresh properties. It returns normally when no upgrade is
	 * needed or the upgrade succeeds. Every other path, including an exception, sets
	 * upgradeFailed, closes the splash, queues a warning dialog and throws RuntimeException, which
	 * aborts the constructor.
	 */
	private void updateDatabase() {
		Properties p = new Properties();

		try {
			p.load(new FileInputStream(new StringBuffer().append(dataDir).append(
					fileSeparator).append("datastore").append(fileSeparator)
					.append("SpinClient.properties").toString()));
			String[] split = p.getProperty("version").split("\\.");
			Log.dev("ConnectionManager:updateDatabase", "version: " + split[0]
					+ "." + split[1] + "." + split[2]);

			// Only the middle component is compared: 1.7.1 gives 7, which is below 8, so it
			// upgrades, while 1.8.0 gives 8 and the method returns at once.
			if ((new Integer(split[1])).intValue() < 8) {
				Log.dev("ConnectionManager:updateDatabase", "Starting Upgrade...");
				Spin.splash
						.setStatus("Database Update in Progress: Backing up database");

				// Conversion goes ahead only after the backup zip succeeds, because the old files
				// are deleted later in this method.
				boolean b = backupDatabase();
				if (b) {
					Spin.splash
							.setStatus("Database Update in Progress: Processing original database");
					Log.dev("ConnectionManager:updateDatabase", "Backup Successfull!");
					String localClasspath = new StringBuffer().append(
							System.getProperty("user.dir")).append(File.separator)
							.append("spin.jar").toString();
					String hsqldbjarGenerator = new StringBuffer().append(System
							.getProperty("user.dir")).append(File.separator).append("lib")
							.append(File.separator).append("171hsqldb.jar").toString();

					// The converter runs with the application directory, spin.jar and
					// lib/171hsqldb.jar on its classpath, and receives dataDir as its only
					// argument.
					String[] execArgs = { "java", "-classpath",
							System.getProperty("user.dir") + File.pathSeparator
									+ localClasspath + File.pathSeparator + hsqldbjarGenerator,
							"com.calsavan.util.ConvertDatabase", dataDir };
					// make sure to use the bundled java on linux and windows
					if (!Spin.onMac) {
						// Builds the path user.dir/_jvm/bin/java; on Mac the plain java command is
						// used instead, found through the system path.
						execArgs[0] = new StringBuffer().append(System.getProperty("user.dir")).append(
								File.separator).append("_jvm").append(File.separator).append(
								"bin").append(File.separator).append("java").toString();
					}
					// The child process runs with the application directory as its working
					// directory.
					final Process process = Runtime.getRuntime().exec(execArgs, null,
							new File(System.getProperty("user.dir")));
					// Both output streams of the child are drained into System.out on their own
					// threads. Without this the child can block once an OS pipe buffer fills, and
					// waitFor would never return.
					new Thread() {
						public void run() {
							try {
								InputStream in = process.getErrorStream();
								byte[] buf = new byte[1024];
								int read = 0;
								while ((read = in.read(buf)) > -1) {
									System.out.write(buf, 0, read);
								}
							} catch (IOException e1) {
								Log.err("EXEC:ERROR", e1);
							}
						}
					}.start();
					new Thread() {
						public void run() {
							try {
								InputStream in = process.getInputStream();
								byte[] buf = new byte[1024];
								int read = 0;
								while ((read = in.read(buf)) > -1) {
									System.out.write(buf, 0, read);
								}
							} catch (IOException e1) {
								Log.err("EXEC:INFO", e1);
							}
						}
					}.start();
					// Blocks until the converter exits; only exit code 0 leads on to the file
					// swap.
					int retVal = process.waitFor();
					if (retVal == 0) {
						File retrieved = new File(new StringBuffer().append(dataDir)
								.append(fileSeparator).append("SpinXpressDatabase171.script")
								.toString());
						// A zero exit code is not enough on its own: the script file must also
						// exist, be readable and be non-empty before anything is deleted.
						if (retrieved.exists() && retrieved.canRead() && retrieved.length() > 0) {
							Log.dev("ConnectionManager:updateDatabase",
									"Database written to new script file successfully.");
							Spin.splash
									.setStatus("Database Update in Progress: Removing old database");
							File datastore = new File(new StringBuffer().append(dataDir)
									.append(fileSeparator).append("datastore").toString());
							File[] files = datastore.listFiles();
							if (files != null && files.length > 0) {
								for (int i = 0; i < files.length; i++) {
									// Each deletion is attempted separately, so a problem with one
									// file is logged and the rest are still removed.
									try {
										files[i].delete();
										Log.dev("ConnectionManager:updateDatabase",
												"Removing: " + files[i].getName());
									} catch (Exception e) {
										Log.err("ConnectionManager:updateDatabase",
												"Problems deleting file: " + files[i].getName());
									}
								}
							}
							Spin.splash
									.setStatus("Database Update in Progress: Copying new database");
							// HSQLDB reads a database's contents from the .script file named after
							// it, so renaming the converted script into the emptied datastore
							// makes it the SpinClient database.
							retrieved.renameTo(new File(new StringBuffer().append(dataDir)
									.append(fileSeparator).append("datastore").append(
											fileSeparator).append("SpinClient.script").toString()));
							// Replacement properties for the converted database. The version entry
							// 1.8.0 has middle component 8, so later starts skip the upgrade.
							Properties current = new Properties();
							current.put("hsqldb.script_format", "0");
							current.put("runtime.gc_interval", "0");
							current.put("sql.enforce_strict_size", "false");
							current.put("hsqldb.cache_size_scale", "10");
							current.put("readonly", "false");
							current.put("hsqldb.nio_data_file", "true");
							current.put("hsqldb.cache_scale", "14");
							current.put("version", "1.8.0");
							current.put("hsqldb.first_identity", "0");
							current.put("hsqldb.cache_file_scale", "1");
							current.put("sql.compare_in_locale", "false");
							current.put("hsqldb.log_size", "200");
							current.put("modified", "no");
							current.put("hsqldb.cache_version", "1.7.0");
							current.put("hsqldb.original_version", "1.7.1");
							current.put("hsqldb.compatible_version", "1.7.2");
							current.put("sql.enforce_size", "false");
							current.store(new FileOutputStream(new StringBuffer().append(
									dataDir).append(fileSeparator).append("datastore").append(
									fileSeparator).append("SpinClient.properties").toString()),
									"SpinXpress Upgraded 1.7.1 to 1.8.0");

							Spin.splash.setStatus("Database Update Success");
							Log
									.dev("ConnectionManager:updateDatabase",
											"Successfully Converted Database to 1.8.0");
							return;
						} else {
							Log.err("ConnectionManager:updateDatabase",
									"Failed to export database to valid script file.");
							Spin.splash
									.setStatus("Database Update Failure: Exporting database to valid script file");
						}
					} else {
						Log.err("ConnectionManager:updateDatabase",
								"Failed to export database to script file.");
						Spin.splash
								.setStatus("Database Update Failure: Exporting database to script file");
					}
				} else {
					Log.err("ConnectionManager:updateDatabase", "Backup Failure!");
					Spin.splash
							.setStatus("Database Update Failure: Backup Failure");
				}
			} else {

				return;
			}

		} catch (Exception e) {
			Log.err("ConnectionManager:udpateDatabase", e);
		}
		// Reached from every failure branch and from the catch above. Setting the flag first means
		// getInstance will not try to construct the manager again.
		upgradeFailed = true;
		Spin.splash.close();
		// The dialog is queued with asyncExec on the shared SWT display, so it appears when the UI
		// thread next runs its event loop, after the exception below has been thrown.
		Display display = DisplayUtils.checkoutGlobalDisplay();

		display.asyncExec(new Runnable() {
			public void run() {
				MessageDialog
						.openWarning(
								null,
								"SpinXpress Update Failure",
								"ERROR: SpinXpress database failed upgrade, please contact support@vendor.example.");
			}
		});
		DisplayUtils.checkinGlobalDisplay(display);
		throw new RuntimeException("Failed to upgrade database");
	}

	/**
	 * Zips each file directly inside datastore into dataDir/databaseBackup<timestamp>.zip, using
	 * bare file names as entry names. It returns false when a file with that name already exists,
	 * when the directory is empty or missing, or on any IOException, and returns true only after
	 * the archive has been closed.
	 */
	public boolean backupDatabase() {
		try {
			File backup = new File(new StringBuffer().append(dataDir).append(
					fileSeparator).append("databaseBackup").append(
					(new SimpleDateFormat("MMddyyhhmmss")).format(new Date())).append(
					".zip").toString());
			File location = new File(new StringBuffer().append(dataDir).append(
					fileSeparator).append("datastore").toString());
			if (backup.createNewFile()) {
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(backup));

				File[] files = location.listFiles();

				if (files != null && files.length > 0) {
					int len;
					byte[] buf = new byte[2048];
					for (int i = 0; i < files.length; i++) {
						out.putNextEntry(new ZipEntry(files[i].getName()));
						FileInputStream in = new FileInputStream(files[i]);
						// Copies each file in 2048-byte chunks; read returns -1 at end of file,
						// which ends the loop.
						while ((len = in.read(buf)) > -1) {
							out.write(buf, 0, len);
						}
						in.close();
						out.closeEntry();
					}
					out.close();
					return true;
				}
				return false;
			}
			return false;
		} catch (IOException e) {
			Log.err("ConnectionManager:backupDatabase", e);
			return false;
		}
	}
}
