/*
 * Computes message digests with one java.security.MessageDigest chosen in the constructor, over a
 * file's bytes, a byte array or a string's bytes, and returns either the raw digest or the result
 * of StringUtils.byteArrayToHexString. Each hashing method ends with digest(), which completes and
 * resets the MessageDigest, so one instance can hash one input after another. The static helpers
 * build a new instance for each call. hashFile logs problems through Log.err and returns null
 * instead of throwing.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 Generator of HASH code strings.
 */
public class HashGenerator {
    /**
     * Algorithm names accepted by the constructor, compared ignoring case.
     */
    public final static String ALGORITHM_SHA = "SHA";
    public final static String ALGORITHM_MD5 = "MD5";


    /**
     * Chunk size for file reads: 8 * 1024 = 8192 bytes.
     */
    private final int BUFFER_SIZE = 8 * 1024;
    private MessageDigest digest;

    /**
     * Any name other than MD5 falls back to SHA, so "sha-256" also gets SHA. A null name throws
     * NullPointerException at equalsIgnoreCase, which the catch logs, and digest is left unset.
     */
    public HashGenerator(String algorithm) {
        try {
            if (algorithm.equalsIgnoreCase(ALGORITHM_SHA)) {
                this.digest = MessageDigest.getInstance(ALGORITHM_SHA);
            } else if (algorithm.equalsIgnoreCase(ALGORITHM_MD5)) {
                this.digest = MessageDigest.getInstance(ALGORITHM_MD5);
            } else {
                this.digest = MessageDigest.getInstance(ALGORITHM_SHA);
            }
        } catch (Exception e) {
            Log.err("HashGenerator", "Problem with MessageDigest - No \"" + algorithm + "\" algorithm found.");
        }
    }

    public String hashPath(String aPath) {
        File aFile = new File(aPath);
        return this.hashFile(aFile);
    }

    public String hashFile(File aFile) {
        FileInputStream input = null;
        try {
            // The stream is opened before the existence check, so a missing file fails here with
            // the "not found" log and a null result.
            input = new FileInputStream(aFile);
        } catch (Exception e) {
            Log.err("HashGenerator", "File \"" + aFile.getName() + "\" not found.");
            return null;
        }

        byte[] data = new byte[BUFFER_SIZE];
        int bufferSize = BUFFER_SIZE;
        // The length read up front drives the loop, which counts remaining bytes down instead of
        // reading to end of stream. For 20000 bytes: 8192 leaves 11808, 8192 leaves 3616, then the
        // short branch reads 3616 and reaches 0.
        long fileSize = aFile.length();
        if (aFile.exists() && aFile.isFile()) {
            try {
                if (fileSize >= 0) {
                    // A zero-length file skips the loop and yields the digest of empty input.
                    while (fileSize > 0) {
                        int bytesRead;
                        if (fileSize < bufferSize) {
                            bytesRead = input.read(data, 0, (int) fileSize);
                            digest.update(data, 0, (int) fileSize);
                            fileSize = fileSize - bytesRead;

                        } else {
                            bytesRead = input.read(data);
                            digest.update(data, 0, BUFFER_SIZE);
                            fileSize = fileSize - bytesRead;
                        }
                        // A -1 from read ends the loop early.
                        if (bytesRead == -1) {
                            break;
                        }
                    }
                }
                // digest() finishes the hash and resets the MessageDigest for the next call.
                return StringUtils.byteArrayToHexString(digest.digest());
            } catch (Exception e) {
                Log.err("HashGenerator", "Problems reading from HASH data from \"" + aFile.getName() + "\".");
                return null;
            } finally {
                // Runs on both the success and the failure path, so the stream is closed either
                // way.
                try {
                    input.close();
                } catch (IOException e) {
                    // nothing to do if closing fails
                }
            }
        } else {
            Log.err("HashGenerator", "File \"" + aFile.getName() + "\" does not exist.");
            return null;
        }
    }

    /**
     * digest(byte[]) feeds the bytes and completes in one call.
     */
    public String hashBytes(byte[] aBytes) {
        return StringUtils.byteArrayToHexString(digest.digest(aBytes));
    }

    public byte[] digestBytes(byte[] aBytes) {
        return this.digest.digest(aBytes);
    }

    /**
     * getBytes() uses the platform default charset, so the hex for non-ASCII text can differ
     * between platforms.
     */
    public String hashString(String aString) {
        return StringUtils.byteArrayToHexString(digest.digest(aString.getBytes()));
    }

    /**
     * A fresh instance per call, so callers of these helpers share no digest state.
     */
    public static String shaHexOfString(String aString) {
        return new HashGenerator(ALGORITHM_SHA).hashString(aString);
    }

    public static String shaHexOfBytes(byte[] aBytes) {
        return new HashGenerator(ALGORITHM_SHA).hashBytes(aBytes);
    }

    public static byte[] shaDigest(byte[] aBytes) {
        return new HashGenerator(ALGORITHM_SHA).digestBytes(aBytes);
    }

    public static byte[] shaDigestOfString(String aString) {
        return new HashGenerator(ALGORITHM_SHA).digestBytes(aString.getBytes());
    }

    public static String md5HashString(String aString) {
        return new HashGenerator(ALGORITHM_MD5).hashString(aString);
    }
}
