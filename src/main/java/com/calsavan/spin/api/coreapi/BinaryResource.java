package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.api.common.BinaryDataObject;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.security.antivirus.AntivirusScanner;
import com.calsavan.util.FileUtils;
import com.calsavan.util.ProgressEvent;
import com.calsavan.util.ProgressListener;
import com.calsavan.util.ProgressMonitor;
import com.calsavan.util.swt.DisplayUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

import unnamed.DownloadProgressInputStream;
import unnamed.SpaceArchive;
import unnamed.SpaceManager;
import unnamed.SpaceNotFoundException;

/**
 * A Resource backed by a file whose archived copy is stored compressed. The four progress events
 * are created on the first listener and disposed when the core resource is disassociated.
 */
public class BinaryResource extends Resource
{
    public static final int BUFFER_SIZE = 8192;



	ProgressEvent cachingProgressEvent;
	ProgressEvent downloadProgressEvent;
	ProgressEvent uploadProgressEvent;
	ProgressEvent extractProgressEvent;
    
    RemoteResourceQueryEvent remoteResourceQueryEvent = new RemoteResourceQueryEvent(this);

    RemoteResourceRetrieveEvent remoteResourceRetrieveEvent = new RemoteResourceRetrieveEvent(this);
    
	/**
	 * This method creates a new BinaryResource in the specified container and stores
	 * all of the meta information needed to associate this BinaryResource with the specified
	 * file.
	 * @param c specifies the runtime type of the class to create. The class must be a
	 * subclass of BinaryResource.
	 * @param container specifies the container that will act as the parent to
	 * this resource.
	 * @param file is the fully qualified file that this BinaryResource represents.
	 */
	public static BinaryResource createNewBinaryResource(Class c, ResourceContainer container, File file)
		throws CreateResourceException
	{
		MetaDataWriter mdw = new MetaDataWriter();
		return BinaryResource.createNewBinaryResource(c, container, file.getName(), file, mdw);
	}

	public static BinaryResource createNewBinaryResource(Class c, ResourceContainer container, File file, String name)
		throws CreateResourceException
	{
		MetaDataWriter mdw = new MetaDataWriter();
		return BinaryResource.createNewBinaryResource(c, container, name, file, mdw);
	}

	public static BinaryResource createNewBinaryResource(Class c, ResourceContainer container, String name, File file,
													    MetaDataWriter mdw)
		throws CreateResourceException
	{
		return createNewBinaryResource(c.getName(), container, name, file, mdw);
	}
	
	/**
	 * The file must exist. The keys binary, path and size are reserved; the asserts check them
	 * only when assertions are on. Size records the file length at creation time.
	 */
	private static BinaryResource createNewBinaryResource(String runtimeClass, ResourceContainer container, String name, File file,
													    MetaDataWriter mdw)
		throws CreateResourceException
	{
		if( !file.exists() ) {
			FileNotFoundException ex = new FileNotFoundException(file.getPath()+" does not exist");
			throw new CreateResourceException(ex);
		}
		assert !mdw.coreMetaData.containsKey("binary");
		assert !mdw.coreMetaData.containsKey("path");
		assert !mdw.coreMetaData.containsKey("size");
		mdw.put("binary", true);
		mdw.put("path", file.getPath());
		mdw.put("size", file.length());
		return (BinaryResource) Resource.createNewResource(runtimeClass, container, name, mdw);
	}

	public static BinaryResource createNewBinaryResource(String runtimeClass, ResourceContainer container, String name, String file,
														 MetaDataWriter mdw) throws
														 CreateResourceException
	{
		// A null class name falls back to plain BinaryResource.
		if( runtimeClass == null ){
			runtimeClass = BinaryResource.class.getName();}
		return createNewBinaryResource(runtimeClass, container, name, new File(file), mdw);
	}

	protected void disassociateWithCoreResource() {
		// This holds the same lock as the add and remove listener methods, so disposal cannot
		// interleave with lazy creation.
		synchronized(this) {
			if (cachingProgressEvent != null) cachingProgressEvent.dispose();
			if (extractProgressEvent != null) extractProgressEvent.dispose();
			if (downloadProgressEvent != null) downloadProgressEvent.dispose();
			if (uploadProgressEvent != null) uploadProgressEvent.dispose();
		}
		super.disassociateWithCoreResource();
	}
	
	/**
	 * Archives this resource in the space it belongs to.
	 */
	public boolean archive() {
		return coreResource.retrieve(this.getSpace().getID());
	}
	
	/**
	 * Cancels current retrieval of this resource (if in progress)
	 */
	public void stopRetrieving() {
		coreResource.stopRetrieving();
	}
	
	/**
	 * @return whether the resource is archived.
	 */
	public boolean isArchived() {
		try {
			return (this.getSpace().isResourceArchived(this));
		} catch (Throwable t) {
			Log.err("BinaryResource:isArchived" ,t);
			return false;
		}
	}

	/**
	 * @return whether the resource is currently being retrieved.
	 */
	public boolean isRetrieving() {
		return SpaceArchive.isTransferring(this.resourceID);
	}

	/**
	 * Returns the exact number of bytes retrieved from the archive.
	 */
	public long getBytesRetrieved() {
		// An archived resource reports its full size, one being retrieved reports progress so far,
		// and any other reports 0.
		if (isArchived()) {
			return getFileSizeInBytes();
		} else if (isRetrieving()) {
			return this.getSpace().getBytesRetrieved(this);
		} else {
			return 0;
		}
	}
	/**
	 * @return whether the resource is currently queued for caching locally.
	 */
	public boolean isQueuedForArchiveCaching() {
		return SpaceArchive.isCachingLocally(this.resourceID);
	}

	/**
	 * @return whether the resource is currently being cached locally.
	 */
	public boolean isArchiveCurrentlyCaching() {
		return SpaceArchive.isSavingLocally(this.resourceID);
	}

	/**
	 * @return whether the resource is currently queued for download.
	 */
	public boolean isQueuedForDownload() {
		return SpaceArchive.isResourceQueued(this.resourceID);
	}

	/**
	 * @return when the next automated retrieval attempt for this resource will occur.
	 */
	public int getNextDownloadAttemptTime() {
		return SpaceArchive.getSecondsToNextAttempt(this.resourceID);
	}

	public String getFileName() {
		return getResourceName();
	}

	/**
	 * @param listener will be notified when the state of the local
	 * caching changes.
	 * @param synchronizeWithCurrentState determines whether the
	 * listener should be notified imediately.
	 */
	public void addCachingListener(ProgressListener listener, boolean synchronizeWithCurrentState) {
		synchronized(this) {
			// The caching and downloading events start as SUCCEEDED when the resource is already
			// archived, so a listener that syncs with the current state sees completion at once.
			if (cachingProgressEvent == null) cachingProgressEvent = new ProgressEvent (this, (isArchived() ? ProgressEvent.SUCCEEDED : ProgressEvent.UNKNOWN));
		}
		// The field is never reset to null in this class, so it is non-null here even though it is
		// read outside the lock.
		cachingProgressEvent.addProgressListener(listener, synchronizeWithCurrentState);
	}

	/**
	 * @param listener will no longer receive notification about the
	 * caching process.
	 */
	public void removeCachingListener(ProgressListener listener) {
		synchronized(this) {
			if (cachingProgressEvent != null) cachingProgressEvent.removeProgressListener(listener);
		}
	}

	/**
	 * @param listener will be notified when extracting from the archive 
	 * progresses or state changes.
	 * @param synchronizeWithCurrentState determines whether the
	 * listener should be notified imediately.
	 */
	public void addExtractingListener(ProgressListener listener, boolean synchronizeWithCurrentState) {
		synchronized(this) {
			if (extractProgressEvent == null) extractProgressEvent = new ProgressEvent (this, ProgressEvent.UNKNOWN);
		}
		extractProgressEvent.addProgressListener(listener, synchronizeWithCurrentState);
	}

	/**
	 * @param listener will no longer receive notification about the
	 * extracting process.
	 */
	public void removeExtractingListener(ProgressListener listener) {
		synchronized(this) {
			if (extractProgressEvent != null) extractProgressEvent.removeProgressListener(listener);
		}
	}

	/**
	 * @param listener will be notified when the state of this file
	 * changes.
	 * @param synchronizeWithCurrentState determines whether the
	 * listener should be notified imediately.
	 */
	public void addDownloadingListener(ProgressListener listener, boolean synchronizeWithCurrentState) {
		synchronized(this) { 
			if (downloadProgressEvent == null) downloadProgressEvent = new ProgressEvent (this, (isArchived() ? ProgressEvent.SUCCEEDED : ProgressEvent.UNKNOWN));
		}
		downloadProgressEvent.addProgressListener(listener, synchronizeWithCurrentState);
	}

	/**
	 * @param listener will no longer receive notification about the
	 * downoading process.
	 */
	public void removeDownloadingListener(ProgressListener listener) {
		synchronized (this) {
			if (downloadProgressEvent != null) downloadProgressEvent.removeProgressListener(listener);
		}
	}

	/**
	 * @param listener will be notified when the state of an upload
	 * changes.
	 * @param synchronizeWithCurrentState determines whether the
	 * listener should be notified imediately.
	 */
	public void addUploadingListener(ProgressListener listener, boolean synchronizeWithCurrentState) {
		synchronized(this) { 
			if (uploadProgressEvent == null) uploadProgressEvent = new ProgressEvent (this, ProgressEvent.UNKNOWN);
		}
		uploadProgressEvent.addProgressListener(listener, synchronizeWithCurrentState);
	}

	/**
	 * @param listener will no longer receive notification about the
	 * uploading process.
	 */
	public void removeUploadingListener(ProgressListener listener) {
		synchronized (this) {
			if (uploadProgressEvent != null) uploadProgressEvent.removeProgressListener(listener);
		}
	}

	/**
	 * @return the file size in bytes upto but not including 2gb.
	 */
	public int getFileSize() {
		try {
			// Sizes that may not fit an int should be read with getFileSizeInBytes. Any failure
			// reads as 0.
			return getMetaData().getInt("size");
		} catch(Exception ex) {
			return 0;
		}
	}

	/**
	 * @return the file size in bytes.
	 */
	public long getFileSizeInBytes() {
		try {
			return getMetaData().getLong("size");
		} catch(Exception ex) {
			return 0;
		}
	}

	/**
	 * @return the text after the last dot of the file name, or an empty string.
	 */
	public String getFileExtension() {
		String fullname = this.getFileName();
		if (fullname == null) return "";
		// "a.tar.gz" gives "gz", "README" gives "", and ".bashrc" gives "bashrc". "name." gives ""
		// because split drops trailing empty strings.
		String[] components = fullname.split("[.]");
		if (components.length > 1) {
			return components [components.length -1]; 
		} else {
			return "";
		}
	}

	/**
	 * Synchronized, so at most one copy per resource runs at a time. The cancel check comes after
	 * each buffer is written, and a cancelled or infected file is deleted, not left partial.
	 */
	private synchronized boolean storeBinaryData(BinaryDataObject bdo, File target, ProgressMonitor pm) {
		
		
		BufferedInputStream in = new BufferedInputStream(bdo.getInputStream(), BUFFER_SIZE);
		try {
			// If the target already exists, FileOutputStream truncates it, so an older file is
			// overwritten.
			target.createNewFile();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target), BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = 0;
			try{
				while ((read = in.read(buffer)) >= 0) {
					out.write(buffer, 0, read);
					// Gives other threads a turn between buffers during long copies.
					Thread.currentThread().yield();
					if (pm != null && pm.isCanceled()) { // stop if cancelled
						Log.dev(this.getClass().getName(), "Saving file cancelled");
						out.close();
						target.delete(); // partial file is useless 
						return false;
					}
				}
			
				out.close();
				// The scan runs only after out is closed, so the scanner sees the complete file.
				AntivirusScanner scan = AntivirusScanner.getInstance();
				if (scan.isEnabled()) {
					int virusScanResult = scan.scanPath(target.getPath());
					// any result other than 0 or 1 means a virus was found
					if (!(virusScanResult == 0 || virusScanResult == 1)) {
						Log.dev(getClass().getName(), "Deleting file...virus found");
						target.delete();
						return false;
					}
				}
			} catch (IOException ex) {
				Log.err("BinaryResource", ex);
				try {
					out.close();
				} catch (IOException exe) {Log.err("BinaryResource", exe);}
				target.delete(); // partial file is useless
				Display disp = DisplayUtils.checkoutGlobalDisplay();
				// syncExec blocks this thread until the dialog is closed. The display is checked
				// back in afterwards.
				disp.syncExec(new Runnable() {
					public void run () {
						MessageDialog.openError(null, "ERROR", target.getAbsolutePath() +" - " + ex.getMessage());
					}
				});
				DisplayUtils.checkinGlobalDisplay(disp);					
				return false;
			}
			
		} catch ( final Exception ex) {
			Log.err("BinaryResource", ex);
			Display disp = DisplayUtils.checkoutGlobalDisplay();
			disp.syncExec(new Runnable() {
				public void run () {
					MessageDialog.openError(null, "ERROR", target + " - " + ex.getMessage());
				}
			});
			DisplayUtils.checkinGlobalDisplay(disp);					
			return false;
		} finally {
			try{
				// The source stream is closed on every path, including the early returns for
				// cancel and virus.
				in.close();
			}catch(IOException exe){Log.err("BinaryResource",exe);}
		}
		return true;
	}


	/**
	 * @param monitor informs the caller of the progress of the copy and is notified
	 * when the this operation is done.
	 * @return a handle to the new local copy of the file.
	 */
	public File extractTempFile(ProgressMonitor monitor) throws IOException {
		// Each extraction gets a fresh temp directory, so equal file names cannot collide. The
		// copy is read-only and deleted when the JVM exits.
		File tempDirName = FileUtils.createTempDirectory("SpinToFile", "");
		File file = fileInDirectory(tempDirName.getPath());
		if (file == null) {
			throw new IOException(this.getFileName() + " is not a valid file name");
		}
		file = extractFileAs(file, monitor);
		if (file != null) {
			file.deleteOnExit();
			file.setReadOnly();
		}
		return file;
	}

	/**
	 * @param destDirectory specifies the directory to extract this
	 * file to.
	 * @param monitor informs the caller of the progress of the copy and is notified
	 * when the this operation is done.
	 * @return a handle to the new local file.
	 */
	public File extractFileTo(File destDirectory, ProgressMonitor monitor) {
		File file = null;
		try {
			file = fileInDirectory(destDirectory.getPath());
		} catch (IOException ex) {
			Log.err("BinaryResource", ex);
		}
		if (file == null) {
			Log.err("BinaryResource", "File name does not resolve inside " + destDirectory.getPath());
			if (monitor != null) {
				monitor.failed(file);
			}
			return null;
		}
		return extractFileAs(file, monitor);
	}

	private File fileInDirectory(String directory) throws IOException {
		// Rejects names that resolve outside the directory. For example "../x" in "/tmp/d" becomes
		// "/tmp/x", which does not start with "/tmp/d/". The added separator also stops
		// "/tmp/d2/x" from matching base "/tmp/d".
		File file = new File(directory + File.separator + this.getFileName());
		String basePath = new File(directory + File.separator).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) return null;
		return file;
	}

	/**
	 * @param file specifies the fully qualified name to the file to create.
	 * @param monitor informs the caller of the progress of the copy and is notified
	 * when the this operation is done.
	 * @return a handle to the new local file.
	 */
	public File extractFileAs(File file, ProgressMonitor monitor) {
		
		String resourceID = this.getID();
		SpaceArchive cache = space.coreSpace.getDownloadQueue();

		// An empty holder that streamResource fills with the archived stream and its size.
		BinaryDataObject streamingBDO = new BinaryDataObject(null, 0);
		boolean streamStatus = cache.streamResource(resourceID, streamingBDO, 0);

		if (streamStatus) {
				// the archived data is stored compressed
				BinaryDataObject clearBDO = new BinaryDataObject(new InflaterInputStream(new DownloadProgressInputStream(streamingBDO.getInputStream(), streamingBDO.getSize(), resourceID)),
																	this.getFileSizeInBytes());
				// The monitor listens to extraction only while storing; it is also passed to
				// storeBinaryData so it can cancel the copy.
				if (monitor != null) {
					this.addExtractingListener(monitor, false);
				}
				boolean storeStatus = storeBinaryData(clearBDO, file, monitor);
				if (!storeStatus) {
					Log.err("BinaryResource", "Failed to store binary data");
					// A null file tells both the caller and the monitor that the store failed.
					file = null;
				}

				if (monitor != null) {
					this.removeExtractingListener(monitor);
				}

				if (monitor != null) {
					if (file != null) {
						monitor.succeeded(file);
					} else {
						monitor.failed(file);
					}
				}
		} else {
			file = null;
			Log.err("BinaryResource", "Failed to load file from archive");
		}
		return file;
	}

	/**
	 * @return a stream that can be used to receive the contents of
	 * retrieve the content of the file.
	 */
	public InputStream getInputStream() {
		InflaterInputStream iis = null;
		try{
			// Returns null when the space is unknown or the archive cannot stream the resource.
			// Bytes are inflated as they are read, and the caller closes the stream.
			SpaceArchive cache = SpaceManager.getSpace(space.getID()).getDownloadQueue();
			BinaryDataObject streamingBDO = new BinaryDataObject(null, 0);	
			// hasResource is checked first, so streaming is tried only for resources the archive
			// holds.
			if (cache.hasResource(this.getID()) &&
				cache.streamResource(this.getID(), streamingBDO, 0)) {
				iis = new InflaterInputStream(streamingBDO.getInputStream());
			}
		}catch(SpaceNotFoundException vde){
			Log.err("BinaryResource", vde);
		}
		return iis;
	}

	public boolean isCurrentlyQuerying() {
		return coreResource.isSearching();
	}

	public int getCurrentQueries() {
		return coreResource.getPeerCount();
	}

	public int getLastQueryPeerCheckSize() {
		return coreResource.getStartedCount();
	}

	public boolean isCurrentlyAttemptingRetrieve() {
		return coreResource.hasActivePeers();
	}

	public String[] getCurrentRetrieveAttemptList() {
		return coreResource.getActivePeers();
	}

	public boolean areDownloadSpotsFilled() {
		return SpaceArchive.downloadSlotsFull();
	}

	public void addRemoteResourceQueryListener(RemoteResourceQueryListener rrql) {
		remoteResourceQueryEvent.add(rrql);
	}

	public void removeRemoteResourceQueryListener(RemoteResourceQueryListener rrql) {
		remoteResourceQueryEvent.remove(rrql);
	}

	public void addRemoteResourceRetrieveListener(RemoteResourceRetrieveListener rrrl) {
		remoteResourceRetrieveEvent.add(rrrl);
	}

	public void removeRemoteResourceRetrieveListener(RemoteResourceRetrieveListener rrrl) {
		remoteResourceRetrieveEvent.remove(rrrl);
	}
}
