package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Job 2: a message sent with MessageRouter.sendAndWait to a peer in another
 * JVM on the direct route gets its reply; it goes compressed, not encrypted.
 */
public class MessageRouterTest {

	private static PeerTestSupport.Child child;

	@Test
	public void directMessageGetsItsReply() throws Exception {
		PeerTestSupport.startLocalPeer("sender@example.com");
		child = PeerTestSupport.startChild("receiver@example.com", true);
		Peer peer = PeerManager.getInstance().addPeer(child.certificate, true);
		assertTrue(peer.determineRoute());

		// PeerConnectProcessor.connect sends with MessageRouter.sendAndWait
		PendingReply reply = new PeerConnectProcessor().connect(child.peerId);
		waitFor(reply);
		assertEquals(0, reply.getResult());

		assertTrue(child.logShows("Processing: PeerConnectMessageProcessor from " + LocalPeer.getInstance().getPeerId()));
		assertFalse(child.log().contains("SecretKey recovered"));
	}

	static void waitFor(PendingReply reply) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		synchronized (reply) {
			while (!reply.isDone() && System.currentTimeMillis() < end)
				reply.wait(1000);
		}
		assertTrue("no reply", reply.isDone());
	}

	@AfterClass
	public static void stopChild() {
		if (child != null)
			child.stop();
	}
}
