/*
 * Copies a resource's bytes from an input stream into its archive file as a task run on its own
 * thread. It can resume at a byte offset and can encrypt what it writes. When the full size has
 * been written, it checks the file by inflating it, records it in the archive, notifies the UI and
 * marks the local peer as a holder. init and setResumeOffset must be called before the thread
 * starts. cancel stops the copy at the next buffer. An unfinished download of a persistent space
 * is queued again.
 */
package unnamed;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.InflaterInputStream;

public class ArchiveSaver extends ResourceTask {
	/**
	 * Cleared by cancel. The copy loop checks it before each buffer, so a cancel takes effect
	 * after at most one more buffer.
	 */
	boolean keepRunning;
	InputStream input;
	long totalSize;
	/**
	 * Bytes already stored by an earlier attempt. Writing starts at this position, and the byte
	 * count begins from it.
	 */
	long resumeOffset;
	Checksum checksum;
	boolean completed;
	long bytesWritten;
	private static final int BUFFER_SIZE = 8192;
	
	public ArchiveSaver(){
		super();
		this.keepRunning = true;
		this.resumeOffset = 0;
		this.checksum = new Adler32();
		this.completed = false;
		this.bytesWritten = 0;
	}
	
	//Call this BEFORE starting the thread...
	public final synchronized void init( SpaceArchive archive, Resource resource, InputStream input, long totalSize ) {
		this.archive = archive;
		this.resource = resource;
		this.input = input;
		this.totalSize = totalSize;
	}

	//Call this BEFORE starting the thread...
	public final void setResumeOffset( long offset ) {
		this.resumeOffset = offset;
	}

	public final void cancel() {
		this.keepRunning = false;
	}

	/**
	 * Returns -1 until run has wrapped the input in SpaceDownloadProgress, which it does only
	 * after finding a positive cached size.
	 */
	public float getProgress( ) {
		if (input instanceof SpaceDownloadProgress) {
			return ((SpaceDownloadProgress) this.input).getProgress();
		} else {
			return -1.0F;
		}
	}

  
	public final synchronized void run() {
		try { 
			// The download goes ahead only when the archive accepts this retrieval. Otherwise it
			// is only logged.
			if( archive.registerRetrieval( resource, this ) ) {
				//remove resource from queue
				archive.dequeueResource( this.resource );
				UserInterfaceMessenger.sendUIMessage( 1420, resource.getResourceId() );

				OutputStream output = null;
				try {
					File f = new File( archive.getArchiveFolder() + resource.getResourceId() + AbstractSpaceArchive.ARCHIVE_EXTENSION );
					
					if(!f.exists()) {
						f.createNewFile();
					}

					// The file is opened for random access so that it can be positioned at the
					// resume offset instead of being truncated.
					output = new RandomAccessFileOutputStream( f );

					if( resumeOffset > 0 ) {
						((RandomAccessFileOutputStream)output).seek( resumeOffset );
						Log .dev("RemoteResourceCaching", "Starting download stream of " +  resource.getName() + " at position: " + resumeOffset );
					}else{
						Log .dev("RemoteResourceCaching", "Start downloading " + resource.getName() );
					}
					
					// Encryption wraps the stream after it has been positioned, so the encrypted
					// bytes are written from the resume offset onward.
					if( SpaceArchive.encryptionEnabled ) {
						SymmetricEncryptionEngine e;
						e = new SymmetricEncryptionEngine( "AES/ECB/PKCS7Padding" );
						output = e.encryptingOutputStream( output );
						Log .dev("RemoteResourceCaching", "Encrypting " + resource.getName() + " for archive output." );
					}
								
					// The size passed to init is replaced here by the resource's cached size,
					// which alone sets the loop bound.
					this.totalSize = resource.getCachedSize();
					
					if( this.totalSize > 0 ) {	
						//Makes sure the UI retains the correct progress value
						input = new SpaceDownloadProgress( input, resource.getCachedSize(), resumeOffset , resource.getResourceId() );
						
						byte[] buffer = new byte[ BUFFER_SIZE ];
						int bytesRead = 0;
						int bufOffset = 0;
											
						// The count includes bytes already stored. For example, resuming at 5000
						// of 20000 leaves 15000 to copy.
						bytesWritten = resumeOffset>=0? resumeOffset: 0;
						try {
												
							while( 	!Spin.isShutdownInitiated() && bytesWritten < totalSize &&  this.keepRunning && resource.isActive() ) 
							{
								bufOffset = 0;
								int length = BUFFER_SIZE;
	
								
								// Trims the last chunk so the copy never goes past the total. With
								// 16384 of 20000 written, only 3616 bytes are requested.
								if( (totalSize - bytesWritten) < BUFFER_SIZE) 
				        			length = (int)(totalSize - bytesWritten);
										
								// Keeps reading until the chunk is full or the stream ends,
								// because a single read may return fewer bytes.
								while( bufOffset < length ) {
									bytesRead = input.read( buffer, bufOffset, length - bufOffset );
									if( bytesRead == -1 )
										break;
									bufOffset += bytesRead;
								}
									
								// A partly filled chunk is still written. A chunk that got no
								// bytes before the end of the stream stops the outer loop.
								if(bufOffset > 0) {
									bytesWritten += bufOffset;
									output.write( buffer, 0, bufOffset );
								}
								else if( bytesRead == -1 ) {
									break;
								}								
							}
							// Closes the output before validation so the whole file is on disk
							// when it is read back.
							output.close();
							
							// Only a full-length copy is validated and recorded. A shorter count
							// leaves the partial file in place and only logs.
							if( bytesWritten == totalSize ) {
								//Validate download integrity.  If invalid, throws exception.
								try {
									validateArchive(f);
								}catch( Exception e ) {
									Log .dev("RemoteResourceCaching:run",
									  "Archive " + resource.getName() + " invalid...removing!" );
									if(f.delete()) {
										Log .dev("RemoteResourceCaching:run", "Resource: " + f.getAbsolutePath() + " has been deleted!");
									}
									// Rethrowing reaches the Throwable handler below, so completed
									// stays false and the resource may be queued again.
									throw e;
								}
									
								
								// Records the file's length on disk, which can differ from
								// totalSize when the padded encryption is on.
								archive.recordStoredResource( resource, f.length() );
														
								completed = true;
								
								//Signal the spin triple saver...
								UiNotifier.getInstance().sendCommitTriple(archive.space.getSpaceId(),  resource.getResourceId(), resource.getType() );

								Log .dev("RemoteResourceCaching", "COMPLETED DOWNLOADING OF RESOURCE " + resource.getName() + " CHECKSUM: " + checksum.getValue() );
								resource.addDownloadedBy( LocalPeer.getInstance().getPeerId() );
							}
							else {
							    Log .dev("RemoteResourceCaching", "Downloading of " + resource.getName() + " was interrupted." );
							}				
						}
						catch( final SocketException e ) {
							// SocketException is caught before IOException because it is a
							// subclass of it.
							Log .err("RemoteResourceCaching", "Connection closed for downloading " + resource.getName() );
							Log .err("RemoteResourceCaching", "Total Bytes Read: " + this.bytesWritten );
						}
						catch( final IOException e ){
							Log .err("RemoteResourceCaching", "FAILURE: COULD NOT WRITE ARCHIVE RESOURCE " + resource.getName() );
							Log .err("RemoteResourceCaching", "Total Bytes Read: " + this.bytesWritten );
							Log .err("RemoteResourceCaching", e );
						}
					}
					else {
						Log .err("RemoteResourceCaching", "Attempting to download resource with NO cached size" );
					}
				}
				catch( final Throwable e ){
					Log .err("RemoteResourceCaching", "FAILURE: PROBLEMS ARCHIVING RESOURCE " + resource.getName() );
					Log .err("RemoteResourceCaching", e );
				}			
				finally
				{
					//always notify the UI and release the retrieval when done
					UserInterfaceMessenger.sendUIMessage( 220,
						this.archive.space.getSpaceId() + "|" + resource.getResourceId() + "|" + resource.getType());
					
					// Runs on success and on failure, so the retrieval is always released in the
					// archive.
					resource.markNotDone(); 
					archive.cancelRetrieval( resource );
					input.close();
					try {
						// Wrapped because output may still be null if opening failed, or may
						// already be closed.
						output.close();
					}catch( Exception e ){
					}
				}							
				
				// Queues the resource again only when this run did not finish, the size is known
				// and the space is persistent.
				if( !this.completed && resource.getCachedSize() > 0 &&
					archive.space.isPersistent() ) 
                {
					SpaceArchive.resourceQueue.enqueue( resource, archive.space); 
					UserInterfaceMessenger.sendUIMessage( 1410, resource.getResourceId() );
                }
			}
			else {
				Log .dev("RemoteResourceCaching:run","Could not download " + resource.getName() + ".  Already Downloading or Download limit reached." );
			}
		}
		catch( Exception e ) {
			Log .err("RemoteResourceCaching", "FATAL ERROR: ArchiveSave:run()");
			Log .err("RemoteResourceCaching", e);
		}
	}

	/**
    * Validate's an archive's integrity by reading through the file's entire
    * deflated content. Throws an exception if the integrity was not validated.
	 * @throws Exception 
    */
    public void validateArchive( File archive ) throws Exception  {
		// Reads the whole file through an inflater, decrypting first when encryption is on, and
		// discards the data. A corrupt deflate stream or a failed decryption surfaces as an
		// exception.
		Log .dev("RemoteResourceCaching","Validating Archive: " + resource.getName());
        InputStream is = null;

		if(SpaceArchive.encryptionEnabled) {
			SymmetricEncryptionEngine e;
			e = new SymmetricEncryptionEngine( "AES/ECB/PKCS7Padding" );
			is = new InflaterInputStream( e.decryptingInputStream( new FileInputStream(archive ) ));
		}
		else{ 
			is = new InflaterInputStream(new FileInputStream(archive));
		}
        //Use the byte buffer size of 2048 for this internal work.
        byte[] tmpBuf = new byte[2048];

        try {
            // The data itself is not needed. Reading to the end is what forces every block to be
            // inflated.
            while (is.read(tmpBuf) != -1) {}
        } finally {
            is.close();
            is = null;
        }
		Log .dev("RemoteResourceCaching","Finished Validating Archive: " + resource.getName());
    }

	/**
	 * Includes the resume offset, not just the bytes copied in this run.
	 */
	public long getBytesWritten() {
		return bytesWritten;
	}

}
