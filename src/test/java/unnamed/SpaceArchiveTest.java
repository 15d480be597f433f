package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavan.spin.api.coreapi.BinaryResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The space archive of one peer: an own file cached as a
 * deflated .tda with progress (1050-1070), the retry queue (1410), and an
 * upload served from the archive with progress (1080-1086).
 */
public class SpaceArchiveTest {

	static final Vector messages = SpinTestSupport.uiMessages;
	static com.calsavan.spin.api.coreapi.Space space;
	static BinaryResource file;
	static byte[] content;

	@BeforeClass
	public static void addFile() throws Exception {
		SpinTestSupport.peerKey("ida@example.com"); // a peer has its certificate: its server serves the upload
		SpinTestSupport.start("ida@example.com", "secret1");
		StringBuffer text = new StringBuffer();
		for (int i = 0; text.length() < 100000; i++)
			text.append("line ").append(i * 7919 % 10007).append('\n');
		content = text.toString().getBytes("UTF-8");
		File original = new File(SpinTestSupport.dataDir, "big.txt");
		Files.write(original.toPath(), content);
		space = com.calsavan.spin.api.coreapi.Space.createNewSpace("", "Archive");
		file = BinaryResource.createNewBinaryResource(BinaryResource.class, space, original);
		for (int i = 0; i < 100 && !file.isArchived(); i++)
			Thread.sleep(50);
	}

	static boolean sent(String prefix) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < messages.size(); j++)
				if (((String) messages.get(j)).startsWith(prefix))
					return true;
			Thread.sleep(50);
		}
		return false;
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) >= 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void ownFileIsCachedDeflatedWithProgress() throws Exception {
		assertTrue(file.isArchived());
		String id = file.getID();
		assertTrue(sent("1050 " + id));
		assertTrue(sent("1060 " + id + "|"));
		assertTrue(sent("1070 " + id + "|100"));
		File tda = new File(SpinTestSupport.dataDir, "cache" + File.separator + space.getID() + File.separator + id + ".tda");
		assertTrue(tda.length() > 0 && tda.length() < content.length);
		assertArrayEquals(content, read(new InflaterInputStream(new java.io.FileInputStream(tda))));
		assertEquals(Long.toString(tda.length()), SpinResourceManager.getInstance().getResource(id).getMetaDataCopy().get("cachedsize"));
	}

	@Test
	public void archiveServesAnUploadWithProgress() throws Exception {
		String me = Session.getInstance().getPersonId();
		String request = "<RESOURCE RESOURCE_ID=\"" + file.getID() + "\" SPACE_ID=\"" + space.getID() + "\">"
				+ "<RETRIEVE PERSON_ID=\"" + me + "\" RESULT_DESTINATION=\"ARCHIVE\" RESUME_MARK=\"0\"/></RESOURCE>";
		Message reply = new ResourceRetrieveMessageProcessor().process(
				new Message(PeerManager.getInstance().getLocalPeerId(), request.getBytes("UTF-8"), ResourceRetrieveMessageProcessor.NAME));
		assertEquals(1, reply.getResult());
		assertEquals(1, SpaceArchive.getUploadCount());
		byte[] deflated = read(reply.getStream());
		assertArrayEquals(content, read(new InflaterInputStream(new java.io.ByteArrayInputStream(deflated))));
		assertTrue(sent("1080 " + file.getID() + "|" + me));
		assertTrue(sent("1083 " + file.getID() + "|" + me + "|"));
		assertTrue(sent("1086 " + file.getID() + "|" + me + "|100"));
		assertEquals(0, SpaceArchive.getUploadCount());

		// the query before a retrieve: held here, unknown space
		assertEquals(1, new ResourceQueryProcessor().process(new Message(PeerManager.getInstance().getLocalPeerId(),
				request.getBytes("UTF-8"), "ResourceQueryMessageProcessor")).getResult());
		assertEquals(-2000, new ResourceQueryProcessor().process(new Message(PeerManager.getInstance().getLocalPeerId(),
				request.replace(space.getID(), "nospace").getBytes("UTF-8"), "ResourceQueryMessageProcessor")).getResult());

		// a resource the archive does not hold is refused
		reply = new ResourceRetrieveMessageProcessor().process(new Message(PeerManager.getInstance().getLocalPeerId(),
				request.replace(file.getID(), "unknown").getBytes("UTF-8"), ResourceRetrieveMessageProcessor.NAME));
		assertEquals(-3000, reply.getResult());
	}

	@Test
	public void fileFromAPeerIsStoredWithResumeAndProgress() throws Exception {
		BinaryResource copy = BinaryResource.createNewBinaryResource(BinaryResource.class, space,
				new File(SpinTestSupport.dataDir, "big.txt"), "received.txt");
		for (int i = 0; i < 100 && !copy.isArchived(); i++)
			Thread.sleep(50);
		File tda = new File(SpinTestSupport.dataDir, "cache" + File.separator + space.getID() + File.separator + copy.getID() + ".tda");
		byte[] deflated = Files.readAllBytes(tda.toPath()); // what the peer holding it streams
		copy.removeArchivedData();
		Resource resource = SpinResourceManager.getInstance().getResource(copy.getID());
		SpaceArchive archive = SpaceManager.getSpace(space.getID()).getDownloadQueue();
		int half = deflated.length / 2;

		// the stream breaks off half way: the part stays for the next try
		assertFalse(archive.addRemoteResource(resource, new com.calsavan.spin.api.common.BinaryDataObject(
				new java.io.ByteArrayInputStream(deflated, 0, half), half), true, 0));
		assertEquals(half, tda.length());
		assertFalse(copy.isArchived());
		// the next try resumes at the mark
		assertTrue(archive.addRemoteResource(resource, new com.calsavan.spin.api.common.BinaryDataObject(
				new java.io.ByteArrayInputStream(deflated, half, deflated.length - half), deflated.length - half), true, half));
		assertTrue(copy.isArchived());
		assertArrayEquals(content, read(copy.getInputStream()));
		assertTrue(sent("1000 " + copy.getID()));
		assertTrue(sent("1010 " + copy.getID() + "|"));
		assertTrue(sent("1020 " + copy.getID() + "|100"));
		copy.stopRetrieving();
	}

	@Test
	public void droppedCopyIsQueuedForRetrieval() throws Exception {
		BinaryResource other = BinaryResource.createNewBinaryResource(BinaryResource.class, space,
				new File(SpinTestSupport.dataDir, "big.txt"), "copy.txt");
		for (int i = 0; i < 100 && !other.isArchived(); i++)
			Thread.sleep(50);
		other.removeArchivedData();
		assertFalse(other.isArchived());
		space.setPersistent(false);
		space.setPersistent(true); // archives the space's files again: the dropped one is queued
		assertTrue(sent("1410 " + other.getID()));
		assertTrue(other.isQueuedForDownload());
		other.stopRetrieving();
		assertFalse(other.isQueuedForDownload());
	}

	@Test
	public void retryWaitStopsAtItsMaximum() throws Exception {
		SyncBackoff wait = new SyncBackoff(SpinResourceManager.getInstance().getResource(file.getID()), null);
		for (int i = 0; i < 100; i++)
			wait.increaseWait();
		assertEquals(SyncBackoff.MAX_WAIT, wait.waitTime);
	}
}
