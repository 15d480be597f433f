package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The Attachment class wraps a small number of bytes and makes it
 * available in the form of a <code>byte[]</code>.
 * 
 */
public class Attachment {

	/**
	 * the file path to the attachment
	 */
	protected String path;

	/**
	 * the raw data pulled in from the file
	 */
	protected byte[] data;

	/**
	 * Loads the file right away; on any failure data stays null and the problem is only logged.
	 */
	public Attachment(String fileName) {
		path = fileName;
		load();
	}

	/**
	 * Loads up the file specified during the constructor.
	 */
	protected void load() {
		try {
			File file = new File(path);
			
			if(file.exists()) {
				if(file.canRead()) {
					FileInputStream fin = new FileInputStream(file);
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] readBuf = new byte[1024];
					
					try {
						// load up the file
						int nbytes;
						// read returns -1 only at end of file, so every chunk of up to 1024 bytes
						// is copied.
						while ((nbytes = fin.read(readBuf)) >= 0)
							bout.write(readBuf, 0, nbytes);
						fin.close();

						// save the raw data for later
						data = bout.toByteArray();
					
					} catch(IOException e) {
						Log.dev("Attachment", "Problem reading attachemnt: " + path);
					} finally {
						fin.close();
						bout.close();
					}
				} else 
					Log.err("Attachment", "Attachment cannot be read: " + path);
			} else
				Log.err("Attachment", "Attachment does not exist: " + path);
				
		} catch (Exception e) {
			Log.err("Attachment", "Problems loading attachment: " + path);
			Log.err("Attachment", e);
		}		
	}
	
	/**
	 * Retrieves the raw bytes of the attachment.
	 */
	public byte[] getData() {
		// Null when the file was missing, unreadable or could not be read.
		return data;
	} 

	/** just a basic test */
	public static void main(String[] args) {
		// The constructor already loads the file, so this reads it a second time.
		new Attachment("C:\\attachment.tdi").load();
	}

}
