/*
 * Deflates message payloads on the way out and inflates them on the way in, between MessageRouter
 * and MessageSecurity. An outgoing message is copied into a CompressedMessage, deflated and handed
 * to MessageSecurity. Incoming requests and replies are inflated when flagged and then passed to
 * MessageRouter. A request's result is deflated again before it goes back. One shared instance
 * serves all callers.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class MessageCompressor {
	
	private static final int BUFFER_SIZE = 512;
	
	private boolean enabled;
	private static int level = Deflater.BEST_COMPRESSION;

	private static final MessageCompressor INSTANCE = new MessageCompressor();
	
	private MessageCompressor() {
		this.enabled = true;
	}
	
	public static MessageCompressor getInstance() {
		return INSTANCE;
	}
	
	public void compressAndSend(Message message) {
		CompressedMessage cm = wrap(message);
		MessageSecurity.getInstance().sendRequest(cm);
	}
	
	public CompressedMessage processRequest(CompressedMessage request) throws IOException, DataFormatException {

		if(request.isCompressed()) {
			inflate(request);
		}
		
		Message o = MessageRouter.getInstance().processRequest(request);
		
		// The router's result is wrapped and deflated, so a reply leaves in compressed form.
		return wrap(o);
	}

	public void processReply(CompressedMessage response) throws IOException, DataFormatException {
		
		if (response.isCompressed()&&response.getDataLength()>0) {
			inflate(response);
		}
		MessageRouter.getInstance().processReply(response);
	}
	
	private CompressedMessage wrap(Message m) {
		CompressedMessage cm = new CompressedMessage(m);
		if (enabled) deflate(cm);
		return cm;
	}
	
	/**
	 * Deflates in 512-byte chunks, and the loop stops at the first short chunk; 1200 bytes of
	 * output arrive as 512, 512 and 176. Null data or any exception leaves the message unchanged
	 * and without the compressed flag.
	 */
	private void deflate(CompressedMessage cm) {
		try {
			byte[] data = cm.getData();
			if (data == null) return;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte output[] = new byte[BUFFER_SIZE];
			Deflater deflater = new Deflater(level);
			deflater.setInput(data);
			deflater.finish();
			int read;
			int bytesRead = 0;
			// full buffers are copied whole, the last partial one only up to its length
			while ((read = deflater.deflate(output)) == BUFFER_SIZE) {
				bos.write(output);
				bytesRead += read;
			}
			if (read != -1) {
				bos.write(output, 0, read);
				bytesRead+=read;
			}
			bos.close();
			cm.setData(bos.toByteArray());
			cm.markCompressed();
		} catch (IOException e) {
			Log.err("MessageCompressionProcessor", e);
		} catch (Exception e) {
			Log.err("MessageCompressionProcessor", e);
		}
	}
	
	/**
	 * Inflation errors reach the caller: MessageSecurity turns them into a -1 reply for a request
	 * and drops a reply.
	 */
	private void inflate(CompressedMessage cm) throws DataFormatException, IOException {
		byte[] data = cm.getData();
		byte[] output = new byte[BUFFER_SIZE];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		int read, bytesWritten = 0;
		while ((read=inflater.inflate(output))==BUFFER_SIZE) {
			bos.write(output);
			bytesWritten+=read;
		}
		bos.write(output, 0, read);
		bytesWritten+=read;
		bos.close();
		cm.setData(bos.toByteArray());
		cm.clearCompressed();
	}
}
