/*
 * Keeps one space's on-disk cache of binary resources and the process-wide bookkeeping for
 * transfers between peers. The constructor creates the cache/<spaceId> folder, calls loadArchive,
 * and hands each local binary resource that has no entry in resourceSizes to the shared caching
 * queue. Archived files are read back in two ways: streamResource feeds them into a
 * BinaryDataObject, decrypting when "userEncryption" is set, and makeTemporaryCopy inflates them
 * into the tmp folder. Static Hashtables, shared by every instance, hold downloads and uploads
 * under slot limits read from properties. storedBytes starts as the cache folder's size on disk
 * and is adjusted whenever a resource is recorded or removed.
 */
package unnamed;

import com.calsavan.spin.api.common.BinaryDataObject;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;
import com.calsavan.spin.api.common.TDProperties;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;
import com.calsavan.spin.security.antivirus.AntivirusScanner;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * Each instance owns only space, spaceId and archiveFolder. The transfer tables, both queues and
 * storedBytes are static, so every space archive in the process sees and changes the same values.
 */
public final class SpaceArchive extends DatabaseSpaceArchive {

  // indexed by resourceId; contains ArchiveSaver objects;
  protected static final Hashtable downloads = new Hashtable();

  // indexed by resourceId; contains ArchiveSaver objects of forced
  // resources
  protected static final Hashtable largeDownloads = new Hashtable();

  // indexed by upload key; contains PeerTransferInputStream objects;
  protected static final Hashtable uploadQueue = new Hashtable();

  // indexed by upload key; contains PeerTransferInputStream objects;
  protected static final Hashtable manualUploadQueue = new Hashtable();

  /**
   * Both queues are static and are reassigned from getInstance by every constructor. The static
   * helpers that read them assume at least one SpaceArchive has already been constructed.
   */
  protected static ResourceDownloadQueue resourceQueue;
  protected static ResourceCachingQueue localSaveQueue;

  /**
   * Created lazily by startUploadCheck, which uses lock to keep two callers from each building a
   * thread.
   */
  protected static Thread uploadCheckThread;

  protected static Object lock = new Object();

  /**
   * Milliseconds without activity after which the upload check closes an upload; an upload idle
   * for 20000 ms is closed, one idle for 10000 ms is kept.
   */
  private static final long stallTimeout = 15000;

  protected Space space;

  /**
   * Running byte total for the whole cache folder: set by the static block at class load, then
   * changed through addStoredBytes and subtractStoredBytes.
   */
  public static long storedBytes = 0;

  /**
     encryption is enabled when the "userEncryption" property is set to true.
  */
  protected final static boolean encryptionEnabled =
    TDProperties.getInstance().getBooleanProperty("userEncryption");

  /**
     antivirus scanner
  */
  protected final static AntivirusScanner antivirusScanner =
    AntivirusScanner.getInstance();

  public static final String fileSeparator = 
    System.getProperty("file.separator");

  public final static String userDataPath = System.getProperty("user.data");

  /**
   * Same folder as the base of each instance's archiveFolder; the static block measures it to seed
   * storedBytes.
   */
  public final static String cacheDirectory = 
    userDataPath + fileSeparator + "cache";

  /**
   * Each resource's archive file lives at archiveFolder + resourceId + ARCHIVE_EXTENSION. Failures
   * while creating folders or loading are logged and do not stop construction, so the object can
   * exist without a usable folder.
   */
  public SpaceArchive(Space space) {
    this.space = space;
    spaceId = space.getSpaceId();
    resourceQueue = ResourceDownloadQueue.getInstance();
    localSaveQueue = ResourceCachingQueue.getInstance();

    try {
      // mkdir creates one level only, so the shared cache folder has to exist before the per-space
      // folder below it can be made.
      archiveFolder = userDataPath + fileSeparator
        + "cache" + fileSeparator;
      
      File file = new File(archiveFolder);

      if (!file.exists()) {
        file.mkdir();
      }

      archiveFolder += spaceId + fileSeparator;
      file = new File(archiveFolder);

      if (!file.exists()) {
        file.mkdir();
      }

      // The scan below runs after loadArchive, so any entries that call puts into resourceSizes
      // count as already archived and are not queued again.
      loadArchive();
    } catch (Exception exception) {
      Log.err("SpaceArchive", "Problem opening space archive file");
      Log.err("SpaceArchive", exception);
    }

    // Check through all resources in space and see if any local binary
    // resources still need to be archived.
    // Add the resources to the local archive queue.
    try {
      Vector resourceIds = space.getResourceIds(null);
      String resourceId;

      // remove(0) consumes the vector one id at a time until it is empty; each id is handled once.
      while (resourceIds.size() > 0) {
        resourceId = (String) resourceIds.remove(0);

        if (!resourceSizes.containsKey(resourceId)) {
          Resource resource = SpinResourceManager.getInstance()
            .getResource(resourceId);

          // Only binary resources whose data is local are queued here; remote ones arrive through
          // addRemoteResource or queueResource.
          if (resource.isBinary() && resource.isLocal()) {
            ArchiveSaveTask localSave = new ArchiveSaveTask();
            localSave.configure(this, resource);
            localSave.setName("Local Archive Save for resource "
                              + resourceId);
            localSaveQueue.enqueue(localSave);
            
            try {
              // notify needs the queue's monitor, so the call is wrapped in synchronized on the
              // queue itself.
              synchronized(localSaveQueue) {
                localSaveQueue.notify();
              }
            } catch (Exception exception) {
              Log.err("SpaceArchive", "Problem notifying local add que");
            }
          }
        }
      }
    } catch (Exception exception) {
      Log.err("SpaceArchive", "Problems checking space archive status.");
      Log.err("SpaceArchive", exception);
    }
  }

  /**
   * The isAlive check keeps a running thread from being started twice. The queue is shared, so the
   * thread name shows whichever space started it first.
   */
  public synchronized void startResourceQueue() {
    if (!resourceQueue.isAlive()) {
      resourceQueue.setDaemon(true);
      resourceQueue.setName("Resource Que for space " + super.spaceId);
      resourceQueue.start();
    }
  }

  public synchronized void startLocalSaveQueue() {
    if (!localSaveQueue.isAlive()) {
      localSaveQueue.setDaemon(true);
      localSaveQueue.setName("Local Save Que for space " + super.spaceId);
      localSaveQueue.start();
    }
  }

  /**
   * Subtracts a fixed 8192 bytes from the file length and floors the result at zero. A 10000-byte
   * archive reports 1808, a 5000-byte one reports 0, and a missing file or non-binary resource
   * also reports 0.
   */
  public long getArchivedSize(Resource resource) {
    if (resource != null && resource.isBinary()) {
      // Get the archived file.
      File file = new File(archiveFolder + resource.getResourceId() + 
        ARCHIVE_EXTENSION);

      if (file.exists()) {
        // We want to return the size of the resource and leave out
        // the archive header overhead.
        long size = file.length() - 8192L;

        if (size < 0) {
          return 0;
        } else {
          return size;
        }
      }
    }

    return 0;
  }

  /**
   * Request a resource to be cached locally.
   */
  public synchronized boolean cacheLocally(Resource resource) {
    // Only binary resources can be cached. When the scanner is enabled and the metadata has a
    // path, any scan result other than 0 or 1 rejects the resource before anything is queued. A
    // true result means the save task was enqueued, not that saving finished.
    if (resource.isBinary()) {
      if (antivirusScanner.isEnabled()) {
        MetaData metaData = resource.getMetaDataCopy();

        if (metaData != null) {
          String path = (String) metaData.get("path");

          if (path != null) {
            int result = antivirusScanner.scanPath(path);

            // Any scanner result outside 0 and 1 is taken as a rejection and returns false.
            if (result != 0 && result != 1) {
              // rejected by the scanner
              Log.err("SpaceArchive",
                      "Could not add resource: " + resource.getName() +
                      " do to antivirus protection: " + result);
              return false;
            }
          }
        }
      }

      try {
        ArchiveSaveTask localSave = new ArchiveSaveTask();
        localSave.configure(this, resource);
        localSave.setName("Local caching of resource "
                          + resource.getResourceId());	
        localSaveQueue.enqueue(localSave);
        
        try {
          synchronized(localSaveQueue) {
            // notifyAll wakes the caching thread if it is waiting on the queue; a failed notify is
            // only logged, and the task stays enqueued.
            localSaveQueue.notifyAll();
          }			
        } catch (Exception exception) {
          Log.err("SpaceArchive",
                  "Trying to notify resource caching queue problem.");
        }
        
        return true;
      } catch (Throwable throwable) {
        Log.err("SpaceArchive", throwable);
        return false;
      }
    }
    
    return false;
  }

  // Reception of remote files.
  public boolean addRemoteResource(Resource resource,
                                   BinaryDataObject bdo,
                                   boolean manual,
                                   long resumeOffset) {

    // The download runs on its own ArchiveSaver thread, but the caller blocks in join until it
    // finishes. The result is that saver's completed flag. A resource already present in either
    // download table is refused with false.
    if (!downloads.containsKey(resource.getResourceId()) && 
        !largeDownloads.containsKey(resource.getResourceId())) {

      // When slots are full, a forced resource bumps whichever key the downloads enumeration
      // yields first. That resource is marked not done and its saver is cancelled; largeDownloads
      // is never touched here.
      if (downloadSlotsFull() && resource.isForced() && !downloads.isEmpty()) {
        Enumeration keys = downloads.keys();
        String resourceId = (String) keys.nextElement();
        Resource bumpedResource = SpinResourceManager.getInstance().
          getResource(resourceId);

        if (bumpedResource != null) {
          Log.dev("SpaceArchive:addResource",
                  "Download slots filled - Manual Request for " +
                  resource.getName() + " bumps " + bumpedResource.getName() +
                  " from downloading.");
          bumpedResource.markNotDone();
          cancelRetrieval(bumpedResource);
        }
      }

      // addRemoteResource puts nothing into the download tables itself; registerRetrieval is the
      // method that fills them.
      ArchiveSaver task = new ArchiveSaver();
      task.init(this, resource, bdo.getInputStream(), bdo.getSize());
      task.setResumeOffset(resumeOffset);
      task.setName("Remote resource being added to archive " +
                   resource.getName());
      task.start();
      
      try {
        task.join();
      } catch (Exception exception) {
        Log.err("SpaceArchive",
                "FAILURE TO JOIN ON RESOURCE ARCHIVING " +
                resource.getName());
      }
      
      // If join is interrupted, the failure is logged and completed is read anyway, so it may
      // still be false.
      return task.completed;
    } else {
      Log.err("SpaceArchive",
              "WARNING: ALREADY TRANSFERING " + resource.getName());
      
      return false;
    }
  }

  /**
   * Checks to see if archive has stored resourceId.
   */
  public boolean hasResource(String resourceId) {
    return resourceSizes.containsKey(resourceId);
  }

  /**
   * Streams an archived resource into bdo, starting at resumeOffset.
   */
  public boolean streamResource(String resourceId,
                                BinaryDataObject bdo,
                                long resumeOffset) {

    // On success, bdo gets the size and stream and the method returns true. The caller must read
    // and close the stream. Every other outcome returns false.
    ArchiveInputStream in;
    long size = -1;
    Resource resource = SpinResourceManager.getInstance().getResource(resourceId);

    try {
      String path = archiveFolder + resourceId + ARCHIVE_EXTENSION;
      File file = new File(path);

      // The offset is honoured only when it lies strictly between 0 and the archive length. With a
      // 10000-byte archive and offset 4000, bdo gets size 6000 and the stream skips 4000 bytes.
      // Offset 0, or any offset of 10000 or more, sends the whole file.
      if (file.exists() && file.canRead()) {
        long archiveSize = file.length();

        // the archive is bigger than the start offset, so the transfer
        // resumes at the offset
        if (resumeOffset > 0 && resumeOffset < archiveSize) {
          Log.dev("SpaceArchive", 
                  "Streaming partial archive: " + resource.getName() + 
                  " " + resumeOffset + ":" + 
                  archiveSize + " = " + (archiveSize - resumeOffset));
          // only send partial file
          bdo.setSize(archiveSize - resumeOffset);

          FileInputStream fileIs = new ArchiveInputStream(resource, file);

          fileIs.skip(resumeOffset);

          // When encryption is on, the stream is wrapped in an AES decrypting stream before it is
          // handed to bdo.
          if(encryptionEnabled) {
            bdo.setInputStream((new SymmetricEncryptionEngine("AES/ECB/PKCS7Padding")).
              decryptingInputStream(fileIs));
            Log.dev("SpaceArchive", "Decrypting " + resource.getName() + 
                    " for streaming.");
          } else {
            bdo.setInputStream(fileIs);
          }

          return true;
        } else {
          Log.dev("SpaceArchive", "Streaming " + resource.getName());

          // The size reported is the raw archive file length, so the 8192 bytes that
          // getArchivedSize leaves out are included here.
          size = archiveSize;

          bdo.setSize(size);

          if(encryptionEnabled) {
            FileInputStream fileIs = new ArchiveInputStream(resource, file);
            bdo.setInputStream((new SymmetricEncryptionEngine("AES/ECB/PKCS7Padding")).
              decryptingInputStream(fileIs));
            Log.dev("SpaceArchive", "Decrypting " + resource.getName() +
                    " for streaming.");
          } else {
            in = new ArchiveInputStream(resource, file);
            bdo.setInputStream(in);
          }

          return true;
        }
      } else {
        // The file is missing or unreadable but the archive still records it. A local resource is
        // passed to SpaceManager to update the space. A remote one loses its size entry and stored
        // bytes, and removeResource is called.
        if (resourceSizes.containsKey(resourceId) && resource != null) {
          if (resource.isLocal()) {
            Log.err("SpaceArchive", "FAILURE: RESOURCE IS LOCAL BUT IS "
                    + "UNREACHABLE - REMOVING RESOURCE FROM SPACE");

            SpaceManager.getInstance().handleResourceUpdate(resourceId);
          } else {
            Log.err("SpaceArchive",
                    "FAILURE: REMOTE RESOURCE IS NO LONGER IN LOCAL CACHE");

            Long temp = (Long) resourceSizes.remove(resourceId);

            if (temp != null) {
              subtractStoredBytes(temp.longValue());
            }

            removeResource(resourceId);
          }
        }
      }
    } catch (Exception exception) {
      Log.err("SpaceArchive",
              "FAILURE: COULD NOT RETRIEVE BINARY DATA FROM ARCHIVE "
              + resource.getName());
      Log.err("SpaceArchive", exception);
    }

    return false;
  }

  /**
   * Deletes the copy that makeTemporaryCopy wrote under tmp; nothing happens if no such file
   * exists.
   */
  protected static void deleteTemporaryCopy(Resource resource) {
    // Get the temporary file.
    String path = userDataPath + fileSeparator + "tmp" + fileSeparator +
      resource.getResourceId();
    File file = new File(path);

    file.delete();
  }

  /**
   * Attempts to make a temporary copy of a resource for viewing.
   */
  public String makeTemporaryCopy(Resource resource) {
    // Only resources listed in resourceSizes get a copy. Otherwise, or when the archive file
    // cannot be read, the method logs and returns null.
    if (resourceSizes.containsKey(resource.getResourceId())) {
      // Make tmp folder if necessary.

      String folderPath = userDataPath + fileSeparator + "tmp" + 
        fileSeparator;
      File folder = new File(folderPath);
      String path;

      if (!folder.exists()) {
        folder.mkdir();
      }
      
      // first find out if the temp version exists in the tmp folder and if
      // it is readable (it might exist as it is flagged for deletion on exit)
      path = folderPath + resource.getResourceId();

      // The copy is named by resourceId alone, so every space shares one tmp file per resource.
      // The file is marked for deletion when the VM exits whether it is reused or written below.
      File file = new File(path);
      // flag the temp version to be deleted when the VM exits
      file.deleteOnExit();

      // if it already exists, it is just accessed
      if (file.exists() && file.canRead()) {
        // An existing readable copy is returned as is, without checking it against the archive.
        return path;
      }

      // otherwise we have to make it
      // Get the archived file.
      String archivePath = archiveFolder + resource.getResourceId() + ARCHIVE_EXTENSION;
      File newFile = new File(archivePath);

      if (newFile.canRead()) {
        InflaterInputStream in = null;
        FileOutputStream out = null;

        try {
          // The archive holds deflated data, with encryption applied on top when enabled.
          // Decryption therefore wraps the file stream first, and InflaterInputStream wraps that.
          if(encryptionEnabled) {
            SymmetricEncryptionEngine eh = new SymmetricEncryptionEngine("AES/ECB/PKCS7Padding");
            in = new InflaterInputStream
              (eh.decryptingInputStream(new ArchiveInputStream(resource,
                                                                   newFile)));
            Log.dev("SpaceArchive", "Inflating & Decrypting "
                    + resource.getName() + " for temporary use.");
          } else {
            in = new InflaterInputStream(new ArchiveInputStream(resource,
                                                                    newFile));
            Log.dev("SpaceArchive", "Inflating " + resource.getName() +
                    " for temporary use.");
          }

          // Copies in 1024-byte chunks until read returns a negative count, which marks the end of
          // the inflated stream.
          file.createNewFile();
          out = new FileOutputStream(file);
          int count;
          byte buffer[] = new byte[1024];

          try {
            while ((count = in.read(buffer)) >= 0) {
              out.write(buffer, 0, count);
            }

            in.close();
            out.close();
            Log.dev("SpaceArchive", "Succesfully created temporary copy of" 
                    + file.getName() + ".");
            
            return path;
          } catch (EOFException exception) {
            // A truncated or undecompressable archive is treated as corrupt. Its size entry and
            // stored bytes are dropped, the UI is sent a commit for the resource, the partial tmp
            // file is deleted and null is returned.
            Log.err("SpaceArchive", "FAILURE: READING ARCHIVE FILE "
                    + resource.getName() + ".");
            Log.err("SpaceArchive", exception);
            
            // Remove resource from archive.
            removeResource(resource.getResourceId());
            
            Long temp = (Long) resourceSizes.remove(resource.getResourceId());

            if (temp != null) {
              subtractStoredBytes(temp.longValue());
            }

            removeResource(resource.getResourceId());	
            
            UiNotifier.getInstance().sendCommitTriple
              (SpaceManager.getInstance().getSpaceIdForResource
               (resource.getResourceId()), resource.getResourceId(),
               resource.getType());		
            
            in.close();
            out.close();
            file.delete();
            return null;
          } catch (ZipException exception) {
            // Same cleanup as the EOF case, for data the inflater rejects.
            Log.err("SpaceArchive", "FAILURE: DECOMPRESSING ARCHIVE FILE "
                    + resource.getName() + ".");
            Log.err("SpaceArchive", exception);
            
            // Remove resource from archive.
            removeResource(resource.getResourceId());
            
            Long temp = (Long) resourceSizes.remove(resource.getResourceId());

            if (temp != null) {
              subtractStoredBytes(temp.longValue());
            }

            removeResource(resource.getResourceId());
            
            UiNotifier.getInstance().sendCommitTriple
              (SpaceManager.getInstance().getSpaceIdForResource
               (resource.getResourceId()), resource.getResourceId(),
               resource.getType());
            
            in.close();
            out.close();
            file.delete();
            return null;
          } catch (IOException exception) {
            // A write failure deletes the partial copy but keeps the archive entry, since the
            // archive itself may be fine.
            Log.err("SpaceArchive", "FAILURE: WRITING TEMPORARY FILE " +
                    file.getName() + ".");
            Log.err("SpaceArchive", exception);
            in.close();
            out.close();
            file.delete();
            return null;
          }
        } catch (Exception exception) {
          Log.err("SpaceArchive",
                  "FAILURE: PROBLEMS CREATING TEMPORARY PATH FOR VIEWING.");
          Log.err("SpaceArchive", exception);
          return null;
        } finally {
          // Streams may already be closed by the branches above, or null if setup failed, so every
          // error from these closes is ignored.
          try {
            in.close();
            out.close();
          } catch (Exception exception) {
            // Do nothing
          }
        }
      }
    }

    Log.dev("SpaceArchive", "Manifest does not contain resource");
    
    return null;
  }

  // remove the archive folder if it is empty
  void removeEmptyCacheDir() {
    // Deletes this space's folder only when it has no entries. deleteOnExit is a second attempt at
    // shutdown if the immediate delete does not succeed.
    File archiveDir = new File(archiveFolder);

    if (archiveDir.list().length == 0) {
      archiveDir.deleteOnExit();
      archiveDir.delete();
    }
  }

  /**
   * Any pending local save is cancelled first. Only the first matching state is handled, checked
   * in this order: archived, waiting in the download queue, downloading, and downloading as
   * forced.
   */
  public void removeArchivedData(String resourceId) {
    localSaveQueue.cancel(resourceId);

    if (resourceSizes.containsKey(resourceId)) {
      File file = new File(archiveFolder + resourceId + ARCHIVE_EXTENSION);

      try {
        // Open readers of this archive are closed before the delete, so they do not hold the file.
        // If the delete still fails, deletion is deferred to VM exit.
        ArchiveInputStream.closeStreams(resourceId);
      } catch (Throwable throwable) {
        Log.err("SpaceArchive:removeResource", throwable);
      }

      if (file.exists()) {
        if (!file.delete()) {
          file.deleteOnExit();
        }
      } else {
        Log.err("SpaceArchive", "Could not find archive of "
                + file.getName());
      }

      // Dropping the size entry and subtracting stored bytes mirror what recordStoredResource
      // added, keeping storedBytes matched to the archived entries.
      Long temp = (Long) resourceSizes.remove(resourceId);

      if (temp != null) {
        subtractStoredBytes(temp.longValue());
      }

      removeResource(resourceId);

      Resource resource = SpinResourceManager.getInstance().getResource(resourceId);

      if (resource != null) {
        resource.resetStartedCount();
      }

      // The UI is sent message id 220 with "spaceId|resourceId" as its payload.
      UserInterfaceMessenger.sendUIMessage(220,
                                           spaceId + "|" + resourceId);
      Log.dev("SpaceArchive", "REMOVED RESOURCE " + resourceId
              + " FROM ARCHIVE - IT WAS REMOVED FROM THE SPACE");
    } else if (resourceQueue != null&&resourceQueue.isQueued(resourceId)) {
      // Only a queued entry is removed here; the UI is sent message id 1420 with the bare
      // resourceId.
      resourceQueue.remove(resourceId);

      UserInterfaceMessenger.sendUIMessage(1420,
                                           resourceId);
      Log.dev("SpaceArchive", "REMOVED RESOURCE " + resourceId
              + " FROM ARCHIVE QUEUE - IT WAS REMOVED FROM THE SPACE");
    } else if (downloads.containsKey(resourceId)) {
      ((ArchiveSaver) downloads.remove(resourceId)).cancel();
      Log.dev("SpaceArchive", "STOPPED DOWNLOADING RESOURCE " +
              resourceId + " - IT WAS REMOVED FROM THE SPACE");
    } else if (largeDownloads.containsKey(resourceId)) {
      ((ArchiveSaver) largeDownloads.remove(resourceId)).cancel();
      Log.dev("SpaceArchive", "STOPPED DOWNLOADING RESOURCE " +
              resourceId + " - IT WAS REMOVED FROM THE SPACE");
    }
  }

  /**
   * A resource is queued only when it is binary, has a positive cached size, is not yet archived,
   * and is not already downloading. UI message id 1410 reports that it was queued.
   */
  public void queueResource(Resource resource) {
    if (resource.isBinary() && resource.getCachedSize() > 0) {
      String resourceId = resource.getResourceId();
      if (!resourceSizes.containsKey(resourceId)
        && !downloads.containsKey(resourceId)
        && !largeDownloads.containsKey(resourceId)) {

        resourceQueue.enqueue(resource, space);

        UserInterfaceMessenger.sendUIMessage(1410, resourceId);

      }
    }
  }

  /**
   * True while a saver for the id sits in either download table.
   */
  public static boolean isTransferring(String resourceId) {
    return downloads.containsKey(resourceId) || 
      largeDownloads.containsKey(resourceId);
  }

  /**
   * Returns the saver's bytes written, or 0 when the id is in neither table.
   */
  public long getTransferProgress(String resourceId) {
    if (downloads.containsKey(resourceId)) {
      return ((ArchiveSaver) downloads.get(resourceId)).getBytesWritten();
    } else if (largeDownloads.containsKey(resourceId)) {
      return ((ArchiveSaver) largeDownloads.get(resourceId))
        .getBytesWritten();
    }

    return 0;
  }

  /**
   * A limit of zero or below means unlimited. With a limit of 3, two normal downloads plus one
   * forced download count as full.
   */
  public static boolean downloadSlotsFull() {
    int max = TDProperties.getInstance().getIntProperty("spin.download.slots");
    
    return (max > 0 && 
      downloads.size() + largeDownloads.size() >= max);
  }

  /**
   * Same rule as downloadSlotsFull, counting automatic and manual uploads together.
   */
  public static boolean uploadSlotsFull() {
    int max = TDProperties.getInstance().getIntProperty("spin.upload.slots");
    return (max > 0 && uploadQueue.size() + 
      manualUploadQueue.size() >= max);
  }

  /**
   * Queued but not yet running, as opposed to isSavingLocally, which asks whether the caching
   * thread is working on that resource now.
   */
  public static boolean isCachingLocally(String resourceId) {
    return localSaveQueue.isQueued(resourceId);
  }

  public static boolean isSavingLocally(String resourceId) {
    return localSaveQueue.isCurrentlyCaching(resourceId);
  }

  public static boolean isResourceQueued(String resourceId) {
    return resourceQueue.isQueued(resourceId);
  }

  public static int getSecondsToNextAttempt(String resourceId) {
    return resourceQueue.getRemainingSeconds(resourceId);
  }

  /**
   * Registers an ArchiveSaver, thus occupying a download slot.
   * Returns false if the resource is already being retrieved or all
   * download slots are full.
   */
  synchronized boolean registerRetrieval(Resource resource,
                                         ArchiveSaver retrieval) {
    
    // The duplicate check and the slot check run in one synchronized call. The forced flag decides
    // which table receives the saver.
    if (!downloads.containsKey(resource.getResourceId()) &&
        !largeDownloads.containsKey(resource.getResourceId()) &&
        !downloadSlotsFull()) {
      if (resource.isForced()) {
        largeDownloads.put(resource.getResourceId(), retrieval);
      } else {
        downloads.put(resource.getResourceId(), retrieval);
      }
      
      return true;
    }
    
    return false;
  }

  /**
   * The saver is removed even when its thread has already ended; cancel is sent only to a live
   * saver.
   */
  void cancelRetrieval(Resource resource) {
    ArchiveSaver retrieval = null;

    if (largeDownloads.containsKey(resource.getResourceId())) {
      retrieval = (ArchiveSaver) 
        largeDownloads.remove(resource.getResourceId());
    } else {
      retrieval = (ArchiveSaver) 
        downloads.remove(resource.getResourceId());
    }

    if (retrieval != null && retrieval.isAlive()) {
      Log.dev("SpaceArchive:removeResourceFromInProgressRetrieve",
              "Removing: " + resource.getName());
      retrieval.cancel();
    }
  }

  /**
   * Add the PeerTransferInputStream to the list of active uploads.
   * The boolean manual decides which list the object goes to; when the
   * upload slots are full, a manual upload closes an automatic one to
   * take its place.
   */
  public synchronized boolean registerUpload(Resource resource,
                                             String personId,
                                             PeerTransferInputStream upload,
                                             boolean manual) {
    // A key found in either table is refused whatever the manual flag, so one key occupies at most
    // one slot.
    String key = upload.getKey();

    if (manual) {
      if (manualUploadQueue.containsKey(key) ||
          uploadQueue.containsKey(key)) {
        return false;
      }
    } else if (manualUploadQueue.containsKey(key) ||
               uploadQueue.containsKey(key)) {
      return false;
    }
      
    // With free slots, the upload goes straight into the table that matches its flag.
    if (!uploadSlotsFull()) {
      if (manual) {
        manualUploadQueue.put(key, upload);
        return true;
      } else {
        uploadQueue.put(key, upload);
        return true;
      }
    } else if (manual && !uploadQueue.isEmpty()) {
      // close an automatic upload to free a slot for the manual one
      closeOldestUpload(key);

      // When slots are full, a manual request first closes one automatic upload through
      // closeOldestUpload and then takes its place. The total stays at the limit, because one
      // upload leaves and one arrives. With no automatic uploads to close, it is refused.
      if (!manualUploadQueue.containsKey(key)) {
        manualUploadQueue.put(key, upload);
        return true;
      }
      Log.err("SpaceArchive", "Resource "
              + resource.getName() + " already manually requested");
    }
	
    return false;
	
  }

  /**
   * One thread is created the first time. Later calls start it again only if it is no longer
   * alive.
   */
  private void startUploadCheck() {
    if (uploadCheckThread == null) {
      synchronized (lock) {
        if (uploadCheckThread == null) {
          uploadCheckThread = new Thread("UploadQueCheck") {
            public void run() {
              try {
                // Loops while any upload is registered and ends once both tables are empty. Each
                // pass closes uploads idle for longer than stallTimeout, then waits 60 seconds on
                // the thread's own monitor.
                while (manualUploadQueue.size() + uploadQueue.size() > 0) {
                  PeerTransferInputStream upload;

                  Log.dev("SpaceArchive:UploadQueCheck:run",
                          "Checking...");

                  for (Enumeration e = uploadQueue.elements(); 
                       e.hasMoreElements();) {
                    upload = (PeerTransferInputStream) e.nextElement();

                    // Closing an upload does not remove it from the table here; the entry stays
                    // until something calls cancelUpload or closeUpload.
                    if ((System.currentTimeMillis() - 
                         upload.getLastActivity()) > stallTimeout) {
                      try {
                        Log.err("SpaceArchive:UploadQueCheck",
                                "Stalled upload: " + upload.getKey());
                        upload.close();
                      } catch (IOException exception) {
                        Log.err("SpaceArchive:UploadQueCheck", exception);
                      }
                    } else {
                      Resource ri = SpinResourceManager.getInstance().
                        getResource(upload.getPeerId());
                      Log.dev("SpaceArchive:UploadQueCheck",
                              "Still Uploading: " + ri.getName());
                    }
                  }

                  for (Enumeration e = manualUploadQueue.elements(); 
                       e.hasMoreElements();) {
                    upload = (PeerTransferInputStream) e.nextElement();

                    if ((System.currentTimeMillis() - 
                         upload.getLastActivity()) > stallTimeout) {
                      try {
                        Log.err("SpaceArchive:UploadQueCheck",
                                "Stalled manual upload: " + upload.getKey());
                        upload.close();
                      } catch (IOException exception) {
                        Log.err("SpaceArchive:UploadQueCheck", exception);
                      }
                    } else {
                      Resource ri = SpinResourceManager.getInstance().
                        getResource(upload.getPeerId());
                      
                      Log.dev("SpaceArchive:UploadQueCheck", 
                              "Still Uploading: " + ri.getName());
                    }
                  }

                  // wait needs the monitor of this, here the thread object, so it is synchronized
                  // on itself.
                  try {
                    synchronized (this) {
                      // 1-minute
                      wait(60000);
                    }
                  } catch (InterruptedException exception) {
                    Log.err("startUploadQueCheck:run", exception);
                  }
                }
                
                Log.dev("SpaceArchive:UploadQueCheck", 
                        "Upload que empty...resting.");
              } catch (Throwable throwable) {
                Log.err("SpaceArchive:QueCheck", throwable);
              }
            }
          };
        }
      }
      uploadCheckThread.setDaemon(true);
      uploadCheckThread.start();
    } else if (!uploadCheckThread.isAlive()) {
      uploadCheckThread.start();
    }
  }

  /**
   * Returns 0 while slots are free. When they are full it returns the smallest positive
   * getProgress value across both tables, truncated to a long through Float; progresses of 12.7
   * and 3.2 give 3. It returns -1 when no saver reports a positive value.
   */
  public long getMinRetrievalTime() {
    if (downloadSlotsFull()) {
      long rc = -1;
      Enumeration e;
      long remaining;

      if (!downloads.isEmpty()) {
        e = downloads.elements();

        while (e.hasMoreElements()) {
          remaining = (new Float(
            ((ArchiveSaver) e.nextElement()).getProgress())).longValue();

          if (remaining > 0 && (remaining < rc || rc == -1)) {
            rc = remaining;
          }
        }
      }

      if (!largeDownloads.isEmpty()) {
        e = largeDownloads.elements();

        while (e.hasMoreElements()) {
          remaining = (new Float(
            ((ArchiveSaver) e.nextElement()).getProgress())).longValue();

          if (remaining > 0 && (remaining < rc || rc == -1)) {
            rc = remaining;
          }
        }
      }

      return rc;
    } else {
      return 0;
    }
  }

  /**
   * Same selection as getMinRetrievalTime over getRemainingTime of both upload tables: 0 when
   * slots are free, -1 when no upload reports a positive time.
   */
  public long getMinUploadTime() {
    if (uploadSlotsFull()) {
      long rc = -1;
      Enumeration e;
      long remaining;

      if (!uploadQueue.isEmpty()) {
        e = uploadQueue.elements();

        while (e.hasMoreElements()) {
          remaining = (new Float(
            ((PeerTransferInputStream) e.nextElement()).getRemainingTime())).longValue();

          if (remaining > 0 && (remaining < rc || rc == -1)) {
            rc = remaining;
          }
        }
      }

      if (!manualUploadQueue.isEmpty()) {
        e = manualUploadQueue.elements();

        while (e.hasMoreElements()) {
          remaining = (new Float(
            ((PeerTransferInputStream) e.nextElement()).getRemainingTime())).longValue();

          if (remaining > 0 && (remaining < rc || rc == -1)) {
            rc = remaining;
          }
        }
      }

      return rc;
    } else {
      return 0;
    }
  }

  /**
   * Removes the key from both tables without closing the stream; closeUpload is the variant that
   * also closes it.
   */
  public void cancelUpload(String key) {
    uploadQueue.remove(key);
    manualUploadQueue.remove(key);
  }

  private void closeUpload(String key) {
    // Only automatic uploads are removed and closed here. An IOException from close is ignored,
    // since the slot is already freed.
    PeerTransferInputStream upload = (PeerTransferInputStream) uploadQueue.remove(key);

    try {
      if (upload != null) {
        upload.close();
      }
    } catch (IOException exception) {
    }
  }

  private void closeOldestUpload(String key) {
    if (!uploadQueue.isEmpty()) {
      // The caller's key is closed only if it is already an automatic upload. Otherwise the first
      // key from the Hashtable enumeration is closed, and that order is not insertion order.
      if (key == null || !uploadQueue.containsKey(key)) {
        key = (String) uploadQueue.keys().nextElement();
      }

      closeUpload(key);
    }
  }

  /**
   * Updates the size table, the stored byte total and removeResource's counterpart addResource
   * together. The removal paths undo all three.
   */
  void recordStoredResource(Resource resource, long size) {
    resourceSizes.put(resource.getResourceId(), new Long(size));
    addStoredBytes(size);
    addResource(resource.getResourceId(), size);
  }

  void dequeueResource(Resource resource) {
    resourceQueue.remove(resource.getResourceId());
  }

  public static int getUploadCount() {
    return uploadQueue.size() + manualUploadQueue.size();
  }

  public static int getDownloadCount() {
    return downloads.size() + largeDownloads.size();
  }

  /**
   * Merges both tables into a fresh Hashtable, so the enumeration does not follow later changes to
   * the live tables; a key present in both appears once.
   */
  public static Enumeration getUploadKeys() {
    Hashtable all = new Hashtable(uploadQueue);

    all.putAll(manualUploadQueue);

    return all.keys();
  }

  public static Enumeration getDownloadKeys() {
    Hashtable all = new Hashtable(downloads);

    all.putAll(largeDownloads);

    return all.keys();
  }

  static void addStoredBytes(long bytes) {
    storedBytes += bytes;
  }

  static void subtractStoredBytes(long bytes) {
    storedBytes -= bytes;
  }
	
  /**
   * Sums file lengths recursively. A path that is neither a file nor a listable directory, for
   * example one that does not exist, counts as 0.
   */
  public static long getDirectorySize(File dir) {
    if (dir.isFile()) {
      return dir.length();
    } else {
      long size = 0;
      File[] files = dir.listFiles();

      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          size += getDirectorySize(files[i]);
        }
	
        return size;
      } else {
        return size;
      }
    }
  }
	
  public static long getStoredBytes() {
    return storedBytes;
  }

  // Calculate actual size on start-up
  static {
    // Runs after the static field initialisers, so cacheDirectory is already set and the 0
    // assigned to storedBytes is replaced by the measured size. The two timestamps bracket the
    // disk scan.
    System.out.println("BeforeTime: " + System.currentTimeMillis());
    storedBytes = getDirectorySize(new File(cacheDirectory));
    System.out.println("StoredOnDrive: " + (storedBytes / 1000.0F) + "MB");
    System.out.println("AfterTime: " + System.currentTimeMillis());
  }
}
