package unnamed;

import java.util.Hashtable;

/**
 * This class does nothing with regards to actual
 * retrieval of resources for space archive. This is left to classes which extend from
 * this class. The primary purpose of this class is to house the resource sizes
 * for the spaces managed archives.
 */
public abstract class AbstractSpaceArchive {

	/**
	 * File extension for local archive files
	 */
	public static final String ARCHIVE_EXTENSION = ".tda";

	/**
	 * ID of space archive is for
	 */
	protected String spaceId;

	/**
	 * Name of space archive is for
	 */
	protected String spaceName;

	/**
	 * Folder on disk where archive resides (if at all)
	 */
	protected String archiveFolder;

	/**
	 * sizes of resources within archive.
	 * key: resourceid
	 * object: long value of size of resource on disk
	 */
	protected Hashtable resourceSizes = new Hashtable();

	/**
	 * Retrieve the folder location of the archive
	 * on local disk.
	 */
	public String getArchiveFolder() {
		return archiveFolder;
	}

	/**
	 * Setup the archive properly. (Loading resource sizes (if any exist)
	 */
	protected abstract void loadArchive();

	/**
	 * Add a resource to the archive.
	 */
	protected abstract void addResource(String id, long size);

	/**
	 * Remove a resource from the archive.
	 */
	protected abstract void removeResource(String id);

}
