/*
 * Compresses one resource's source file into an archive file on a background daemon thread, and
 * can encrypt the compressed bytes on their way to disk. `configure` must run before `start`,
 * because `run` reads the archive and resource fields that it sets. When a copy finishes, `run`
 * records the stored size with the archive, writes it into the resource's cachedsize metadata,
 * notifies the UI and adds a resource record to the space. When a cancel lands before the copy
 * ends, `run` deletes the partial file instead.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class ArchiveSaveTask extends ResourceTask {

	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * The copy loop reads this on every pass; nothing sets it back to true, so a cancelled task
	 * stays cancelled.
	 */
	private boolean running = true;

	/**
	 * This shares the object's monitor with `run`, so a call made while a copy runs waits until
	 * the copy ends; `setDaemon` must come before `start`, or `Thread` throws
	 * `IllegalThreadStateException`.
	 */
	public final synchronized void configure(SpaceArchive archive, Resource resource) {
		this.archive = archive;
		this.resource = resource;
		this.setDaemon(true);
	}

	/**
	 * This is not synchronized, so it can be called while `run` holds the monitor; the loop stops
	 * at its next check.
	 */
	public final void cancel() {
		running = false;
	}

	public final synchronized void run() {
		InputStream fileIn = null;
		OutputStream fileOut = null;
		DeflaterOutputStream deflateOut = null;
		StringBuffer archivePath = null;
		
		try {
			archivePath = new StringBuffer();
			archivePath.append(archive.getArchiveFolder());
			archivePath.append(resource.getResourceId());
			// The folder string is joined without a separator, so it must already end with one for
			// the file to land inside the folder.
			File archiveFile = new File(archivePath.append(AbstractSpaceArchive.ARCHIVE_EXTENSION).toString());

			if(!archiveFile.exists()) {
				archiveFile.createNewFile();
			}
			
			// The deflater wraps this stream, so the data is compressed first and then encrypted
			// before the buffer and the file.
			if(SpaceArchive.encryptionEnabled) {
				SymmetricEncryptionEngine c = new SymmetricEncryptionEngine("AES/ECB/PKCS7Padding");
				fileOut = c.encryptingOutputStream( new BufferedOutputStream(new FileOutputStream(archiveFile),BUFFER_SIZE) );
				Log.dev("LocalResourceCaching","Encrypting "+resource.getName()+" for archive output.");				
			} else {
				fileOut = new BufferedOutputStream(new FileOutputStream(archiveFile),BUFFER_SIZE);
			}

			deflateOut = new DeflaterOutputStream(fileOut, new Deflater(Deflater.BEST_COMPRESSION), BUFFER_SIZE);


			// attempt to place a corresponding compressed file in the archive
			String originalPath = (String)resource.getMetaDataCopy().get("path");
			// The source path comes from the resource's "path" metadata; a missing or unreadable
			// file fails `canRead` and goes to the error branch.
			File originalFile = new File(originalPath);
			if(originalFile!=null && originalFile.canRead()) {

				try {
					fileIn = new ItemDownloadProgress(new BufferedInputStream(new FileInputStream(originalFile),BUFFER_SIZE), originalFile.length(), resource.getResourceId());

					byte buff[] = new byte[BUFFER_SIZE];
					int n;
					long timeStart = -1;
					try {
						Log.dev("LocalResourceCaching","STREAMING FILE "+resource.getName()+" FOR LOCAL CACHING.");						
						timeStart = System.currentTimeMillis();
						
						// `read` runs before the `running` check, so after a cancel one more
						// buffer is read but not written; -1 ends the loop at end of stream.
						while((n=(fileIn.read(buff)))>=0 && running) {
							deflateOut.write(buff, 0, n);
							Thread.yield();
						}

						fileIn.close();
						// Closing the deflater finishes the compressed stream and closes the
						// streams beneath it, so `archiveFile.length()` below gives the final
						// on-disk size.
						deflateOut.close();
						
						if(running) {

							Log.dev("Time to Archive "+resource.getName()+": " , Double.toString((System.currentTimeMillis()-timeStart)/1000));

							// The size recorded is the compressed size, and the encrypted size
							// when encryption is on, not the source length.
							archive.recordStoredResource(resource, archiveFile.length());

							resource.update(
									new MetaData(
											new String[]{"cachedsize"}, new String[]{Long.toString(archiveFile.length())}
									)
							);

							UiNotifier.getInstance().sendCommitTriple(archive.space.getSpaceId(), resource.getResourceId(), (String) resource.getMetaDataCopy().get("version"));

							archive.space.addResourceRecord(
									new ResourceRecord(resource.getResourceId(), archive.space.getMemberId())
							);

							Log.dev("LocalResourceCaching","COMPLETED LOCAL CACHING OF RESOURCE " + resource.getName());
							
						} else {
							// On cancel the partial file is deleted, so no truncated archive is
							// recorded.
							if (archiveFile.exists())
								archiveFile.delete();
							Log.dev("LocalResourceCaching","CANCELLED - CACHING OF RESOURCE " + resource.getName());							
						}

					} catch (IOException ioe) {
						Log.err("LocalResourceCaching", "FAILURE: COULD NOT WRITE ARCHIVE RESOURCE "
										+ resource.getName());
						Log.err("LocalResourceCaching", ioe);
					}
					
				} catch (Throwable t) {
					Log.err("LocalResourceCaching", "FAILURE: PROBLEMS ARCHIVING RESOURCE "
							+ resource.getName());
					Log.err("LocalResourceCaching", t);
					
				} finally {
					fileIn.close();
					try {
						deflateOut.close();
					} catch (Exception e) {
						/* ignore */
					}
				}
			} else {
				Log.err("LocalResourceCaching", "Problems opening original file to stream into resource: "+originalPath);
			}
		} catch (Exception e) {
			Log.err("LocalResourceCaching", "FATAL ERROR: ArchiveSave:run()");
			Log.err("LocalResourceCaching",e);
		}
	}


}
