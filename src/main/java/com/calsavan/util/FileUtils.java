package com.calsavan.util;

import com.calsavan.spin.api.common.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Convenience methods for dealing with physical files.
 *
 */
public class FileUtils {
	/**
	 * NumberFormat (with comma） for dealing with general numbers.
	 */
	private static final NumberFormat numberFormat = NumberFormat
			.getIntegerInstance();

	/**
	 * NumberFormat (with comma） for dealing with mega byte size sizes.
	 */
	private static final DecimalFormat megabyteNumberFormat = new DecimalFormat(
			"#,###,###.#");

	/**
	 * NumberFormat (with comma） for dealing with gigabyte size sizes.
	 */
	private static final DecimalFormat gigabyteNumberFormat = new DecimalFormat(
			"#,###,###.##");

	static {
		// Keeps whole values printing with no trailing separator, so 2.0 formats as "2" rather
		// than "2.".
		gigabyteNumberFormat.setDecimalSeparatorAlwaysShown(false);
	}

	/**
	 * Returns a File in the format of a directory.
	 * 
	 * @param prefix
	 *            Prefix to ensure directory name unicity.
	 * @param suffix
	 *            Suffix to ensure directory name unicity.
	 * @return File that represent the created directory.
	 * @throws IOException
	 *             IOException
	 */
	public static synchronized File createTempDirectory(String prefix,
			String suffix) throws IOException {
		// The temporary file only reserves a unique name. Deleting it frees that name so a
		// directory can be created in its place.
		File f = File.createTempFile(prefix, suffix, null);
		f.delete();
		f.mkdir();
		// deleteOnExit removes the directory at exit only if it is empty by then.
		f.deleteOnExit();
		return f;
	}

	/**
	 * Delete a directory and all of its contents.
	 * 
	 * @param dir
	 *            Directory to delete.
	 */
	public static void removeDirectory(File dir) {
		// A null or non-directory argument is ignored without error.
		if (dir != null && dir.isDirectory()) {
			File[] files = dir.listFiles();

			// Children are removed first because File.delete only removes an empty directory.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory())
					removeDirectory(files[i]);
				else
					files[i].delete();
			}

			dir.delete();
		}
	}

	/**
	 * Returns the name portion of the file with its extension removed.
	 * 
	 * @param file
	 *            File to make the wrapper around.
	 * @return String File name without it extension.
	 */
	public static String getFileNameWithoutExtension(File file) {
		String smallName = file.getName();
		String ext = "";
		// Splits on a literal dot and rejoins every token but the last. For example, "a.b.txt"
		// becomes "a.b", "README" is returned as is, and ".bashrc" becomes "".
		String[] tokens = smallName.split("[.]");
		if (tokens.length >= 2) {
			for (int i = 0; i < tokens.length - 1; i++) {
				if (i > 0)
					ext += ".";
				ext += tokens[i];
			}
			return ext;
		}
		return smallName;
	}
	

	/**
	 * Converts the specified file size, given in bytes, to an approximate
	 * representation in KB, MB, or GB. For example: <code>30 Bytes</code>,
	 * <code>45 KB</code>, <code>400 GB</code>, <code>13,000 GB</code>, etc.
	 * 
	 * @param fileSize
	 *            the file size in bytes to convert.
	 * @return an approximate representation of the specified file size.
	 */
	public static String toApproximateFileSize(int fileSize) {
		// Thresholds are powers of 1024. KB is integer-divided, so 1536 gives "1 KB". MB keeps one
		// decimal, so 1572864 gives "1.5 MB". GB keeps up to two decimals.
		if (fileSize < 1024) {
			return numberFormat.format(fileSize) + " Bytes";
		} else if (fileSize < (1024 * 1024)) {
			return numberFormat.format(fileSize / 1024) + " KB";
		} else if (fileSize < (1024 * 1024 * 1024)) {
			return megabyteNumberFormat.format((double) fileSize
					/ (1024 * 1024))
					+ " MB";
		} else {
			return gigabyteNumberFormat.format((double) fileSize
					/ (1024 * 1024 * 1024))
					+ " GB";
		}
	}

	/**
	 * Converts the specified file size, given in bytes, to an approximate
	 * representation in KB, MB, or GB. For example: <code>30 Bytes</code>,
	 * <code>45 KB</code>, <code>400 GB</code>, <code>13,000 GB</code>, etc.
	 * 
	 * @param fileSize
	 *            the file size in bytes to convert.
	 * @return an approximate representation of the specified file size.
	 */
	public static String toApproximateFileSize(long fileSize) {
		// Same thresholds as the int overload. 1024 * 1024 * 1024 still fits in an int, and
		// 5368709120 gives "5 GB".
		if (fileSize < 1024) {
			return numberFormat.format(fileSize) + " Bytes";
		} else if (fileSize < 1024 * 1024) {
			return numberFormat.format(fileSize / 1024) + " KB";
		} else if (fileSize < 1024 * 1024 * 1024) {
			return megabyteNumberFormat.format((double) fileSize
					/ (1024 * 1024))
					+ " MB";
		} else {
			return gigabyteNumberFormat.format((double) fileSize
					/ (1024 * 1024 * 1024))
					+ " GB";
		}
	}

	/**
	 * Copies a file.
	 * 
	 * @param sourceFile
	 *            source.
	 * @param destinationFile
	 *            Destination.
	 * @throws IOException
	 *             on IO exception
	 */
	public static void copyFile(File sourceFile, File destinationFile)
			throws IOException {
		// The source is opened before the destination, so a missing source leaves the destination
		// untouched. Close errors below are swallowed.
		InputStream source = new FileInputStream(sourceFile);
		OutputStream destination = new FileOutputStream(destinationFile);
		try {
			byte[] buffer = new byte[1024];
			int length = 0;
			// read returns -1 only at end of stream, so a zero-length read just writes nothing.
			while ((length = source.read(buffer)) >= 0) {
				destination.write(buffer, 0, length);
			}
		} finally {
			try {
				source.close();
			} catch (Exception e1) {
			}
			try {
				destination.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Extracts a zip file into a directory.
	 * 
	 * @param destinationDir
	 *            Destination.
	 * @param zipFile
	 *            Source Zip.
	 * @param progressMonitor
	 *            Monitor
	 * @exception IOException
	 *                On IO Exception.
	 */
	public static void extractZipFile(File destinationDir, ZipFile zipFile,
	        IProgressMonitor progressMonitor) throws IOException {
		try {
			Enumeration e = zipFile.entries();
			// The task total is the number of entries, and each entry, file or directory, adds one
			// unit of work.
			if (progressMonitor != null)
				progressMonitor.beginTask("Unzipping: " + zipFile.getName(),
				        zipFile.size());
			while (e.hasMoreElements()) {
				// Cancellation is checked between entries. Entries already extracted stay on disk.
				if (progressMonitor != null && progressMonitor.isCanceled())
					break;
				ZipEntry entry = (ZipEntry) e.nextElement();
				if (progressMonitor != null)
					progressMonitor.subTask("Unzipping: " + entry.getName());
				if (entry.isDirectory()) {
					Log.dev("FileUtils:extractZipFile", "Extracting directory: "
					        + destinationDir.getPath() + File.separator
					        + entry.getName());
					// resolveZipEntry throws before anything is created for an entry that would
					// land outside destinationDir.
					File directory = resolveZipEntry(destinationDir, entry
					        .getName());
					directory.mkdirs();
					continue;
				} else {
					Log.dev("FileUtils:extractZipFile", "Extracting file: "
					        + destinationDir.getPath() + File.separator
					        + entry.getName());
					File file = resolveZipEntry(destinationDir, entry.getName());
					// Parent directories are created here because a file entry may appear without
					// a preceding directory entry.
					file.getParentFile().mkdirs();
					// copyInputStream closes both the entry stream and the file stream.
					copyInputStream(zipFile.getInputStream(entry),
					        new BufferedOutputStream(new FileOutputStream(file)),
					        progressMonitor);
				}
				if (progressMonitor != null)
					progressMonitor.worked(1);
			}
			// Reached after the loop ends, including after a cancel. On an exception the zip file
			// is not closed here.
			zipFile.close();
		} finally {
			// done() is called on every exit path, including exceptions.
			if (progressMonitor != null)
				progressMonitor.done();
		}
	}

	/**
	 * Resolves a zip entry name against the destination directory, making
	 * sure the result lies within that directory.
	 * 
	 * @param destinationDir
	 *            Destination.
	 * @param entryName
	 *            Name of the zip entry.
	 * @return File for the entry inside the destination directory.
	 * @exception IOException
	 *                if the entry resolves outside the destination directory.
	 */
	private static File resolveZipEntry(File destinationDir, String entryName)
	        throws IOException {
		// Both paths are made canonical so that ".." and links are resolved before comparing. An
		// entry named "../x" resolves beside the destination and is rejected.
		String basePath = new File(destinationDir.getPath() + File.separator)
		        .getCanonicalPath();
		File target = new File(destinationDir.getPath() + File.separator
		        + entryName);
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as "/tmp/out2" from matching the prefix
		// "/tmp/out".
		String prefix = basePath.endsWith(File.separator) ? basePath
		        : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: "
			        + entryName);
		}
		return target;
	}

	/**
	 * Copies the InputStream to the OutputStream using a 1K buffer.
	 * 
	 * @param in
	 *            Input stream.
	 * @param out
	 *            Output stream.
	 * @param progressMonitor
	 *            Monitor
	 * @exception IOException
	 *                on IO exception
	 */
	public static final void copyInputStream(InputStream in, OutputStream out,
	        IProgressMonitor progressMonitor) throws IOException {
		// Cancellation is checked before each write. Both streams are closed afterwards, whether
		// the copy finished or was canceled.
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) >= 0) {
			if (progressMonitor != null && progressMonitor.isCanceled())
				break;
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}
}
