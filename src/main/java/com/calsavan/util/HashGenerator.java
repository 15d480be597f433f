package com.calsavan.util;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * Methods used to generate SHA1 and MD5 hashes as hex strings or bytes.
 *
 */
public class HashGenerator {

	/**
	 * Constant representing sha1 algorithm.
	 */
	public static final String SHA1 = "SHA";

	/**
	 * Constant representing md5 algorithm.
	 */
	public static final String MD5 = "MD5";

	/**
	 * Constant for the number of bytes to read at one time.
	 */
	private final int BUFFER_SIZE = 8192;

	/**
	 * Decides specific hashing algorithm to use.
	 */
	private MessageDigest md;

	/**
	 * Determines what hashgenerator to use.
	 * 
	 * @param hashType
	 *            determines which hashtype to use.
	 */
	public HashGenerator(String hashType) {

		// An unrecognized hashType falls back to SHA. If getInstance fails, or hashType is null,
		// the error is logged and md stays null.
		try {
			// checks to match sha
			if (hashType.equalsIgnoreCase(SHA1)) {
				md = MessageDigest.getInstance(SHA1);
			}
			// checks to match md5
			else if (hashType.equalsIgnoreCase(MD5)) {
				md = MessageDigest.getInstance(MD5);
			}
			// default to sha
			else {
				md = MessageDigest.getInstance(SHA1);
			}
		} catch (Exception e) {
			Log.err(
					"HashGenerator",
					"Problem with MessageDigest - No \"" + hashType
							+ "\" algorithm found.");
		}
	}

	/**
	 * Gets a file hash for a specified file.
	 * 
	 * @param f
	 *            string which is a file that the hash will be generated for.
	 * @return Hash generate as a String.
	 */
	public String getFileHash(String f) {

		return getFileHash(new File(f));
	}

	/**
	 * Gets a file hash for a specified file.
	 * 
	 * @param file
	 *            a file that the hash will be generated for.
	 * @return Hash generate as a String.
	 */
	public String getFileHash(File file) {
		// Get this file as an input stream, and create a data digest from it
		FileInputStream in = null;

		// An unopenable file is logged and yields null rather than an exception.
		try {
			in = new FileInputStream(file);
		} catch (Exception e) {
			Log.err("HashGenerator", "File \"" + file.getName()
					+ "\" not found.");
			return null;
		}

		byte buffer[] = new byte[BUFFER_SIZE];
		int read;
		long remaining;
		// Estimate total number of bytes to be digested
		remaining = file.length();

		// If the file exists and is readable,
		// create a message digest and go. Otherwise, set to null
		if (file.exists() && file.isFile()) {
			try {

				// Counts down the expected length, so an empty file digests nothing and returns
				// the hash of no input.
				while (remaining >= 0) {
					if (remaining == 0) {
						break;
					}

					// Reads at most the bytes still expected, so the digest never covers more than
					// the starting length.
					if (remaining < BUFFER_SIZE) {
						// If less than the buffer size to read. Only read the
						// bytes remaining.
						int len = (int) remaining;
						read = in.read(buffer, 0, len);
						md.update(buffer, 0, len); // Add the data to the digest
					}

					else { // Read a whole number of blocks.
						read = in.read(buffer);
						md.update(buffer, 0, BUFFER_SIZE); // Add the data to
						// the digest
					}

					remaining -= read;

					// Break whenever read returns -1
					if (read == -1) {
						break;
					}

				}

				// Hex encode all of the bytes
				return StringUtils.byteArrayToHexString(md.digest());

			} catch (Exception e) {
				Log.err("HashGenerator",
						"Problems reading from HASH data from \""
								+ file.getName() + "\".");
				return null;
			} finally {
				// The stream is closed whether hashing succeeded or failed.
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		} else {
			Log.err("HashGenerator", "File \"" + file.getName()
					+ "\" does not exist.");
			return null;
		}

	}

	/**
	 * Generates hash for byte array.
	 * 
	 * @param byteArray
	 *            source
	 * @return Hash generated as a String.
	 */
	public String getByteArrayHash(byte[] byteArray) {

		// Update the hash generator to digest this block of data
		// and return it as a string.
		return StringUtils.byteArrayToHexString(md.digest(byteArray));
	}

	/**
	 * Generates hash for byte array.
	 * 
	 * @param byteArray
	 *            source
	 * @return Hash generated as a byte array.
	 */
	public byte[] getByteArrayHashAsBytes(byte[] byteArray) {

		// Update the hash generator to digest this block of data
		// and return it as bytes.
		return md.digest(byteArray);
	}

	/**
	 * Generates hash for a string.
	 * 
	 * @param string
	 *            source
	 * @return Hash generated as a string.
	 */
	public String getStringHash(String string) {

		// Update the hash generator to digest this block of data
		// and return it as a string.
		return StringUtils.byteArrayToHexString(md.digest(string.getBytes()));
	}

	/**
	 * Shortcut to run a SHA1 algorithm on a string.
	 * 
	 * @param theString
	 *            string input
	 * @return a hashed string
	 */
	public static String fastSHAStringHash(String theString) {

		// Each shortcut builds its own generator, so the static methods never share a
		// MessageDigest between calls. One instance's md must not be used by several threads at
		// once.
		HashGenerator h = new HashGenerator(HashGenerator.SHA1);
		return h.getStringHash(theString);
	}

	/**
	 * Shortcut to run a SHA1 algorithm on a byte array.
	 * 
	 * @param byteArray
	 *            source
	 * @return a hashed string
	 */
	public static String fastSHAByteHash(byte[] byteArray) {

		HashGenerator h = new HashGenerator(HashGenerator.SHA1);
		return h.getByteArrayHash(byteArray);
	}

	/**
	 * Shortcut to run a SHA1 algorithm on a byte array and return byte
	 * array.
	 * 
	 * @param byteArray
	 *            input
	 * @return A byte array which is the hash
	 */
	public static byte[] fastSHAHash(byte[] byteArray) {

		HashGenerator h = new HashGenerator(HashGenerator.SHA1);
		return h.getByteArrayHashAsBytes(byteArray);
	}

	/**
	 * Shortcut to run a SHA1 algorithm on a string and return byte array.
	 * 
	 * @param theString
	 *            input
	 * @return A byte array which is the hash
	 */
	public static byte[] fastSHAHash(String theString) {

		// getBytes uses the platform default charset, so the hash of non-ASCII text depends on it.
		HashGenerator h = new HashGenerator(HashGenerator.SHA1);
		return h.getByteArrayHashAsBytes(theString.getBytes());
	}

	/**
	 * Shortcut to run a MD5 algorithm on a string.
	 * 
	 * @param theString
	 *            input
	 * @return A string which is the hash
	 */
	public static String fastMD5StringHash(String theString) {

		HashGenerator h = new HashGenerator(HashGenerator.MD5);
		return h.getStringHash(theString);
	}
}
